/*
 * Splits a transform length n into factors, trying 4, 2, 3 and 5 and then odd divisors, and
 * precomputes cosine and sine pairs at multiples of 2π/n for every stage but the last. init
 * allocates a 3n float table and a 32-int factor array, then passes both through computeTwiddles
 * to factorAndTwiddle, which fills them in place. An n of 1 leaves both arrays untouched.
 */
package unnamed;

public class FftTwiddles {
   public float[] twiddles;
   public int[] factors;
   public int size;
   public static int[] radixes = new int[]{4, 2, 3, 5};
   public static float twoPi;
   public static float sqrt1Over2;
   public static float sqrt3Over2;
   public static float negHalf;
   public static float sqrt2;

   public FftTwiddles() {
   }

   public void init(int n) {
      this.size = n;
      // computeTwiddles writes twiddles from index n onward, so the first n floats are never
      // written here.
      this.twiddles = new float[3 * n];
      this.factors = new int[32];
      computeTwiddles(n, this.twiddles, this.factors);
   }

   // factors n into radixes 4, 2, 3, 5, then odd trials, and fills the twiddle table
   public static void factorAndTwiddle(int n, float[] twiddles, int offset, int[] factors) {
      byte radixIndex = -1;
      int trial = 0;
      int remaining = n;
      int factorCount = 0;
      byte state = 101;

      while(true) {
         while(true) {
            switch(state) {
            // Advances to the next trial divisor (4, 2, 3, 5, then 7, 9, 11 and on) and falls
            // through into the division test, since there is no break.
            case 101:
               ++radixIndex;
               if (radixIndex < 4) {
                  trial = radixes[radixIndex];
               } else {
                  trial += 2;
               }
            case 104:
               int quotient = remaining / trial;
               if (remaining - trial * quotient != 0) {
                  state = 101;
               } else {
                  ++factorCount;
                  factors[factorCount + 1] = trial;
                  remaining = quotient;
                  // Because 4 is tried first, at most one 2 is ever found, and it is moved to
                  // factors[2]. Example n = 8: 4 then 2 gives factors [8, 2, 2, 4].
                  if (trial == 2 && factorCount != 1) {
                     for(int k = 1; k < factorCount; ++k) {
                        int slot = factorCount - k + 1;
                        factors[slot + 1] = factors[slot];
                     }

                     factors[2] = 2;
                  }

                  state = 107;
               }
               break;
            case 107:
               if (remaining != 1) {
                  state = 104;
               } else {
                  factors[0] = n;
                  factors[1] = factorCount;
                  float angleStep = twoPi / (float)n;
                  int base = 0;
                  int last = factorCount - 1;
                  int stride = 1;
                  // For each factor except the last, stride is the product of the earlier factors
                  // and span = n / (stride · radix). Each j from 1 to radix − 1 gets a block of
                  // span floats, holding (span − 1) / 2 pairs at angles m · j · stride · 2π / n
                  // for m = 1, 2, and so on. Example n = 8: radix 2 gives span 4 and one pair at
                  // π/4.
                  if (last != 0) {
                     for(int f = 0; f < last; ++f) {
                        int radix = factors[f + 2];
                        int step = 0;
                        int nextStride = stride * radix;
                        int span = n / nextStride;
                        int count = radix - 1;

                        for(int j = 0; j < count; ++j) {
                           step += stride;
                           int write = base;
                           float arg = (angleStep * (float)step);
                           float multiple = 0.0F;

                           for(int i = 2; i < span; i += 2) {
                              multiple += 1.0F;
                              float angle = (multiple * arg);
                              twiddles[offset + write++] = (float)Math.cos((double)angle);
                              twiddles[offset + write++] = (float)Math.sin((double)angle);
                           }

                           base += span;
                        }

                        stride = nextStride;
                     }
                  }

                  return;
               }
            }
         }
      }
   }

   public static void computeTwiddles(int n, float[] twiddles, int[] factors) {
      if (n == 1) {
         return;
      }

      factorAndTwiddle(n, twiddles, n, factors);
   }

   static {
      twoPi = 6.2831855F;
      sqrt1Over2 = 0.70710677F;
      sqrt3Over2 = 0.8660254F;
      negHalf = -0.5F;
      sqrt2 = 1.4142135F;
   }
}
