/*
 * Implements TimeBackend with no work: both handle overloads return an empty string and accept
 * does nothing.
 */
package unnamed;

public class Time0 extends TimeBackend
{
    public Object handle(VorbisInfo info, BitReader reader)
    {
        return "";
    }

    @Override
    public void accept(Object r)
    {
    }

    @Override
    public Object handle(DecoderState state, Mode mode, Object setup) 
    {
        return "";
    }
}
