/*
 * Takes the real part of a complex spectrum, fits a baseline to it and returns the real spectrum
 * with that baseline subtracted. apply resamples the real amplitudes to a coarser inference grid,
 * adds noise and smoothing, decorrelates noise with NoiseDecorrelation and compresses large
 * amplitudes. It then removes the straight line joining the end points, asks the BaselineModel for
 * a baseline, smooths it with MLSavGolay and adds the line back. The result is mapped back to full
 * size, Gaussian-smoothed and subtracted. The full-size baseline stays in a field for getBaseline,
 * so apply must run first.
 */
package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.numerical.MLConvolve1d;
import bruker.bio.apps.ml.numerical.MLResample;
import bruker.bio.apps.ml.numerical.MLSavGolay;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Fit baseline model and subtract it from the spectrum.
 */
public class BaselineSubtraction implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dReal> {
    private static final MLLogger LOGGER = MLLogger.getLogger();

    /**
     * Values below 0.5*ALPHA pass unchanged. Larger ones follow 0.5*ALPHA + ALPHA*(1 - exp(-(x -
     * 0.5*ALPHA)/ALPHA)), which meets the identity with slope 1 at the threshold and rises toward,
     * but never reaches, 1.5*ALPHA.
     */
    private static final double ALPHA = 14_000.0;

    private final BaselineModel baselineModel;
    private final double pointsPerPpm;
    private final double smoothingParameterPpm;

    /**
     * Full-resolution baseline from the latest apply call, read by getBaseline.
     */
    private double[] baseline;

    public BaselineSubtraction(BaselineModel baselineModel, double pointsPerPpm, double smoothingParameterPpm) {
        this.baselineModel = baselineModel;
        this.pointsPerPpm = pointsPerPpm;
        this.smoothingParameterPpm = smoothingParameterPpm;
    }

    /**
     * When downsampling, adds Gaussian noise with standard deviation sqrt(1 -
     * nResampled/nOriginal), e.g. 1024 of 4096 points gives sqrt(0.75) ≈ 0.87. Otherwise it first
     * convolves with a 351-tap Gaussian kernel. The fixed seed makes the added noise the same on
     * every run.
     */
    private double[] resamplingFilter(double[] originalResampled, int nOriginal, int nResampled) {
        Random rand = new Random();
        rand.setSeed(42);

        double[] filtered = originalResampled.clone();

        if (nResampled < nOriginal) {
            for (int i = 0; i < nResampled; i++) {
                filtered[i] += rand.nextGaussian() * Math.sqrt(1 - (double) nResampled / nOriginal);
            }
        } else {
            // The width grows with the upsampling ratio, e.g. ratio 2 gives about 6. At ratio 1 it
            // is about 1e-5, so the kernel is nearly a single 1 and the added noise is nearly
            // zero.
            double width = 6 * ((double) nResampled / nOriginal - 1) + 1e-5;
            double[] kernel = IntStream.rangeClosed(-175, 175)
                    .mapToDouble(x -> Math.exp(-Math.pow(x / width, 2))).toArray();
            double norm = Arrays.stream(kernel).sum();
            double[] kernelNorm = Arrays.stream(kernel).map(x -> x / norm).toArray();
            filtered = MLConvolve1d.convolve(filtered, kernelNorm, filtered[0], filtered[nResampled - 1]);
            for (int i = 0; i < nResampled; i++) {
                filtered[i] += rand.nextGaussian() * Math.sqrt(1 - Math.pow(norm, -0.5));
            }
        }

        return filtered;
    }

    /**
     * Smooth baseline up to parameter "smoothingParameterPpm".
     *
     * @param baseline baseline table
     * @param mlSpectrum spectrum
     * @return smoothed baseline
     */
    private double[] smoothBaseline(double[] baseline, MLSpectrum1dComplex mlSpectrum) {
        // Converts the ppm smoothing width to points, e.g. 0.1 ppm on a 10 ppm, 32768-point
        // spectrum gives about 327.7 points.
        double smoothingWidthPts = smoothingParameterPpm / (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) *
                mlSpectrum.getSize();
        int kernelPoints = (int) (3 * smoothingWidthPts);
        // An even count is raised by one, e.g. 982 becomes 983. A zero smoothing width gives
        // kernelPoints 1, and because of the 1e-10 guard the kernel is effectively [0, 1, 0], so
        // the baseline passes unchanged.
        kernelPoints += (kernelPoints + 1) % 2;
        double[] kernel = IntStream.rangeClosed(-kernelPoints, kernelPoints)
                .mapToDouble(x -> Math.exp(-Math.pow(x / (smoothingWidthPts + 1e-10), 2))).toArray();
        double norm = Arrays.stream(kernel).sum();
        double[] kernelNorm = Arrays.stream(kernel).map(x -> x / norm).toArray();
        return MLConvolve1d.convolve(baseline, kernelNorm, baseline[0], baseline[baseline.length - 1]);
    }

