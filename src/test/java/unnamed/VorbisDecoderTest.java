package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * Decodes oggenc files the way VorbisStreamPlayer.decodeStream drives the decoder. Each .pcm file
 * holds every 8th frame of what oggdec -R gives for its .ogg, as 16-bit little-endian samples.
 */
public class VorbisDecoderTest {

    private static byte[] read(String name) throws Exception {
        try (InputStream in = VorbisDecoderTest.class.getResourceAsStream("/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Returns the 16-bit samples interleaved, as the player converts them.
     */
    private static short[] decode(byte[] file, VorbisInfo info) {
        OggStreamBuffer sync = new OggStreamBuffer();
        OggStreamState stream = new OggStreamState();
        OggPage page = new OggPage();
        OggPacket packet = new OggPacket();
        VorbisComment comment = new VorbisComment();
        DecoderState dsp = new DecoderState();
        Block block = new Block(dsp);
        int index = sync.ensureCapacity(file.length);
        System.arraycopy(file, 0, sync.buffer, index, file.length);
        sync.advance(file.length);
        assertEquals(1, sync.fillPage(page));
        stream.reset(page.getSerialNumber());
        stream.clearState();
        info.reset();
        comment.reset();
        stream.addPage(page);
        assertEquals(1, stream.readPacket(packet));
        assertEquals(0, info.readHeaders(comment, packet));
        int headers = 0;
        while (headers < 2 && sync.fillPage(page) == 1) {
            stream.addPage(page);
            while (headers < 2 && stream.readPacket(packet) == 1) {
                assertEquals(0, info.readHeaders(comment, packet));
                ++headers;
            }
        }
        dsp.startStream(info);
        block.setState(dsp);
        float[][][] pcm = new float[1][][];
        int[] at = new int[info.channels];
        short[] result = new short[1 << 16];
        int count = 0;
        while (sync.fillPage(page) == 1) {
            stream.addPage(page);
            while (stream.readPacket(packet) == 1) {
                if (block.parsePacket(packet) == 0) {
                    dsp.decodePacket(block);
                }
                int samples;
                while ((samples = dsp.getPcm(pcm, at)) > 0) {
                    for (int j = 0; j < samples; ++j) {
                        for (int c = 0; c < info.channels; ++c) {
                            int val = (int) (pcm[0][c][at[c] + j] * 32767.0);
                            val = Math.max(Short.MIN_VALUE, Math.min(32767, val));
                            result[count++] = (short) val;
                        }
                    }
                    dsp.skip(samples);
                }
            }
        }
        return Arrays.copyOf(result, count);
    }

    private static void assertMatchesOggdec(String name, int channels, int frames, int residueType) throws Exception {
        VorbisInfo info = new VorbisInfo();
        short[] samples = decode(read(name + ".ogg"), info);
        assertEquals(channels, info.channels);
        assertEquals(residueType, info.residueTypes[0]);
        assertEquals(frames * channels, samples.length);
        DataInputStream expected = new DataInputStream(VorbisDecoderTest.class.getResourceAsStream("/" + name + ".pcm"));
        for (int f = 0; f < frames; f += 8) {
            for (int c = 0; c < channels; ++c) {
                short want = Short.reverseBytes(expected.readShort());
                assertEquals(name + " frame " + f, want, samples[f * channels + c], 3);
            }
        }
    }

    /** Stereo with short and long blocks, floor 1, residue 2 and coupling. */
    @Test
    public void stereoMatchesOggdec() throws Exception {
        assertMatchesOggdec("vorbis-stereo", 2, 4410, 2);
    }

    @Test
    public void monoResidue1MatchesOggdec() throws Exception {
        assertMatchesOggdec("vorbis-mono", 1, 3307, 1);
    }

    /** Packs {value, width} pairs least significant bit first, as BitReader reads them. */
    private static BitReader bits(long... pairs) {
        byte[] data = new byte[32];
        int at = 0;
        for (int i = 0; i < pairs.length; i += 2)
            for (int b = 0; b < pairs[i + 1]; b++, at++) data[at >> 3] |= ((pairs[i] >> b) & 1) << (at & 7);
        BitReader r = new BitReader();
        r.setInput(data, 0, data.length);
        return r;
    }

    /** One entry in 32 dimensions: 1 is the largest value whose 32nd power is at most 1. */
    @Test
    public void lookup1ValuesForManyDimensions() {
        CodebookSetup book = new CodebookSetup();
        // sync, dimensions, entries, not ordered, not sparse, length 1, lookup type 1, min, delta,
        // 1-bit values, no sequence
        assertEquals(0, book.decode(bits(0x564342, 24, 32, 16, 1, 24, 0, 1, 0, 1, 0, 5, 1, 4, 0, 32, 0, 32, 0, 4, 0, 1)));
        assertEquals(1, book.multiplicands.length);
    }

    /** A comment header without its framing bit is dropped and can be cleared again. */
    @Test
    public void commentClearsAfterFailedUnpack() {
        VorbisComment comment = new VorbisComment();
        // empty vendor, one empty comment, framing bit 0
        assertEquals(-1, comment.unpack(bits(0, 32, 1, 32, 0, 32, 0, 1)));
        comment.clear();
    }

    /** After reset the buffer takes a stream again from its start. */
    @Test
    public void streamBufferReusableAfterReset() throws Exception {
        byte[] file = read("vorbis-mono.ogg");
        OggStreamBuffer sync = new OggStreamBuffer();
        for (int pass = 0; pass < 2; pass++) {
            int index = sync.ensureCapacity(file.length);
            System.arraycopy(file, 0, sync.buffer, index, file.length);
            sync.advance(file.length);
            assertEquals(1, sync.fillPage(new OggPage()));
            sync.reset();
        }
    }

    @Test
    public void readHeadersRejectsNonVorbisData() {
        OggPacket packet = new OggPacket();
        packet.data = "\u0001OpusHead and more bytes than a header needs".getBytes();
        packet.bytes = packet.data.length;
        packet.beginningOfStream = 256;
        assertTrue(new VorbisInfo().readHeaders(new VorbisComment(), packet) < 0);
    }
}
