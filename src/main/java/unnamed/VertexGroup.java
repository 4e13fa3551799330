/*
 * Holds three indices and three preallocated SkinVertex objects, one per slot.
 */
package unnamed;

public class VertexGroup
{
    public int[] indices;
    public SkinVertex[] vertices;
    
    public VertexGroup() {
        this.indices = new int[3];
        this.vertices = new SkinVertex[3];
        for (int i = 0; i < 3; ++i) {
            this.vertices[i] = new SkinVertex();
        }
    }
}
