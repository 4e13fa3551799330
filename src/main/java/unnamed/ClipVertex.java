package unnamed;

/**
 * Per-vertex output of a lighting core: screen x/y/z, the reciprocal clip w, the lit intensity
 * (256 = 1.0) and per-layer texture coordinates premultiplied by w.
 */
public class ClipVertex extends Vec3 {
    public float w;
    public int shade;
    public float[] texU = new float[8], texV = new float[8];

    public ClipVertex() {
    }
}
