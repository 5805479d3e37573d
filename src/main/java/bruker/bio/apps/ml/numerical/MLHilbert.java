/*
 * Returns the Hilbert transform of a real signal as the imaginary part of its analytic signal. It
 * takes the spectrum via FFT, zeroes negative frequencies, doubles positive ones, then applies the
 * inverse FFT.
 */
package bruker.bio.apps.ml.numerical;

public class MLHilbert {
    private MLHilbert() {
    }

    // with real part 0
    public static double[] hilbert(double[] inReal) {
        int n = inReal.length;
        double[] fr = new double[n];
        double[] fi = new double[n];
        MLFft.fft(inReal, new double[n], fr, fi);

        int[] h = new int[n];
        h[0] = 1;
        // For n = 4 the weights are 1, 2, 1, 0; for n = 5 they are 1, 2, 2, 0, 0.
        if (n % 2 == 0) {
            h[n / 2] = 1;
            for (int i = 1; i < n / 2; i++) h[i] = 2;
        } else {
            for (int i = 1; i < (n + 1) / 2; i++) h[i] = 2;
        }

        for (int i = 0; i < n; i++) {
            fr[i] = h[i] * fr[i];
            fi[i] = h[i] * fi[i];
        }

        double[] outR = new double[n];
        double[] outI = new double[n];
        MLFft.ifft(fr, fi, outR, outI);
        return outI;
    }
}
