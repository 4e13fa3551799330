/*
 * Parses one codebook header from a BitReader: a fixed 24-bit sync value, the vector dimension and
 * entry count, codeword lengths in one of two encodings, then an optional table of quantized
 * multiplicands. The Codebook constructor then reads codewordLengths to build its tree and calls
 * computeCurve to expand the multiplicands into one float vector per entry. decode must have
 * returned 0 before computeCurve is called, since computeCurve relies on lookupType, min, delta
 * and multiplicands being set. A failed decode returns -1 and may leave fields partly filled.
 */
package unnamed;

/**
 * Reads entry lengths and lookup values from a bit stream and unpacks
 * the resulting lookup table.
 */
public class CodebookSetup {

    public int   channels;
    public int   entries;
    public int[] codewordLengths;
    public int   lookupType;
    public int   min;
    public int   delta;
    public int   valueBits;
    public int   sequenceP;
    public int[] multiplicands;

    /**
     * Decodes header information from the specified bit reader.
     *
     * @return 0 on success, -1 on error
     */
    public int decode(BitReader r) {
        // The first 24 bits must equal this constant, or the header is rejected.
        switch (r.read(24)) {
            case 5653314:
                break;
            default:
                clear();
                return -1;
        }
        // channels becomes Codebook.dimensions, the length of each value vector.
        channels = r.read(16);
        entries = r.read(24);
        // Only a failed read is caught here; a count of 0 is let through.
        if (entries == -1) {
            clear();
            return -1;
        }
        // One bit selects per-entry lengths (0) or lengths given as ascending runs (1).
        switch (r.read(1)) {
            case 0:
                codewordLengths = new int[entries];
                // Sparse form: each entry has a used bit first, and unused entries get length 0,
                // which Codebook skips when building its tree.
                if (r.read(1) != 0) {
                    for (int i = 0; i < entries; i++) {
                        if (r.read(1) != 0) {
                            int x = r.read(5);
                            if (x == -1) {
                                clear();
                                return -1;
                            }
                            // Lengths are stored minus one, so they run from 1 to 32.
                            codewordLengths[i] = x + 1;
                        } else {
                            codewordLengths[i] = 0;
                        }
                    }
                } else {
                    for (int i = 0; i < entries; i++) {
                        int x = r.read(5);
                        if (x == -1) {
                            clear();
                            return -1;
                        }
                        codewordLengths[i] = x + 1;
                    }
                }
                break;
            case 1:
                int current_entry = 0;
                // Each run count is read in just enough bits for the entries still left. Example:
                // 8 entries starting at length 2, so the first count takes bitLength(8) = 4 bits;
                // if it is 3, entries 0 to 2 get length 2 and the next count takes bitLength(5) =
                // 3 bits.
                int current_length = r.read(5) + 1;
                codewordLengths = new int[entries];
                while (current_entry < entries) {
                    int number = r.read(bitLength(entries - current_entry));
                    // A count larger than the entries left would write past the array; a count of
                    // 0 only raises the length.
                    if (number == -1 || number > entries - current_entry) {
                        clear();
                        return -1;
                    }
                    for (int i = 0; i < number; i++) {
                        codewordLengths[current_entry] = current_length;
                        current_entry++;
                    }
                    current_length++;
                }
                break;
            default:
                return -1;
        }
        // Type 0 has no value vectors, and computeCurve then returns null.
        lookupType = r.read(4);
        switch (lookupType) {
            case 0:
                break;
            case 1:
            case 2:
                // min and delta are packed floats, unpacked later by floatUnpack.
                min = r.read(32);
                delta = r.read(32);
                valueBits = r.read(4);
                // The bit width is stored minus one, so it runs from 1 to 16.
                valueBits++;
                sequenceP = r.read(1);
                // Rejects a zero dimension, which lookup1Values would take a 1/0 root of, and an
                // entries × channels product that would overflow an int.
                if (channels <= 0 || entries < 0 || (long) entries * channels > Integer.MAX_VALUE) {
                    clear();
                    return -1;
                }
                int lookupValues = 0;
                switch (lookupType) {
                    case 1:
                        lookupValues = lookup1Values();
                        break;
                    case 2:
                        // Type 2 stores one multiplicand for every component of every entry.
                        lookupValues = entries * channels;
                        break;
                }
                // Catches an entry count of 0, which leaves nothing to read.
                if (lookupValues <= 0) {
                    clear();
                    return -1;
                }
                multiplicands = new int[lookupValues];
                for (int i = 0; i < lookupValues; i++) {
                    multiplicands[i] = r.read(valueBits);
                }
                if (multiplicands[lookupValues - 1] == -1) {
                    clear();
                    return -1;
                }
                break;
            default:
                clear();
                return -1;
        }
        return 0;
    }

