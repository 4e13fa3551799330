package unnamed;

public abstract class ResidueBackend
{
    /**
     * Single shared instances are created when the class loads, so any state they hold is shared
     * by every user of this array.
     */
    public static ResidueBackend[] HANDLERS = {
            new Residue0(),
            new Residue1(),
            new Residue2() };

    abstract public Object handle(DecoderState state, Mode mode, Object setup);
    
    abstract public Object handle(VorbisInfo info, BitReader reader);
    
    abstract public void accept(Object result);

    abstract public int write(Block block, Object look, float[][] vectors, int[] nonZero, int channels);

}
