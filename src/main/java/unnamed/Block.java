package unnamed;

/**
 * One audio packet being decoded: its bit reader, mode and window flags, and per-channel vectors
 * that hold the residue and then, after the inverse MDCT, the unwindowed block.
 */
public class Block {
    public DecoderState state;
    public BitReader reader = new BitReader();
    public float[][] pcm;
    public Object[] floors;
    public int mode;
    public int blockFlag;
    public int blockSize;
    public int previousFlag;
    public int nextFlag;
    public long granule;
    public boolean endOfStream;

    public Block(DecoderState state) {
        this.state = state;
    }

    public void setState(DecoderState state) {
        this.state = state;
        VorbisInfo info = state.info;
        pcm = new float[info.channels][info.blockSizes[1]];
        floors = new Object[info.channels];
    }

    /**
     * Decodes an audio packet; returns 0 when it is ready for DecoderState.decodePacket, -1 when it
     * is not an audio packet.
     */
    public int parsePacket(OggPacket packet) {
        VorbisInfo info = state.info;
        reader.setInput(packet.data, packet.offset, packet.bytes);
        if (reader.read(1) != 0) return -1;
        mode = reader.read(CodebookSetup.bitLength(info.modes.length - 1));
        if (mode < 0 || mode >= info.modes.length) return -1;
        Mode context = info.modes[mode];
        blockFlag = context.blockFlag;
        blockSize = info.blockSizes[blockFlag];
        previousFlag = nextFlag = 0;
        if (blockFlag != 0) {
            previousFlag = reader.read(1);
            nextFlag = reader.read(1);
            if (nextFlag < 0) return -1;
        }
        granule = packet.granulePosition;
        endOfStream = packet.endOfStream != 0;
        return MappingBackend.BACKENDS[info.mappingTypes[context.mapping]].inverse(this, state.modeLooks[mode]);
    }

    public void release() {
        pcm = null;
        floors = null;
    }
}
