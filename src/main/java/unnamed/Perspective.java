package unnamed;

/**
 * Perspective camera node: field of view, near-Z and far-Z.
 */
public class Perspective
        extends NamedGroup {

    public float fov;

    public float znear;
    public float zfar;

    public float aspect;

    @Override
    public String toString() {
        return "fov: " + this.fov + ", znear: " + this.znear + ", zfar: " + this.zfar + "\n" + this.transform;
    }
}
