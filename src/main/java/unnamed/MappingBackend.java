package unnamed;

public abstract class MappingBackend {
    /**
     * The only registered mapping backend is a Mapping0 at index 0.
     */
    public static MappingBackend[] CODECS = { new Mapping0() };

    public abstract Object unpack(VorbisInfo info, BitReader reader);

    public abstract Object decode(DecoderState state, Mode mode, Object data);

    public abstract void free(Object data);

    public abstract int apply(Block block, Object data);
}
