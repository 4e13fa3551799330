package unnamed;

/**
 * Decoder state across packets: the looks of each mode, the inverse MDCTs and windows of both
 * block sizes, the windowed right half of the last block, and the finished PCM waiting to be read.
 */
public class DecoderState {
    public VorbisInfo info;
    public Object[] modeLooks;
    public InverseMdct[] transform;
    /**
     * Rising window slopes of blockSizes[0] / 2 and blockSizes[1] / 2 samples.
     */
    private float[][] slopes;
    private float[][] overlap;
    private float[][] output;
    private int previousSize;
    private int ready;
    private int returned;
    private long samples;

    public void startStream(VorbisInfo info) {
        this.info = info;
        modeLooks = new Object[info.modes.length];
        for (int i = 0; i < modeLooks.length; i++) {
            Mode mode = info.modes[i];
            modeLooks[i] = MappingBackend.BACKENDS[info.mappingTypes[mode.mapping]].look(this, mode, info.mappings[mode.mapping]);
        }
        transform = new InverseMdct[2];
        slopes = new float[2][];
        for (int i = 0; i < 2; i++) {
            transform[i] = new InverseMdct(info.blockSizes[i]);
            int n = info.blockSizes[i] / 2;
            slopes[i] = new float[n];
            for (int j = 0; j < n; j++) {
                double s = Math.sin((j + 0.5) / n * Math.PI / 2);
                slopes[i][j] = (float) Math.sin(Math.PI / 2 * s * s);
            }
        }
        overlap = new float[info.channels][info.blockSizes[1] / 2];
        output = new float[info.channels][info.blockSizes[1] / 2];
        previousSize = 0;
        ready = returned = 0;
        samples = 0;
    }

    /**
     * Windows the block, overlaps it with the previous one and makes the samples between the two
     * block centres readable. The first block only fills the overlap.
     */
    public void decodePacket(Block block) {
        int n = block.blockSize;
        int size0 = info.blockSizes[0];
        boolean longLeft = block.blockFlag != 0 && block.previousFlag != 0;
        boolean longRight = block.blockFlag != 0 && block.nextFlag != 0;
        float[] left = slopes[longLeft ? 1 : 0];
        float[] right = slopes[longRight ? 1 : 0];
        int leftStart = longLeft || block.blockFlag == 0 ? 0 : n / 4 - size0 / 4;
        int rightStart = longRight || block.blockFlag == 0 ? n / 2 : n * 3 / 4 - size0 / 4;
        int count = previousSize == 0 ? 0 : previousSize / 4 + n / 4;
        int shift = n / 4 - previousSize / 4;
        for (int c = 0; c < info.channels; c++) {
            float[] pcm = block.pcm[c];
            for (int i = 0; i < leftStart; i++) {
                pcm[i] = 0;
            }
            for (int i = 0; i < left.length; i++) {
                pcm[leftStart + i] *= left[i];
            }
            for (int i = 0; i < right.length; i++) {
                pcm[rightStart + i] *= right[right.length - 1 - i];
            }
            for (int i = rightStart + right.length; i < n; i++) {
                pcm[i] = 0;
            }
            float[] out = output[c];
            float[] last = overlap[c];
            for (int i = 0; i < count; i++) {
                int p = previousSize / 2 + i;
                int k = shift + i;
                out[i] = (p < previousSize ? last[i] : 0) + (k >= 0 ? pcm[k] : 0);
            }
            System.arraycopy(pcm, n / 2, last, 0, n / 2);
        }
        previousSize = n;
        // The end-of-stream granule position says how many samples the stream really holds.
        if (block.endOfStream && block.granule >= 0 && samples + count > block.granule) {
            count = (int) Math.max(0, block.granule - samples);
        }
        samples += count;
        ready = count;
        returned = 0;
    }

    public int getPcm(float[][][] pcm, int[] index) {
        pcm[0] = output;
        for (int c = 0; c < info.channels; c++) {
            index[c] = returned;
        }
        return ready - returned;
    }

    public void skip(int count) {
        returned += count;
    }

    public void reset() {
        modeLooks = null;
        transform = null;
        overlap = null;
        output = null;
        ready = returned = 0;
    }
}
