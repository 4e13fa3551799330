package unnamed;

/**
 * Holds decoder state. Each per-coefficient table has 64 entries, and lookupTable has 256.
 */
public class BitReader2
{
    public int inputOffset;
    public int bitPos;
    public int[] codeLengths = new int[64];
    public int[] lookupTable = new int[256];
    public int bitBuffer;
    public int bitsLeft;
    public int markerCode;
    public float[] quantTable = new float[64];
    public float[] dequantScale = new float[64];
    public int[] zigzagIndex = new int[64];
    public int[] coefficients = new int[64];
    
    public BitReader2()
    {
    }
}
