package unnamed;

/**
 * Time backend; Vorbis I defines only time type 0, which carries no data.
 */
public abstract class TimeBackend {
    public static TimeBackend[] BACKENDS = { new Time0() };

    public abstract Object handle(VorbisInfo info, BitReader reader);

    public abstract Object handle(DecoderState state, Mode mode, Object setup);

    public abstract void accept(Object result);
}
