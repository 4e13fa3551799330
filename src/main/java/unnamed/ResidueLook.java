package unnamed;

/**
 * One residue's look for a mode, which Residue0 builds from the residue's setup.
 */
public class ResidueLook {
    public int blockSize;
    public int flags;
    public int channelCount;
    public int submaps;
    public int[][] couplings;
    public int[][] residueMap;
    public ResidueSetup codebook;
    public Codebook floor;
    public Codebook[] floors;
}
