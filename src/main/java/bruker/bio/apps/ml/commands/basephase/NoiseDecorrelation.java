package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.numerical.MLConvolve1d;
import bruker.bio.apps.ml.numerical.MLFft;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Determine noise correlation length and decorrelate noise.
 */
public class NoiseDecorrelation {
    private static final MLLogger LOGGER = MLLogger.getLogger();

    /**
     * Input is cut into chunks of this length and any remainder is ignored, e.g. 1050 points give
     * 5 chunks. Fewer than 200 points give no chunks and a NaN result.
     */
    private static final int CHUNK_LENGTH = 200;

    private final double[] realAmplitude;

    private double[] decorrelated;
    private double correlationLength;

    public NoiseDecorrelation(double[] realAmplitude) {
        this.realAmplitude = realAmplitude.clone();
    }

    /**
     * Return autocorrelation for the inserted array, with same number of elements in original array and result.
     *
     * @param signal array of real amplitudes in the spectrum
     * @return array of autocorrelation values
     */
    public static double[] autocorrelation(double[] signal) {
        int n = signal.length;

        // Zero-padding to 3n, with the signal in the middle, keeps the circular FFT product from
        // wrapping for lags 0 to n-1.
        double[] signalPadded = new double[3 * n];
        System.arraycopy(signal, 0, signalPadded, n, n);

        double[] fRe = new double[3 * n];
        double[] fIm = new double[3 * n];
        double[] convRe = new double[3 * n];
        double[] convIm = new double[3 * n];
        double[] fConvRe = new double[3 * n];
        // The squared magnitude of the transform is the power spectrum, and its inverse is the
        // autocorrelation.
        MLFft.fft(signalPadded, new double[3 * n], fRe, fIm);
        for (int i = 0; i < 3 * n; i++) {
            fConvRe[i] = fRe[i] * fRe[i] + fIm[i] * fIm[i];
        }
        MLFft.ifft(fConvRe, new double[3 * n], convRe, convIm);

        // Divides by the energy so lag 0 is 1. An all-zero signal gives NaN.
        double norm = Arrays.stream(signal).map(v -> v * v).sum();
        return IntStream.range(0, n).mapToDouble(i -> convRe[i] / norm).toArray();
    }

    public double[] getDecorrelated() {
        // Computed once and shared by both getters.
        if (decorrelated == null) {
            calculateDecorrelation();
        }
        return decorrelated.clone();
    }

    public double getCorrelationLength() {
        if (decorrelated == null) {
            calculateDecorrelation();
        }
        return correlationLength;
    }

    /**
     * Fill "decorrelated" and "correlationLength"
     */
    private void calculateDecorrelation() {
        double[] meanAutocorrelation = calculateAutocorrelation(realAmplitude);

        // Find at what point the autocorrelation falls below 0.5
        double correlationBin = 0;
        // Example: 0.7 at bin 2 and 0.3 at bin 3 give bin 2.5 and a correlation length of 5. If
        // the value never drops below 0.5, the length stays 0 and the kernel collapses to one tap
        // with no added noise.
        for (int i = 1; i < meanAutocorrelation.length; i++) {
            if (meanAutocorrelation[i] < 0.5) {
                // Interpolate correlation length
                double fraction = (0.5 - meanAutocorrelation[i-1]) / (meanAutocorrelation[i] - meanAutocorrelation[i-1]);
                correlationBin = i * fraction + (1. - fraction) * (i - 1);
                // Use first point below 0.5, could be better to do a least-squares fit...
                break;
            }
        }
        correlationLength = 2 * correlationBin;
        LOGGER.log("Estimate noise correlation length to=%f pts", correlationLength);

        Random rand = new Random();
        rand.setSeed(43);

        decorrelated = realAmplitude.clone();

        // Smooth with a Gaussian kernel scaled to the correlation length and add Gaussian white noise
        // Correlation will only be approximately equal to the estimated correlation length
        double width = 2 * correlationLength + 1e-5;
        // The kernel spans eight widths on each side, e.g. a correlation length of 5 gives width
        // 10 and 161 taps.
        double[] kernel = IntStream.rangeClosed(-(int) (8 * width), (int) (8 * width))
                .mapToDouble(x -> Math.exp(-Math.pow(x / width, 2))).toArray();
        double norm = Arrays.stream(kernel).sum();
        double[] kernelNorm = Arrays.stream(kernel).map(x -> x / norm).toArray();
        decorrelated = MLConvolve1d.convolve(decorrelated, kernelNorm, decorrelated[0],
                decorrelated[decorrelated.length - 1]);
        for (int i = 0; i < decorrelated.length; i++) {
            decorrelated[i] += rand.nextGaussian() * Math.sqrt(1 - Math.pow(norm, -0.5));
        }
    }

    public static double[] calculateAutocorrelation(double[] realAmplitude) {
        int chunks = realAmplitude.length / CHUNK_LENGTH;
        double[] meanAutoCorrelation = new double[CHUNK_LENGTH];
        for (int i = 0; i < chunks; i++) {
            double[] chunkReal = Arrays.copyOfRange(realAmplitude, i * CHUNK_LENGTH, (i + 1) * CHUNK_LENGTH);
            double mean = Arrays.stream(chunkReal).average().orElse(0.0);
            // Removing each chunk's mean keeps an offset from dominating the correlation.
            chunkReal = Arrays.stream(chunkReal).map(x -> x - mean).toArray();
            double[] autocorrelationChunk = autocorrelation(chunkReal);
            for (int j = 0; j < CHUNK_LENGTH; j++) {
                meanAutoCorrelation[j] += autocorrelationChunk[j];
            }
        }

        // Rescales the summed chunks so lag 0 is 1.
        double norm = meanAutoCorrelation[0];

        return Arrays.stream(meanAutoCorrelation).map(x -> x / norm).toArray();
    }
}
