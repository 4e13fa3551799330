package unnamed;

public abstract class FloorBackend
{
    /**
     * Positions are fixed, with Floor0 at 0 and Floor1 at 1, so reordering changes which backend
     * an index selects.
     */
    public static FloorBackend[] BACKENDS;
    static
    {
        BACKENDS = new FloorBackend[]{new Floor0(), new Floor1()};
    }
    public abstract Object unpack(VorbisInfo info, BitReader reader);
    public abstract Object look(DecoderState state, Mode mode, Object setup);
    public abstract void free(Object setup);
    public abstract Object inverse1(Block block, Object look, Object memo);
    public abstract int inverse2(Block block, Object look, Object memo, float[] out);
}
