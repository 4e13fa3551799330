/*
 * Float wrappers around java.lang.Math, computed directly on each call.
 */
package unnamed;

public class MathUtil {
    public static float cosLookup(float a) {
        return (float) Math.cos(a);
    }

    public static float invSqrtLookup(float a) {
        return (float) (1.0 / Math.sqrt(a));
    }

    /**
     * 2 to the power -e/2.
     */
    public static float invSqrt2ExpLookup(int e) {
        return (float) Math.pow(2.0, -0.5 * e);
    }

    public static float fromDbLookup(float x) {
        // 0.11512925 is ln 10 / 20, so the result is 10^(x/20); for example, 20 gives 10.
        return (float) Math.exp(0.11512925 * x);
    }
}
