package unnamed;

/**
 * One residue's setup from the setup header; Residue0 lists what each field holds. Each table
 * has 64 entries, except lookupTable with 256.
 */
public class ResidueSetup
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
    
    public ResidueSetup()
    {
    }
}
