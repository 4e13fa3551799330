package unnamed;

public abstract class Visitor2
{
    /**
     * Positions are fixed, with Floor0 at 0 and Floor1 at 1, so reordering changes which visitor
     * an index selects.
     */
    public static Visitor2[] VISITORS;
    static
    {
        VISITORS = new Visitor2[]{new Floor0(), new Floor1()};
    }
    public abstract Object visitNode(VorbisInfo info, BitReader reader);
    public abstract Object visitLeaf(DecoderState state, Mode mode, Object setup);
    public abstract void dispose(Object obj);
    public abstract Object visitRecord(Block block, Object obj, Object obj1);
    public abstract int visitRecordInto(Block block, Object obj, Object obj1, float[] afloat);
}
