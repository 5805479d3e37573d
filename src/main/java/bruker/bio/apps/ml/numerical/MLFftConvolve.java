/*
 * Convolves x with k via the FFT. Both inputs are zero-padded and centred in arrays of length
 * x.length + k.length, transformed, multiplied and transformed back. x.length samples of the real
 * part are then read out.
 */
package bruker.bio.apps.ml.numerical;

public class MLFftConvolve {
    private MLFftConvolve() {
    }

    public static double[] convolve(double[] x, double[] k) {
        int totalPadding = x.length + k.length;
        double[] xReal = new double[totalPadding];
        double[] xImag = new double[totalPadding];
        double[] xHatReal = new double[totalPadding];
        double[] xHatImag = new double[totalPadding];

        System.arraycopy(x, 0, xReal, (totalPadding - x.length) / 2, x.length);
        MLFft.fft(xReal, xImag, xHatReal, xHatImag);

        double[] kReal = new double[totalPadding];
        double[] kImag = new double[totalPadding];
        double[] kHatReal = new double[totalPadding];
        double[] kHatImag = new double[totalPadding];

        System.arraycopy(k, 0, kReal, (totalPadding - k.length) / 2, k.length);
        MLFft.fft(kReal, kImag, kHatReal, kHatImag);

        double[] convHatReal = new double[totalPadding];
        double[] convHatImag = new double[totalPadding];
        for (int i = 0; i < totalPadding; i++) {
            convHatReal[i] = xHatReal[i] * kHatReal[i] - xHatImag[i] * kHatImag[i];
            // The imaginary part is negated, so the inverse below returns the conjugate of the
            // time-reversed convolution. Its real part is the convolution read backwards, which
            // the loop below undoes by stepping down.
            convHatImag[i] = -xHatReal[i] * kHatImag[i] - xHatImag[i] * kHatReal[i];
        }

        double[] convReal = new double[totalPadding];
        double[] convImag = new double[totalPadding];

        MLFft.ifft(convHatReal, convHatImag, convReal, convImag);

        double[] convResult = new double[x.length];
        // Reading starts at round(len/2) + 1 and wraps to the end when it drops below zero; for
        // x.length 6 and k.length 3 (padding 9) it reads 4, 3, 2, 1, 0, 8.
        int index = (int) (Math.round((double) x.length / 2) + 1);
        for (int i = 0; i < convResult.length; i++) {
            if (index < 0)
                index += totalPadding;
            convResult[i] = convReal[index];
            index--;
        }

        return convResult;
    }
}
