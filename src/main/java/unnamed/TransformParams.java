package unnamed;

/**
 * Rotations (radians), scales and offsets that Matrix4.fromTransformParams builds a matrix from.
 */
public class TransformParams {
    public float rotX, rotY, rotZ;
    public float scaleX, scaleY, scaleZ;
    public float offsetX, offsetY, offsetZ;

    public TransformParams() {
        reset();
    }

    public void reset() {
        rotX = rotY = rotZ = 0;
        scaleX = scaleY = scaleZ = 1;
        offsetX = offsetY = offsetZ = 0;
    }
}
