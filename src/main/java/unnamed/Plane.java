package unnamed;

/**
 * Plane, represented by a normal and distance to origin.
 */
public class Plane {

    public Vec3  normal;
    public float distance;

    public Plane() {
        this.normal = new Vec3();
        this.distance = 0;
    }

    public Plane(float x, float y, float z, float distance) {
        this.normal = new Vec3(x, y, z);
        this.distance = distance;
    }

    public void normalize() {
        float value = Vec3.invSqrt(this.normal.dot(this.normal));
        this.normal.x *= value;
        this.normal.y *= value;
        this.normal.z *= value;
        this.distance *= value;
    }

    public Plane(Vec3 a, Vec3 b, Vec3 c) {
        this(a, b, c, false);
    }

    /**
     * Builds a plane from 3 vertices <code>a</code>, <code>b</code>, <code>c</code>.
     * The plane normal will be normalized if <code>normalize</code> is <code>true</code>.
     */
    public Plane(Vec3 a, Vec3 b, Vec3 c, boolean normalize) {
        this.normal = b.subtract(a).cross(c.subtract(a));
        if (normalize) {
            this.normal.normalize();
        }
        this.distance =  -this.normal.dot(a);
    }

    @Override
    public String toString() {
        return "" + this.normal.x + ", " + this.normal.y + ", " + this.normal.z + ", " + this.distance;
    }
}
