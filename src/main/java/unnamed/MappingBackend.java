package unnamed;

public abstract class MappingBackend {
    /**
     * The only registered mapping backend is a Mapping0 at index 0.
     */
    public static MappingBackend[] BACKENDS = { new Mapping0() };

    public abstract Object unpack(VorbisInfo info, BitReader reader);

    public abstract Object look(DecoderState state, Mode mode, Object setup);

    public abstract void free(Object setup);

    public abstract int inverse(Block block, Object look);
}
