package unnamed;

/**
 * A decoding codebook: a Huffman tree built from the entry lengths (each entry takes the lowest
 * free codeword of its length) and the value vectors of its lookup table.
 */
public class Codebook {
    public int dimensions;
    public int entries;
    public float[] values;
    /**
     * Two children per node; 0 is empty, a positive value is a node index and -(entry + 1) a leaf.
     */
    private int[] tree;
    private boolean[] full;
    private int nodes = 1;

    public Codebook(CodebookSetup setup) {
        dimensions = setup.channels;
        entries = setup.entries;
        values = setup.computeCurve();
        tree = new int[4];
        full = new boolean[2];
        for (int i = 0; i < entries; i++) {
            if (setup.codewordLengths[i] > 0) {
                place(0, 0, setup.codewordLengths[i], i);
            }
        }
    }

    private boolean place(int node, int depth, int length, int entry) {
        boolean placed = false;
        for (int b = 0; b < 2 && !placed; b++) {
            int c = tree[2 * node + b];
            if (depth + 1 == length) {
                if (c == 0) {
                    tree[2 * node + b] = -(entry + 1);
                    placed = true;
                }
                continue;
            }
            if (c < 0 || c > 0 && full[c]) continue;
            if (c == 0) {
                if (2 * nodes + 2 > tree.length) {
                    tree = java.util.Arrays.copyOf(tree, tree.length * 2);
                    full = java.util.Arrays.copyOf(full, full.length * 2);
                }
                c = tree[2 * node + b] = nodes++;
            }
            placed = place(c, depth + 1, length, entry);
        }
        int l = tree[2 * node];
        int r = tree[2 * node + 1];
        full[node] = (l < 0 || l > 0 && full[l]) && (r < 0 || r > 0 && full[r]);
        return placed;
    }

    /**
     * Reads one codeword; returns its entry, or -1 at the end of the packet or on a bad code.
     */
    public int decode(BitReader r) {
        int node = 0;
        do {
            int bit = r.readBit();
            if (bit < 0) return -1;
            node = tree[2 * node + bit];
        } while (node > 0);
        return node < 0 ? -node - 1 : -1;
    }

    /**
     * Residue 0: reads n / dimensions vectors, spreading each with stride n / dimensions.
     */
    public int decodeInterleaved(BitReader r, float[] a, int offset, int n) {
        int step = n / dimensions;
        for (int i = 0; i < step; i++) {
            int entry = decode(r);
            if (entry < 0) return -1;
            for (int j = 0; j < dimensions; j++) {
                a[offset + i + j * step] += values[entry * dimensions + j];
            }
        }
        return 0;
    }

    /**
     * Residue 1: adds vectors one after another to n values from offset.
     */
    public int decodeAdd(BitReader r, float[] a, int offset, int n) {
        for (int i = 0; i < n; ) {
            int entry = decode(r);
            if (entry < 0) return -1;
            for (int j = 0; j < dimensions; j++) {
                a[offset + i++] += values[entry * dimensions + j];
            }
        }
        return 0;
    }

    /**
     * Residue 2: like decodeAdd on the channels interleaved into one vector.
     */
    public int decodeAdd(BitReader r, float[][] a, int channels, int offset, int n) {
        for (int i = offset; i < offset + n; ) {
            int entry = decode(r);
            if (entry < 0) return -1;
            for (int j = 0; j < dimensions; j++, i++) {
                a[i % channels][i / channels] += values[entry * dimensions + j];
            }
        }
        return 0;
    }
}
