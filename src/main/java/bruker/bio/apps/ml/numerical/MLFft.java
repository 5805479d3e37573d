/*
 * Computes the discrete Fourier transform of complex data held as separate real and imaginary
 * arrays, writing it into caller-supplied output arrays of the same length. Power-of-two lengths
 * use an iterative radix-2 transform. Other lengths use the chirp z-transform, which itself runs
 * three power-of-two transforms on zero-padded arrays. The inverse reuses the forward transform by
 * conjugating before and after and dividing by n.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

public class MLFft {
    private MLFft() {
    }

    public static void fft(double[] r, double[] i, double[] fr, double[] fi) {
        MLException.assume(r.length == i.length, MLResources.msg("msg.fftNotSameLengthInput"));
        MLException.assume(fr.length == r.length && fi.length == i.length, MLResources.msg("msg.fftIncorrectOutput"));
        transformation(r, i, fr, fi);
    }

    public static void ifft(double[] fr, double[] fi, double[] r, double[] i) {
        MLException.assume(fr.length == fi.length, MLResources.msg("msg.fftNotSameLengthInput"));
        MLException.assume(fr.length == r.length && fi.length == i.length, MLResources.msg("msg.fftIncorrectOutput"));
        int n = fr.length;
        // The inverse equals conj(forward(conj X)) / n, so the imaginary input is negated here and
        // the output is negated below.
        double[] ficonj = fi.clone();
        for (int j = 0; j < n; j++)
            ficonj[j] = -fi[j];
        transformation(fr, ficonj, r, i);
        for (int j = 0; j < n; j++) {
            r[j] /= n;
            i[j] = -i[j] / n;
        }
    }

    private static void transformation(double[] inR, double[] inI, double[] outR, double[] outI) {
        int n = inR.length;
        // n counts as a power of two when it has a single set bit; e.g. 8 & 7 is 0 but 6 & 5 is 4.
        if ((n & (n - 1)) == 0)
            transformationPow2(inR, inI, outR, outI);
        else
            transformationNonPow2(inR, inI, outR, outI);
    }

    // transform radix-2
    private static void transformationPow2(double[] inR, double[] inI, double[] outR, double[] outI) {
        int n = inR.length;
        MLException.assume((n & (n - 1)) == 0, MLResources.msg("msg.fftNotPower2"));
        double[] bitR = new double[n];
        double[] bitI = new double[n];

        // bit-reverse arrays
        int shift = 1 + Integer.numberOfLeadingZeros(n);
        for (int j = 0; j < n; j++) {
            // For n = 8 the shift is 29, so the top three bits of the reversed int remain: j = 1
            // (001) reads input 4 (100), and j = 3 reads 6.
            int jShift = Integer.reverse(j) >>> shift;
            bitR[j] = inR[jShift];
            bitI[j] = inI[jShift];
        }

        // create tables for sin and cos
        double[] cos = new double[n / 2];
        double[] sin = new double[n / 2];
        for (int i = 0; i < n / 2; i++) {
            // The negative angle gives the forward kernel exp(-2πi k/n); only k < n/2 is tabulated
            // because the butterflies never use a larger index.
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }

        // iteration
        int hs = 1;
        int m = 31 - Integer.numberOfLeadingZeros(n); // significant bits = 31 - leading zero
        // There are m stages, each merging blocks of size hs into blocks of size 2*hs; the twiddle
        // index steps by n/(2*hs), e.g. 4, 2, 1 for n = 8.
        for (int i = 0; i < m; i++) {
            int a = 0;
            for (int j = 0; j < hs; j++) {
                double c = cos[a];
                double s = sin[a];
                a += 1 << m - i - 1;
                for (int k = j; k < n; k += 2 * hs) {
                    // Butterfly: t is the twiddle times the upper element; the lower element
                    // becomes a + t and the upper one a - t, in place.
                    double tR = c * bitR[k + hs] - s * bitI[k + hs];
                    double tI = s * bitR[k + hs] + c * bitI[k + hs];
                    bitR[k + hs] = bitR[k] - tR;
                    bitI[k + hs] = bitI[k] - tI;
                    bitR[k] += tR;
                    bitI[k] += tI;
                }
            }
            hs *= 2;
        }
        // All input is read into the work arrays before any output is written, so input and output
        // may be the same arrays here.
        System.arraycopy(bitR, 0, outR, 0, n);
        System.arraycopy(bitI, 0, outI, 0, n);
    }

    // chirp z-transform, for non-radix-2 `r`
    private static void transformationNonPow2(double[] inR, double[] inI, double[] outR, double[] outI) {
        int n = inR.length;
        // highestOneBit(n) exceeds n/2, so m exceeds 2n and the length-m circular convolution
        // holds the linear one of length 2n-1; e.g. n = 5 gives m = 16.
        int m = Integer.highestOneBit(n) * 4; // radix-2 convolusion should be larger than n*2-1

        double[] cos = new double[n];
        double[] sin = new double[n];
        for (int j = 0; j < n; j++) {
            // exp(-iπ j²/n) repeats when j² grows by 2n, so reducing j² modulo 2n first keeps the
            // angle small; the long cast stops j*j overflowing int.
            double arg = -Math.PI * ((long) j * j % (2 * n)) / n; // if integer calue is a few digit larger than long, this may fail.
            cos[j] = Math.cos(arg);
            sin[j] = Math.sin(arg);
        }

        double[] aR = new double[m];
        double[] aI = new double[m];
        double[] bR = new double[m];
        double[] bI = new double[m];

        for (int j = 0; j < n; j++) {
            // a_j is the input times the chirp exp(-iπ j²/n).
            aR[j] = inR[j] * cos[j] - inI[j] * sin[j];
            aI[j] = inR[j] * sin[j] + inI[j] * cos[j];

        }

        bR[0] = cos[0];
        bI[0] = sin[0];
        for (int j = 1; j < n; j++) {
            // The kernel is the conjugate chirp, stored at j and mirrored at m - j so the circular
            // convolution also sees negative offsets.
            bR[m - j] = bR[j] = cos[j];
            bI[m - j] = bI[j] = -sin[j];
        }

        double[] faR = new double[m];
        double[] faI = new double[m];
        double[] fbR = new double[m];
        double[] fbI = new double[m];
        double[] convR = new double[m];
        double[] convI = new double[m];

        transformationPow2(aR, aI, faR, faI);
        transformationPow2(bR, bI, fbR, fbI);

        // convolution
        for (int j = 0; j < m; j++) {
            double tempR = faR[j] * fbR[j] - faI[j] * fbI[j];
            // Conjugating the product here, transforming forward, then conjugating again and
            // dividing by m below forms the inverse transform, as in ifft.
            faI[j] = -(faI[j] * fbR[j] + faR[j] * fbI[j]);
            faR[j] = tempR;
        }

        transformationPow2(faR, faI, convR, convI);

        for (int j = 0; j < m; j++) {
            convR[j] /= m;
            convI[j] = -convI[j] / m;
        }

        for (int i = 0; i < n; i++) {
            // Each output multiplies the convolution by the chirp again: bR = cos and bI = -sin,
            // so this is conv times (cos + i sin).
            outR[i] = convR[i] * bR[i] + convI[i] * bI[i];
            outI[i] = -convR[i] * bI[i] + convI[i] * bR[i];
        }
    }
}
