/*
 * Holds a start/end pair plus FftTwiddles that setRange reinitialises with twice the start.
 */
package unnamed;

public class Range {

    public int        start;
    public int        end;
    public FftTwiddles timer;

    public Range() {
        this.timer = new FftTwiddles();
    }

    public void setRange(int rx, int ry) {
        this.start = rx;
        this.end = ry;
        timer.init(2 * this.start);
    }
}