    /**
     * Largest value whose channels-th power does not exceed the entry count.
     */
    private int lookup1Values() {
        // Starts from the floating-point root and steps by one until maxLookup^channels ≤ entries
        // < (maxLookup + 1)^channels. Example: 100 entries and 2 channels give 10, since 100 ≤ 100
        // and 121 > 100.
        int maxLookup = (int) Math.floor(Math.pow(entries, 1.0 / channels));
        while (true) {
            // Capped at entries + 1, which keeps the comparisons below and fits in a long.
            long a = 1;
            long b = 1;
            for (int i = 0; i < channels; i++) {
                a = Math.min(a * maxLookup, entries + 1L);
                b = Math.min(b * (maxLookup + 1), entries + 1L);
            }
            if (a <= entries && b > entries) {
                break;
            } else if (a > entries) {
                maxLookup--;
            } else {
                maxLookup++;
            }
        }
        return maxLookup;
    }

    public void clear() {
    }

    /**
     * Returns null for lookup types other than 1 and 2.
     */
    public float[] computeCurve() {
        if (lookupType != 1 && lookupType != 2) return null;
        float minimum = floatUnpack(min);
        float delta = floatUnpack(this.delta);
        // Row i holds entry i's vector, matching the values[entry * dimensions + j] indexing in
        // Codebook.
        float[] absFloorCurve = new float[entries * channels];
        switch (lookupType) {
            case 1: {
                int maxLookup = lookup1Values();
                for (int i = 0; i < entries; i++) {
                    float last = 0;
                    int divisor = 1;
                    for (int j = 0; j < channels; j++) {
                        // Type 1 reads the entry number as digits in base maxLookup, and digit j
                        // picks component j. Example: with maxLookup 10, entry 37 uses
                        // multiplicand 7, then 3.
                        int offset_index = i / divisor % maxLookup;
                        float value = Math.abs((float) multiplicands[offset_index]) * delta + minimum + last;
                        // With sequenceP set, each component adds the value of the component
                        // before it, so the vector becomes a running sum.
                        if (sequenceP != 0) {
                            last = value;
                        }
                        absFloorCurve[i * channels + j] = value;
                        divisor = divisor * maxLookup;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < entries; i++) {
                    float last = 0;
                    for (int j = 0; j < channels; j++) {
                        float value = Math.abs((float) multiplicands[i * channels + j]) * delta + minimum + last;
                        if (sequenceP != 0) {
                            last = value;
                        }
                        absFloorCurve[i * channels + j] = value;
                    }
                }
                break;
            }
        }
        return absFloorCurve;
    }

    /**
     * Counts the bits needed to hold word, 0 for 0. Examples: 5 gives 3, 8 gives 4. The unsigned
     * shift makes a negative word give 32.
     */
    static int bitLength(int word) {
        int i = 0;
        while (word != 0) {
            i++;
            word >>>= 1;
        }
        return i;
    }

    /**
     * Converts a packed float (21-bit mantissa, 10-bit exponent, sign bit) to a normal float.
     */
    public static float floatUnpack(int packedValue) {
        // The exponent field is bits 21 to 30, biased by 788. A mantissa of 1 with exponent field
        // 788 gives 1.0, and the sign bit negates the mantissa rather than acting as two's
        // complement.
        float mantissa = packedValue & 0x1FFFFF;
        float exponent = (packedValue & 0x7FE00000) >>> 21;
        if ((packedValue & 0x80000000) != 0) mantissa = -mantissa;
        return ldexp(mantissa, (int) exponent - 20 - 768);
    }

    /**
     * The product is formed in double and only then narrowed to float.
     */
    public static float ldexp(float value, int exp) {
        return (float) (value * Math.pow(2, exp));
    }
}
