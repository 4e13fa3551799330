package unnamed;

/**
 * Mutable 32-bit int holder.
 */
public class Index {

    public int value;
}
