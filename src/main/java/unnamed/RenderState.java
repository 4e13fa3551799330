package unnamed;

public class RenderState {

    public int[]    data;
    public Counters material;
    public int      limit;
    public int      length;
    public int      offset;
    public Range    buffer;

    public RenderState() {
        this.buffer = new Range();
    }
}
