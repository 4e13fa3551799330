package unnamed;

/**
 * A name with a list of integer values, both set by callers.
 */
public class Tag {
    public String name;

    public int[] values;
}
