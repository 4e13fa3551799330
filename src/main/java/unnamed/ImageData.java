/*
 * Plain holder for a named image's size, pixels and scale factors.
 */
package unnamed;

public class ImageData
{
    public String name;
    public int width;
    public int height;
    public int[] pixels;
    public float scaleX;
    public float scaleY;
}
