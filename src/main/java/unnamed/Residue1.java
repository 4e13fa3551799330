/*
 * Packs the channels flagged nonzero in array2 to the front of array, in place, and decodes only
 * those; with none flagged, returns 0.
 */
package unnamed;

public class Residue1 extends Residue0
{
    public int inverse(final Block block, final Object data, final float[][] array, final int[] array2, final int channels) {
        int n2 = 0;
        for (int i = 0; i < channels; ++i) {
            if (array2[i] != 0) {
                array[n2++] = array[i];
            }
        }
        if (n2 != 0) {
            return Residue0.decodeResidue01(block, data, array, n2, 1);
        }
        return 0;
    }
}
