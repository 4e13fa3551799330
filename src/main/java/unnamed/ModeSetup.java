package unnamed;

/**
 * Holds one mode's settings; the fields are filled in elsewhere.
 */
public class ModeSetup {
    public int blockSize;
    public int flags;
    public int channelCount;
    public int submaps;
    public int[][] couplings;
    public int[][] residueMap;
    public BitReader2 codebook;
    public Codebook floor;
    public Codebook[] floors;
}
