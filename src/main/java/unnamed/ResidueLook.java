package unnamed;

/**
 * One residue's look for a mode, which Residue0 builds from the residue's setup.
 */
public class ResidueLook {
    public int blockSize;
    public int classifications;
    public int passes;
    public int classbookEntries;
    public int[][] partbooks;
    public int[][] residueMap;
    public ResidueSetup setup;
    public Codebook classbook;
    public Codebook[] books;
}
