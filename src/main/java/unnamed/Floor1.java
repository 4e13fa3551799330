/*
 * unpack reads a floor's partitions, classes and post X positions into a Floor1Setup. look
 * precomputes per mode the posts sorted by X and each post's nearest lower and higher earlier
 * neighbours. For each packet, inverse1 reads the raw post Y values, and inverse2 takes that array
 * as memo. inverse2 predicts each post from its neighbours, unwraps the coded difference and
 * multiplies the spectrum by line segments between the used posts.
 */
package unnamed;

/**
 * Floor type 1 (piecewise linear). The setup is a Floor1Setup (count partitions, lengths class list,
 * codes class dimensions, values subclass bits, offsets masterbooks, tree subclass books, size
 * multiplier, table X list); the look is a Floor1Look (lumaDcCoeffs sort order, lumaAcCoeffs and
 * chromaAcCoeffs low and high neighbours, quantIndex posts, blockType n, skipFlag quant range).
 */
public class Floor1 extends FloorBackend {
    /**
     * Indexed by the multiplier minus one, this gives the Y range, and the Y values take
     * bitLength(range - 1) bits. Example: 256 needs 8 bits and 86 needs 7.
     */
    private static final int[] RANGES = { 256, 128, 86, 64 };
    private static final float[] INVERSE_DB = new float[256];

    static {
        // Steps of 0.5 dB (1.0649863 each) up to 1.0 at 255.
        for (int i = 0; i < 256; i++) {
            INVERSE_DB[i] = (float) Math.pow(1.0649863, i - 255);
        }
    }

    public Object unpack(VorbisInfo info, BitReader r) {
        Floor1Setup setup = new Floor1Setup();
        setup.count = r.read(5);
        // classes tracks the highest class used; starting at -1 means no class data is read when
        // count is 0.
        int classes = -1;
        for (int i = 0; i < setup.count; i++) {
            setup.lengths[i] = r.read(4);
            classes = Math.max(classes, setup.lengths[i]);
        }
        for (int i = 0; i <= classes; i++) {
            // Class dimensions are stored minus one (1 to 8); the subclass bit count is 0 to 3.
            setup.codes[i] = r.read(3) + 1;
            setup.values[i] = r.read(2);
            if (setup.values[i] != 0) {
                setup.offsets[i] = r.read(8);
                if (setup.offsets[i] >= info.books.length) return null;
            }
            for (int j = 0; j < 1 << setup.values[i]; j++) {
                // Books are stored plus one, so a stored 0 becomes -1, meaning no book; inverse1
                // then leaves that post's Y at 0.
                setup.tree[i][j] = r.read(8) - 1;
                if (setup.tree[i][j] >= info.books.length) return null;
            }
        }
        // The multiplier runs from 1 to 4 and picks the RANGES entry in look.
        setup.size = r.read(2) + 1;
        int bits = r.read(4);
        setup.table[0] = 0;
        // The first two posts are always X 0 and X 2^bits, the two ends of the curve.
        setup.table[1] = 1 << bits;
        int posts = 2;
        for (int i = 0; i < setup.count; i++) {
            int dim = setup.codes[setup.lengths[i]];
            if (posts + dim > setup.table.length) return null;
            for (int j = 0; j < dim; j++) {
                setup.table[posts++] = r.read(bits);
            }
        }
        return setup;
    }

    public Object look(DecoderState state, Mode mode, Object data) {
        Floor1Setup setup = (Floor1Setup) data;
        Floor1Look look = new Floor1Look();
        look.slice = setup;
        look.blockType = state.info.blockSizes[mode.blockFlag] / 2;
        // skipFlag holds the Y range for this floor.
        look.skipFlag = RANGES[setup.size - 1];
        int posts = 2;
        for (int i = 0; i < setup.count; i++) {
            posts += setup.codes[setup.lengths[i]];
        }
        // The post count is 2 plus the dimension of each partition's class.
        look.quantIndex = posts;
        int[] x = setup.table;
        for (int i = 0; i < posts; i++) {
            look.lumaDcCoeffs[i] = i;
        }
        // An insertion sort of post indices by X; posts with equal X keep their order.
        for (int i = 1; i < posts; i++) {
            for (int j = i; j > 0 && x[look.lumaDcCoeffs[j - 1]] > x[look.lumaDcCoeffs[j]]; j--) {
                int t = look.lumaDcCoeffs[j];
                look.lumaDcCoeffs[j] = look.lumaDcCoeffs[j - 1];
                look.lumaDcCoeffs[j - 1] = t;
            }
        }
        // low is the earlier post with the largest X below post i, and high the earlier post with
        // the smallest X above it, starting from the two end posts. Example: with X values 0, 128,
        // 64, 32, post 3 gets low 0 and high 2.
        for (int i = 2; i < posts; i++) {
            int low = 0;
            int high = 1;
            for (int j = 0; j < i; j++) {
                if (x[j] < x[i] && x[j] > x[low]) low = j;
                if (x[j] > x[i] && x[j] < x[high]) high = j;
            }
            look.lumaAcCoeffs[i - 2] = low;
            look.chromaAcCoeffs[i - 2] = high;
        }
        return look;
    }

    public void free(Object data) {
    }

