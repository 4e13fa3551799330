package unnamed;

/**
 * A LayerAnim key: width and height hold the start and end times in ms, x and y the start
 * position and z and radius the end position as screen fractions, kind the keyword id of its type.
 */
public class Sprite {
    public String label;
    public Object payload;
    public int width;
    public int height;
    public float x, y, z, radius;
    public int kind;
}
