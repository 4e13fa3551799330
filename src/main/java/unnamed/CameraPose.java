package unnamed;

/**
 * The camera matrix of one key.
 */
public class CameraPose {
    public Matrix4 matrix;

    public CameraPose(Matrix4 matrix) {
        this.matrix = matrix;
    }
}