    /**
     * Returns the post values read from the packet, or null when the floor is unused.
     */
    public Object inverse1(Block block, Object data, Object memo) {
        Floor1Look look = (Floor1Look) data;
        Floor1Setup setup = look.slice;
        BitReader r = block.reader;
        Codebook[] books = block.state.info.books;
        // A leading 0 bit means this floor is unused in the block.
        if (r.read(1) != 1) return null;
        // Reuses memo's array when it is one, so the same buffer can serve later packets.
        int[] y = memo instanceof int[] ? (int[]) memo : new int[65];
        int bits = CodebookSetup.bitLength(look.skipFlag - 1);
        y[0] = r.read(bits);
        y[1] = r.read(bits);
        if (y[1] < 0) return null;
        int offset = 2;
        for (int i = 0; i < setup.count; i++) {
            int cls = setup.lengths[i];
            int dim = setup.codes[cls];
            int cbits = setup.values[cls];
            int value = 0;
            if (cbits > 0) {
                // A master book entry packs, cbits bits per post with the lowest bits first, the
                // subclass of each post in the partition. Example: with cbits 2 and value 0b1101,
                // the first post uses subclass 1 and the second subclass 3.
                value = books[setup.offsets[cls]].decode(r);
                if (value < 0) return null;
            }
            for (int j = 0; j < dim; j++) {
                int book = setup.tree[cls][value & (1 << cbits) - 1];
                value >>>= cbits;
                y[offset + j] = 0;
                if (book >= 0 && (y[offset + j] = books[book].decode(r)) < 0) return null;
            }
            offset += dim;
        }
        return y;
    }

    /**
     * Builds the curve from the posts and multiplies out by it.
     */
    public int inverse2(Block block, Object data, Object memo, float[] out) {
        Floor1Look look = (Floor1Look) data;
        Floor1Setup setup = look.slice;
        int[] x = setup.table;
        int[] y = (int[]) memo;
        int posts = look.quantIndex;
        int range = look.skipFlag;
        boolean[] used = new boolean[posts];
        used[0] = used[1] = true;
        for (int i = 2; i < posts; i++) {
            int low = look.lumaAcCoeffs[i - 2];
            int high = look.chromaAcCoeffs[i - 2];
            int predicted = renderPoint(x[low], y[low], x[high], y[high], x[i]);
            int val = y[i];
            int highRoom = range - predicted;
            int lowRoom = predicted;
            // room is twice the distance from the prediction to the nearer edge, 0 or range.
            int room = (highRoom < lowRoom ? highRoom : lowRoom) * 2;
            if (val != 0) {
                used[low] = used[high] = used[i] = true;
                // Below room, values alternate around the prediction: predicted 100 with val 3
                // gives 98, and val 4 gives 102. At or above room they count on past the nearer
                // edge: with range 256, predicted 20 and val 50, the result is 50.
                if (val >= room) {
                    y[i] = highRoom > lowRoom ? val - lowRoom + predicted : predicted - val + highRoom - 1;
                } else {
                    y[i] = (val & 1) != 0 ? predicted - (val + 1) / 2 : predicted + val / 2;
                }
            } else {
                // A zero difference takes the prediction, and the post stays unused unless a later
                // post names it as a neighbour.
                y[i] = predicted;
            }
        }
        // Walks the posts in X order, drawing a line from each used post to the next, with Y
        // scaled by the multiplier.
        int n = look.blockType;
        int lx = 0;
        int ly = y[0] * setup.size;
        for (int k = 1; k < posts; k++) {
            int i = look.lumaDcCoeffs[k];
            if (used[i]) {
                int hy = y[i] * setup.size;
                renderLine(lx, ly, x[i], hy, out, n);
                lx = x[i];
                ly = hy;
            }
        }
        // Extends the last used Y flat to n; if that post's X is already n or more, nothing is
        // drawn.
        renderLine(lx, ly, n, ly, out, n);
        return 1;
    }

    private static int renderPoint(int x0, int y0, int x1, int y1, int x) {
        int dy = y1 - y0;
        // Integer division rounds the offset toward y0. Example: from (0, 10) to (128, 0) at x 32,
        // off = 10 × 32 / 128 = 2, giving 8.
        int off = Math.abs(dy) * (x - x0) / (x1 - x0);
        return dy < 0 ? y0 - off : y0 + off;
    }

    /**
     * Multiplies out[x0..x1) (clipped to n) by the line from (x0, y0) to (x1, y1) in dB steps.
     */
    private static void renderLine(int x0, int y0, int x1, int y1, float[] out, int n) {
        int dy = y1 - y0;
        int adx = x1 - x0;
        if (adx <= 0) return;
        // base is the whole-step slope, and err collects the remainder ady, adding one extra step
        // each time it reaches adx. Example: from y 0 to 3 over 4 steps, x 0 to 3 get y 0, 0, 1,
        // 2.
        int base = dy / adx;
        int sy = dy < 0 ? base - 1 : base + 1;
        int ady = Math.abs(dy) - Math.abs(base) * adx;
        int y = y0;
        int err = 0;
        // x1 itself is not written here; the next segment starts there.
        int end = Math.min(x1, n);
        // y indexes INVERSE_DB, so the scaled post values must stay within 0 to 255.
        if (x0 < end) out[x0] *= INVERSE_DB[y];
        for (int x = x0 + 1; x < end; x++) {
            err += ady;
            if (err >= adx) {
                err -= adx;
                y += sy;
            } else {
                y += base;
            }
            out[x] *= INVERSE_DB[y];
        }
    }
}
