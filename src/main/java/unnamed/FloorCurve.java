/*
 * Scales a residue array in place by a gain curve built from the absFloor coefficients, computing
 * one gain per run of equal positions. The coefficients are first cosine-mapped, then each
 * position's cosine is multiplied against them in even/odd pairs, the sum is split into a mantissa
 * and binary exponent, and MathUtil lookups turn that into a linear gain.
 */
package unnamed;

public class FloorCurve {

    /**
     * Evaluates the line spectral pair curve at each position and scales the residue by it.
     * Consecutive equal positions share one computed value.
     */
    public static void applyFloorCurve(float[] residue, int[] positions, int positionsLength, int barkMapSize, float[] absFloor, int absFloorLength, float amplitude, float amplitudeOffset) {
        float theta = (float) Math.PI / barkMapSize;
        for (int i = 0; i < absFloorLength; i++) {
            // absFloor is overwritten in place, so a second call on the same array would apply
            // cosLookup twice.
            absFloor[i] = MathUtil.cosLookup(absFloor[i]);
        }
        // Rounds down to an even count, e.g. length 5 gives 4: pairs (0,1) and (2,3) run in the
        // loop and index 4 is handled in the odd branch.
        int lastIndex = absFloorLength / 2 * 2;
        int i = 0;
        while (i < positionsLength) {
            int lx = positions[i];
            float p = 0.70710677f;
            float q = 0.70710677f;
            float w = MathUtil.cosLookup(theta * lx);
            for (int j = 0; j < lastIndex; j += 2) {
                q *= absFloor[j] - w;
                p *= absFloor[j + 1] - w;
            }
            if ((absFloorLength & 1) != 0) {
                float t = q * (absFloor[absFloorLength - 1] - w);
                q = t * t;
                p *= p * (1.0f - w * w);
            } else {
                q *= q * (1.0f + w);
                p *= p * (1.0f - w);
            }
            q = p + q;
            // split q into mantissa in [0.5, 1) and binary exponent
            int iq = Float.floatToIntBits(q);
            // Clearing the sign bit leaves magnitude bits; values at or above the all-ones
            // exponent (infinity, NaN) and zero skip the split and keep exp at 0.
            int bits = 0x7fffffff & iq;
            int exp = 0;
            if (bits < 2139095040 && bits != 0) {
                // Subnormals have a zero exponent field, so q is scaled by 2^25 first and exp
                // starts at -25 to undo that.
                if (bits < 8388608) {
                    iq = Float.floatToIntBits((float) (q * 3.3554432E07));
                    bits = 0x7fffffff & iq;
                    exp = -25;
                }
                // Example: q = 3.0 has exponent field 128, so exp = 2 and the mantissa becomes
                // 0.75, since 0.75 * 2^2 = 3.
                exp += (bits >>> 23) - 126;
                q = Float.intBitsToFloat(iq & 0x807fffff | 0x3f000000);
            }
            q = MathUtil.fromDbLookup(amplitude * MathUtil.invSqrtLookup(q) * MathUtil.invSqrt2ExpLookup(exp + absFloorLength) - amplitudeOffset);
            // The do-while advances i at least once per outer pass, so the loop always ends; only
            // adjacent equal positions reuse q.
            do {
                residue[i] *= q;
                i++;
            } while (i < positionsLength && positions[i] == lx);
        }
    }
}
