/*
 * Plain holder for a count, three ClipVertex slots, a material and visibility.
 */
package unnamed;

public class RenderPass
{
    public int count;
    public ClipVertex[] channels = new ClipVertex[3];
    public Material material;
    public boolean visible;

    public RenderPass()
    {
    }
}
