/*
 * Mutable three-float vector whose add, subtract, cross and lerp return new instances, while
 * normalize changes this vector in place. length and normalize both build on dot; normalize goes
 * through the static invSqrt helper.
 */
package unnamed;

/**
 * 3-tuple/vector built from 3 32-bit floats.
 */
public class Vec3 {

    public float x;
    public float y;
    public float z;

    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static final float invSqrt(float value) {
        // A zero input gives positive infinity by float division.
        return 1.0f / (float) Math.sqrt(value);
    }

    public static final float reciprocal(float value) {
        return 1.0f / value;
    }

    public final Vec3 add(Vec3 vec) {
        return new Vec3(this.x + vec.x, this.y + vec.y, this.z + vec.z);
    }

    public final Vec3 subtract(Vec3 vec) {
        return new Vec3(this.x - vec.x, this.y - vec.y, this.z - vec.z);
    }

    public final float dot(Vec3 vec) {
        return this.x * vec.x + this.y * vec.y + this.z * vec.z;
    }

    public final Vec3 cross(Vec3 vec) {
        // Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1); parallel inputs give the zero vector.
        return new Vec3(this.y * vec.z - this.z * vec.y, this.z * vec.x - this.x * vec.z, this.x * vec.y - this.y * vec.x);
    }

    /*
     * Vector length
     */
    public final float length() {
        return (float) Math.sqrt(this.dot(this));
    }

    /*
     * Normalize vector
     */
    public final void normalize() {
        // For a zero vector b is infinite, so every component becomes NaN.
        float b = Vec3.invSqrt(this.dot(this));
        this.x *= b;
        this.y *= b;
        this.z *= b;
    }

    /*
     * Vector linear interpolation
     */
    public final Vec3 lerp(Vec3 vec, float c) {
        // c = 0 yields this vector and c = 1 yields vec; e.g. x from 2 to 6 at c = 0.5 gives 4,
        // and c outside [0,1] extrapolates.
        float d = this.x + c * (vec.x - this.x);
        float e = this.y + c * (vec.y - this.y);
        float f = this.z + c * (vec.z - this.z);
        return new Vec3(d, e, f);
    }

    @Override
    public String toString() {
        return "( " + x + ", " + y + ", " + z + ")";
    }
}
