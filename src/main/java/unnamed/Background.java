/*
 * Holds a name together with an int array of pixel values.
 */
package unnamed;

public class Background {
    public String name;

    public int[] pixels;
}
