package unnamed;

/**
 * A LayerAnim key: start and end times in ms, x and y the start position and endX and endY the end
 * position as screen fractions, kind the keyword id of its type.
 */
public class LayerKey {
    public String label;
    public Object payload;
    public int startTime;
    public int endTime;
    public float x, y, endX, endY;
    public int kind;
}
