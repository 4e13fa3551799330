package unnamed;

/**
 * 3D position (3 x 32-bit float) plus a mass (32-bit float).
 */
public abstract class Body
        extends NamedGroup {

    public Vec3 position;

    public Vec3 velocity;

    public float mass;

    public Body() {
        this.position = new Vec3();
    }

    public Body(float x, float y, float z, float mass) {
        this.position = new Vec3(x, y, z);
        this.mass = mass;
    }

    public Body(Vec3 position, float mass) {
        this.position = position;
        this.mass = mass;
    }

    public abstract float distanceTo(SkinVertex vertex);

    public abstract float sampleAt(SkinVertex vertex, float freq);

    public abstract Body scaled(Matrix4 transform);
}
