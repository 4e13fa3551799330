package unnamed;

public abstract class Codec {
    /**
     * The only registered codec is a MappingCodec at index 0.
     */
    public static Codec[] CODECS = { new MappingCodec() };

    public abstract Object unpack(VorbisInfo info, BitReader reader);

    public abstract Object decode(DecoderState state, Mode mode, Object data);

    public abstract void free(Object data);

    public abstract int apply(Block block, Object data);
}