    /**
     * Nearest-point resampling of baseline from the resampled grid to the grid with final resolution.
     *
     * @param baseline baseline model (resampled grid)
     * @param size final spectrum size
     * @return restored baseline
     */
    private double[] nearestPointResample(double[] baseline, int size) {
        double[] resampled = new double[size];
        for (int i = 0; i < size; i++) {
            // Index i maps to round(i*(L-1)/size). For example, with L=512 and size=2048, i=4 maps
            // to 1 and i=2047 maps to 511.
            resampled[i] = baseline[(int) Math.round(i * (baseline.length - 1.) / size)];
        }
        return resampled;
    }

    /**
     * Resampling that fixes boundaries to zero, followed by restoring the linear boundary trend at the end.
     *
     * @param signal original signal
     * @param size target size
     * @return resampled signal
     */
    private double[] zeroResample(double[] signal, int size) {
        // Subtracts the straight line through the first and last values, in place on the passed
        // array, so both ends are zero before resampling. The same line is rebuilt on the new grid
        // afterwards, e.g. first=10 and last=20 give 10, 15, 20 on three points.
        double firstValue = signal[0];
        double lastValue = signal[signal.length - 1];
        for (int i = 0; i < signal.length; i++) {
            signal[i] -= firstValue * (1 - i / (signal.length - 1.)) + lastValue * i / (signal.length - 1.);
        }

        double[] resampled = MLResample.resample(signal, size);

        for (int i = 0; i < size; i++) {
            resampled[i] += firstValue * (1 - i / (size - 1.)) + lastValue * i / (size - 1.);
        }

        return resampled;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dComplex mlSpectrum) {
        LOGGER.log("Apply BaselineSubtraction smoothingParameterPpm=%f", smoothingParameterPpm);

        // Sizes the grid from the ppm range, rounds it down to a multiple of 16 and sets a floor
        // of 512. For example, 64 pts/ppm × 12 ppm gives 768, while 330 becomes 320 and is then
        // raised to 512.
        int inferencePoints = (int) (pointsPerPpm * (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()));
        inferencePoints = Math.max(16 * (inferencePoints / 16), 512);

        double[] resampledReal = zeroResample(mlSpectrum.getRealAmplitudes(), inferencePoints);

        // Decorrelate noise, then compress amplitudes above 0.5 * ALPHA
        resampledReal = resamplingFilter(resampledReal, mlSpectrum.getSize(), inferencePoints);
        resampledReal = new NoiseDecorrelation(resampledReal).getDecorrelated();
        resampledReal =
                Arrays.stream(resampledReal).map(x -> x < 0.5 * ALPHA ? x : ALPHA * (1 - Math.exp(-(x - 0.5 * ALPHA) / ALPHA))
                        + 0.5 * ALPHA).toArray();

        // The filtering and compression moved the end values, so the straight line joining them is
        // removed again. The model therefore sees a signal with zero ends, and the same line is
        // added back after smoothing.
        double firstValue = resampledReal[0];
        double lastValue = resampledReal[inferencePoints - 1];
        for (int i = 0; i < inferencePoints; i++) {
            resampledReal[i] -= firstValue * (1 - i / (inferencePoints - 1.)) + lastValue * i / (inferencePoints - 1.);
        }

        baseline = baselineModel.provideBaseline(resampledReal);

        baseline = new MLSavGolay(81, 3, 0).fit(baseline);

        // This loop requires provideBaseline to return at least inferencePoints values. It has to
        // run before nearestPointResample, while the baseline is still on the inference grid.
        for (int i = 0; i < inferencePoints; i++) {
            baseline[i] += firstValue * (1 - i / (inferencePoints - 1.)) + lastValue * i / (inferencePoints - 1.);
        }

        baseline = nearestPointResample(baseline, mlSpectrum.getSize());

        baseline = smoothBaseline(baseline, mlSpectrum);

        final double[] realSpectrum = mlSpectrum.getRealAmplitudes();
        // baseline now has mlSpectrum.getSize() points, matching the real spectrum point for
        // point.
        double[] realSubtracted = IntStream.range(0, mlSpectrum.getSize()).mapToDouble(i -> realSpectrum[i] - baseline[i])
                .toArray();

        // Only the real part is kept. The ppm range, frequency, intRng and parameters are copied
        // from the input.
        return new MLSpectrum1dReal.Builder()
                .setSpectrum(mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm(), mlSpectrum.getBaseFrequencyMHz(), realSubtracted)
                .setIntRng(mlSpectrum.getIntRng())
                .setParameters(mlSpectrum.getParameters())
                .build();
    }

    /**
     * Returns a copy of the baseline from the last apply call.
     */
    public double[] getBaseline() {
        return baseline.clone();
    }
}
