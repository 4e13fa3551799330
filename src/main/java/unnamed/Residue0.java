/*
 * Reads a residue header into a ResidueSetup, derives a ResidueLook from it, and decodes residue
 * vectors for types 0, 1 and 2. look turns each classification's cascade bits into book numbers
 * per pass and expands every classbook entry into per-partition classes. Decoding runs in passes.
 * On pass 0, each classbook codeword gives the classes for the next dimensions-count partitions,
 * and every pass then decodes each partition of each vector with the book that its class names for
 * that pass.
 */
package unnamed;

/**
 * Residue type 0, and the residue decoding shared with types 1 and 2. The setup is a ResidueSetup
 * (inputOffset begin, bitPos end, bitBuffer partition size, bitsLeft classifications, markerCode
 * classbook, codeLengths cascade, lookupTable books); the look is a ResidueLook.
 */
public class Residue0 extends ResidueBackend {

    public Object unpack(VorbisInfo info, BitReader r) {
        ResidueSetup setup = new ResidueSetup();
        setup.inputOffset = r.read(24);
        setup.bitPos = r.read(24);
        // Partition size and classification count are stored plus one, so neither can be zero;
        // decode divides by the partition size.
        setup.bitBuffer = r.read(24) + 1;
        setup.bitsLeft = r.read(6) + 1;
        setup.markerCode = r.read(8);
        int count = 0;
        for (int i = 0; i < setup.bitsLeft; i++) {
            // Each cascade is 3 low bits, plus 5 high bits when a flag is set, giving one bit per
            // pass for up to 8 passes. count sums the set bits, which is the number of books
            // listed next; for example, cascade 0b101 adds 2.
            int cascade = r.read(3);
            if (r.read(1) != 0) {
                cascade |= r.read(5) << 3;
            }
            setup.codeLengths[i] = cascade;
            count += Integer.bitCount(cascade);
        }
        // The setup is rejected if more books are listed than lookupTable holds, or if the
        // classbook index is out of range.
        if (count > setup.lookupTable.length || setup.markerCode >= info.books.length) return null;
        for (int i = 0; i < count; i++) {
            setup.lookupTable[i] = r.read(8);
            if (setup.lookupTable[i] < 0 || setup.lookupTable[i] >= info.books.length) return null;
        }
        return setup;
    }

    public Object look(DecoderState state, Mode mode, Object data) {
        ResidueSetup setup = (ResidueSetup) data;
        ResidueLook look = new ResidueLook();
        look.setup = setup;
        look.classbook = state.info.books[setup.markerCode];
        look.books = state.info.books;
        look.classifications = setup.bitsLeft;
        look.partbooks = new int[look.classifications][8];
        int book = 0;
        for (int i = 0; i < look.classifications; i++) {
            for (int j = 0; j < 8; j++) {
                // Books are handed out in order of classification, then pass. For example,
                // cascades 0b101 and 0b010 give rows {b0,-1,b1,...} and {-1,b2,...}, and passes
                // becomes 3, one past the highest set bit.
                look.partbooks[i][j] = (setup.codeLengths[i] & 1 << j) != 0 ? setup.lookupTable[book++] : -1;
                if (look.partbooks[i][j] >= 0) {
                    look.passes = Math.max(look.passes, j + 1);
                }
            }
        }
        // Each classbook entry holds one classification per dimension, the first in the highest
        // digit.
        int dim = look.classbook.dimensions;
        look.classbookEntries = look.classbook.entries;
        look.residueMap = new int[look.classbookEntries][dim];
        for (int v = 0; v < look.classbookEntries; v++) {
            // Example with 3 classifications and dimension 2: entry 5 puts 5%3=2 at index 1, then
            // 1%3=1 at index 0, giving {1,2}.
            int temp = v;
            for (int i = dim - 1; i >= 0; i--) {
                look.residueMap[v][i] = temp % look.classifications;
                temp /= look.classifications;
            }
        }
        return look;
    }

    public void free(Object setup) {
    }

    public int inverse(Block block, Object data, float[][] vectors, int[] nonZero, int channels) {
        int n = 0;
        // Only channels flagged nonzero are moved to the front of vectors; if none remain, nothing
        // is read.
        for (int i = 0; i < channels; ++i) {
            if (nonZero[i] != 0) {
                vectors[n++] = vectors[i];
            }
        }
        return n != 0 ? decodeResidue01(block, data, vectors, n, 0) : 0;
    }

    /**
     * Residue types 0 and 1 (format 0 or 1) over the given channel vectors.
     */
    static int decodeResidue01(Block block, Object data, float[][] vectors, int channels, int format) {
        return decode(block, (ResidueLook) data, vectors, channels, block.blockSize / 2, format);
    }

    /**
     * Residue type 2: the channels are decoded as one interleaved vector.
     */
    static int decodeResidue2(Block block, Object data, float[][] vectors, int channels) {
        // The length covers all channels interleaved; for example, blockSize 256 with 2 channels
        // gives 256.
        return decode(block, (ResidueLook) data, vectors, channels, block.blockSize / 2 * channels, 2);
    }

    private static int decode(Block block, ResidueLook look, float[][] vectors, int channels, int size, int format) {
        ResidueSetup setup = look.setup;
        BitReader r = block.reader;
        // begin and end are clamped to the vector length, and partitions rounds down, so a tail
        // shorter than one partition is not decoded.
        int begin = Math.min(setup.inputOffset, size);
        int end = Math.min(setup.bitPos, size);
        int partitionSize = setup.bitBuffer;
        int partitions = (end - begin) / partitionSize;
        int perWord = look.classbook.dimensions;
        int vectorCount = format == 2 ? 1 : channels;
        // Each row has dimensions extra slots because the last codeword can write classes past the
        // final partition.
        int[][] classes = new int[vectorCount][partitions + perWord];
        for (int pass = 0; pass < look.passes; pass++) {
            for (int p = 0; p < partitions; ) {
                // Classes are read only on pass 0 and reused on later passes, which revisit the
                // same partitions.
                if (pass == 0) {
                    for (int j = 0; j < vectorCount; j++) {
                        int temp = look.classbook.decode(r);
                        // A failed classbook read ends decoding early, and values already added
                        // stay in the vectors.
                        if (temp < 0) return 0;
                        System.arraycopy(look.residueMap[temp], 0, classes[j], p, perWord);
                    }
                }
                for (int i = 0; i < perWord && p < partitions; i++, p++) {
                    int offset = begin + p * partitionSize;
                    for (int j = 0; j < vectorCount; j++) {
                        int book = look.partbooks[classes[j][p]][pass];
                        // A class with no book for this pass leaves that partition unchanged on
                        // this pass.
                        if (book < 0) continue;
                        Codebook c = look.books[book];
                        // Format 0 decodes interleaved into one vector, format 1 adds into one
                        // vector, and format 2 adds across all channels from one offset.
                        int result = format == 0 ? c.decodeInterleaved(r, vectors[j], offset, partitionSize)
                                : format == 1 ? c.decodeAdd(r, vectors[j], offset, partitionSize)
                                : c.decodeAdd(r, vectors, channels, offset, partitionSize);
                        if (result < 0) return 0;
                    }
                }
            }
        }
        return 0;
    }
}
