/*
 * Holds an indexed triangle mesh: vertices, per-vertex normals, a 16-bit index list and the faces
 * built from it, plus a bitset for marking vertices during traversals and a cached bounding
 * radius. allocate sizes the per-vertex arrays and setIndexCount the index list; face building
 * reads indices only in primitive mode 0. compactVertices rewrites the indices and calls allocate
 * again.
 */
package unnamed;

import java.util.Hashtable;

public class Mesh
{
    public SkinVertex[] vertices;
    public ClipVertex[] vertexNormals;
    public int[] visitedBits;
    public short[] indices;
    public Plane[] faces;
    public Material material;

    public int indexCount;
    public int primitiveMode = 0;
    /**
     * Float.MAX_VALUE marks the radius as not computed; once getRadius stores a value, later
     * vertex changes are not reflected unless the field is set back to Float.MAX_VALUE.
     */
    public float maxRadius = Float.MAX_VALUE;

    public Mesh()
    {
    }

    /**
     * vertices is left full of nulls for the caller, each normal gets a fresh ClipVertex, and the
     * visited bits round up to whole ints: n = 33 gives 2.
     */
    public void allocate (int n)
    {
        vertices = new SkinVertex[n];
        vertexNormals = new ClipVertex[n];
        visitedBits = new int[(n+31)>>>5];
        
        for (int i=0; i<n; ++i)
        {
            vertexNormals[i] = new ClipVertex();
        }
    }
    
    public void setIndexCount (int size)
    {
        indices = new short[size];
        indexCount = size;
    }

    /**
     * Needs primitive mode 0 and indices set, since createFaceIterator returns null otherwise; one
     * Plane is built per index triple until getNode returns null.
     */
    public void buildFaces()
    {
        Source iterator = createFaceIterator();
        
        faces = new Plane[iterator.getCount()];
        
        IntTriple indices = iterator.getNode();

        for (int i=0; indices!=null; ++i, indices = iterator.getNode())
        {
            faces[i] = new Plane(vertices[indices.components[0]],
                                vertices[indices.components[1]],
                                vertices[indices.components[2]]);
        }
    }

    /**
     * index >>> 5 picks the int and index & 31 the bit: index 37 is bit 5 of int 1.
     */
    public boolean isVisited(int index)
    {
        return (visitedBits[index >>> 5] & (1 << (index & (32 - 1)))) != 0;
    }

    public void markVisited(int index)
    {
        visitedBits[index >>> 5] |= (1 << (index & (32 - 1)));

    }
    
    public void clearVisited()
    {
        for (int i=0; i<visitedBits.length; ++i)
        {
            visitedBits[i] = 0;
        }
    }

    // drops unused and duplicate vertices and remaps the indices
    public void compactVertices()
    {
        // Duplicates are matched through SkinVertex equals and hashCode, and new indices follow
        // first use: indices [2, 0, 2] over distinct vertices become [0, 1, 0] with vertices [v2,
        // v0].
        Hashtable vertexIndex = new Hashtable();
        int[] oldToNewIndices = new int[vertices.length];
        int usedIndex = 0;

        for (int i = 0; i < oldToNewIndices.length; i++)
            oldToNewIndices[i] = -1;

        SkinVertex[] svPtrs = new SkinVertex[vertices.length];
        short[] newIndices = new short[indices.length];

        for (int i = 0; i < indices.length; i++)
        {
            // Masking reads the short as unsigned, so indices up to 65535 resolve.
            int oldIndex = (indices[i] & 0xffff);
            int usedIndex2 = oldToNewIndices[oldIndex];

            if (usedIndex2 == -1)
            {
                // otherwise, search for this vertex in the table of used vertices.
                Object n = vertexIndex.get(vertices[oldIndex]);

                if (n != null)
                {
                    usedIndex2 = ((Integer)n).intValue();
                }
                else
                {
                    vertexIndex.put(vertices[oldIndex], new Integer(usedIndex));
                    svPtrs[usedIndex] = vertices[oldIndex];
                    usedIndex2 = usedIndex;
                    oldToNewIndices[oldIndex] = usedIndex++;
                }
            }

            newIndices[i] = (short)usedIndex2;
        }

        indices = newIndices;
        // Reallocating also replaces the normals with fresh objects and clears the visited bits.
        allocate(usedIndex);
        System.arraycopy(svPtrs, 0, vertices, 0, usedIndex);
    }

    public float getRadius()
    {
        if (maxRadius < Float.MAX_VALUE)
            return maxRadius;

        float sq = 0;

        for (int i = 0; i < vertices.length; i++)
        {
            float len2 = vertices[i].dot(vertices[i]);

            if (len2 > sq)
                sq = len2;
        }

        maxRadius = (float)Math.sqrt(sq);

        return maxRadius;
    }

    public Source createFaceIterator()
    {
        Source iterator = null;

        switch (primitiveMode)
        {
            case 0:

                if (indices != null)
                {
                    iterator = new TriangleIndexIterator(indices, indexCount);
                }
                break;

            default:
                break;
        }

        return iterator;
    }
}
