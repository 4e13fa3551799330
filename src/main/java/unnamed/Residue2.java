/*
 * Returns 0 without decoding when every channel's nonZero flag is 0; otherwise it decodes all
 * channels through Residue0.decodeResidue2.
 */
package unnamed;

public class Residue2 extends Residue0 {
   public int inverse(Block block, Object data, float[][] input, int[] nonZero, int channels) {
      int i;
      for(i = 0; i < channels && nonZero[i] == 0; ++i) {
         ;
      }

      return i == channels ? 0 : Residue0.decodeResidue2(block, data, input, channels);
   }
}
