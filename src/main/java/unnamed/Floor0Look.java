/*
 * Per-mode data for floor type 0, all filled by Floor0.look from a Floor0Setup.
 */
package unnamed;

public class Floor0Look {

    public int[]    data;
    public Floor0Setup material;
    public int      limit;
    public int      length;
    public int      offset;
    public Range    buffer;

    public Floor0Look() {
        this.buffer = new Range();
    }
}
