package unnamed;

/**
 * Inverse MDCT of size n in O(n log n): y[k] = sum of X[j] cos(2 pi / n (k + 1/2 + n/4)(j + 1/2))
 * through a DCT-IV of size n/2, done as an n/4-point complex FFT between two twiddle passes.
 */
public class InverseMdct {
    private int n;
    private float[] preCos, preSin, postCos, postSin, fftCos, fftSin;
    private int[] reversed;
    private float[] re, im, u;

    public InverseMdct(int n) {
        this.n = n;
        int m = n / 2;
        int q = n / 4;
        preCos = new float[q];
        preSin = new float[q];
        postCos = new float[q];
        postSin = new float[q];
        for (int i = 0; i < q; i++) {
            preCos[i] = (float) Math.cos(Math.PI * i / m);
            preSin[i] = (float) -Math.sin(Math.PI * i / m);
            postCos[i] = (float) Math.cos(Math.PI * (i + 0.25) / m);
            postSin[i] = (float) -Math.sin(Math.PI * (i + 0.25) / m);
        }
        fftCos = new float[q / 2];
        fftSin = new float[q / 2];
        for (int i = 0; i < q / 2; i++) {
            fftCos[i] = (float) Math.cos(2 * Math.PI * i / q);
            fftSin[i] = (float) -Math.sin(2 * Math.PI * i / q);
        }
        int bits = CodebookSetup.bitLength(q) - 1;
        reversed = new int[q];
        for (int i = 0; i < q; i++) {
            reversed[i] = Integer.reverse(i) >>> (32 - bits);
        }
        re = new float[q];
        im = new float[q];
        u = new float[m];
    }

    /**
     * Transforms the n/2 coefficients at the start of data into n samples in data.
     */
    public void inverse(float[] data) {
        int m = n / 2;
        int q = n / 4;
        for (int i = 0; i < q; i++) {
            float a = data[2 * i];
            float b = data[m - 1 - 2 * i];
            int k = reversed[i];
            re[k] = a * preCos[i] - b * preSin[i];
            im[k] = a * preSin[i] + b * preCos[i];
        }
        for (int size = 2; size <= q; size <<= 1) {
            int half = size >> 1;
            int step = q / size;
            for (int start = 0; start < q; start += size) {
                for (int j = 0; j < half; j++) {
                    float wr = fftCos[j * step];
                    float wi = fftSin[j * step];
                    int p = start + j;
                    int o = p + half;
                    float tr = re[o] * wr - im[o] * wi;
                    float ti = re[o] * wi + im[o] * wr;
                    re[o] = re[p] - tr;
                    im[o] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                }
            }
        }
        for (int i = 0; i < q; i++) {
            u[2 * i] = re[i] * postCos[i] - im[i] * postSin[i];
            u[m - 1 - 2 * i] = -(re[i] * postSin[i] + im[i] * postCos[i]);
        }
        // The DCT-IV output extended by its symmetries gives the n samples.
        for (int i = 0; i < q; i++) {
            data[i] = u[i + q];
            data[n - 1 - i] = -u[q - 1 - i];
        }
        for (int i = q; i < 3 * q; i++) {
            data[i] = -u[3 * q - 1 - i];
        }
    }
}
