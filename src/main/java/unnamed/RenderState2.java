package unnamed;

/**
 * All fields start at zero or false, and each of the six float arrays is fixed at eight entries.
 */
public class RenderState2
{
    public int vertexCount;
    public int indexCount;
    public int primitiveType;
    public int stride;
    public int flags;
    public int offset;
    public float scaleX;
    public float[] positionsX = new float[8];
    public float[] positionsY = new float[8];
    public int textureUnit;
    public int textureMode;
    public float scaleY;
    public float[] colorsR = new float[8];
    public float[] colorsG = new float[8];
    public int colorsB;
    public int colorsA;
    public int blendMode;
    public int depthMode;
    public int cullMode;
    public float depthRange;
    public float[] normalsX = new float[8];
    public float[] normalsY = new float[8];
    public int stencilRef;
    public int lineWidth;
    public int pointSize;
    public int sampleCount;
    public boolean enabled;
}
