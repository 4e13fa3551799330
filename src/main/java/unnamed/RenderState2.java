package unnamed;

/**
 * One triangle as a setup hands it to its rasterizer. What each field holds:
 * sampleCount the first row, colorsB the rows of the top half and pointSize those of the bottom
 * half; vertexCount and indexCount the left and right edge x at the first row and colorsA and
 * blendMode their steps per row (16.16); enabled is set when the middle vertex lies on the left
 * edge, so the bottom half replaces the left edge by primitiveType and stencilRef, else the right
 * edge by stride and lineWidth; flags, textureUnit and depthMode the shade (16.16) at the first
 * pixel, its step per pixel and per row (MipSetup and Linear keep the depth step per row in flags);
 * offset, textureMode and cullMode the depth (scaled by 2^31) likewise; scaleX, scaleY and
 * depthRange the reciprocal w likewise; positionsX/Y, colorsR/G and normalsX/Y u·w and v·w per
 * texture layer likewise (MipSetup keeps its mip value in layer 1 of the x arrays).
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
