package unnamed;

/**
 * A light: its position and intensity, and the eye position that specular highlights look from.
 */
public abstract class Light
        extends NamedGroup {

    public Vec3 position;

    public Vec3 eye;

    public float intensity;

    public Light() {
        this.position = new Vec3();
    }

    public Light(float x, float y, float z, float intensity) {
        this.position = new Vec3(x, y, z);
        this.intensity = intensity;
    }

    public Light(Vec3 position, float intensity) {
        this.position = position;
        this.intensity = intensity;
    }

    public abstract float diffuse(SkinVertex vertex);

    public abstract float diffuseSpecular(SkinVertex vertex, float power);

    public abstract Light transformed(Matrix4 transform);
}
