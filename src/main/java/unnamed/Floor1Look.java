/*
 * Plain holder of three 65-entry and two 63-entry int arrays, three int settings and a Floor1Setup
 * reference, with no behaviour.
 */
package unnamed;

public class Floor1Look
{
    public int[] lumaDcCoeffs = new int[64+1];
    public int[] lumaCoeffs = new int[64+1];
    public int[] chromaCoeffs = new int[64+1];
    public int[] lumaAcCoeffs = new int[64-1];
    public int[] chromaAcCoeffs = new int[64-1];
    public int quantIndex;
    public int blockType;
    public int skipFlag;
    public Floor1Setup slice;
}
