/*
 * Abstract contract for residue backends; BACKENDS holds one shared instance each of Residue0,
 * Residue1 and Residue2 at indices 0 to 2.
 */
package unnamed;

public abstract class ResidueBackend
{
    public static ResidueBackend[] BACKENDS = {
            new Residue0(),
            new Residue1(),
            new Residue2() };

    abstract public Object look(DecoderState state, Mode mode, Object setup);
    
    abstract public Object unpack(VorbisInfo info, BitReader reader);
    
    abstract public void free(Object setup);

    abstract public int inverse(Block block, Object look, float[][] vectors, int[] nonZero, int channels);

}
