/*
 * Turns a spectrum into the network's per-point input matrix. analyse resamples the real part onto
 * a grid whose density grows with field strength up to a cap. It then adds the smallest tried
 * amount of seeded Gaussian noise that makes the longest signal-free stretch nearly uncorrelated,
 * and divides by a chunk-based noise estimate. Finally it builds features from two min/max
 * envelope scalings with different window lengths. The resampled data, the noise level and the
 * chosen noise scale are kept in fields, so the getters report them only after analyse has run.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.numerical.MLConvolve1d;
import bruker.bio.apps.ml.numerical.MLFftConvolve;
import bruker.bio.apps.ml.numerical.MLResample;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.Random;
import java.util.stream.IntStream;

public class PreProcessing implements MLSpectrumAnalysis<MLSpectrum1dComplex, double [][]> {

    private static final MLLogger LOGGER = MLLogger.getLogger();

    // Resampling
    public static final double PTS_PER_PPM = 2048;
    /**
     * Fields above 400 MHz are treated as 400 MHz, so grid density stops growing there.
     */
    private static final double MAX_B0 = 400.0;
    public static final double REFERENCE_B0 = 400.0;

    // Noise estimation
    private static final double NOISE_PERCENTILE = 0.01;
    /**
     * Noise is measured as the standard deviation within 50-point chunks.
     */
    private static final int CHUNK_LENGTH = 50;
    /**
     * Points whose magnitude is below 5 times the raw noise estimate count as signal-free.
     */
    private static final double NOISE_CUTOFF = 5.0;
    public static final double AUTO_CORRELATION_THRESHOLD = 0.3;
    /**
     * The noise scale is tried at 300 evenly spaced values from 0 to 30 times the raw noise
     * estimate, a step of about 0.1.
     */
    private static final double MAX_NOISE_SCALE_VALUE = 30.0;
    private static final int DE_CORRELATION_STEPS = 300;  // Noise scale steps

    // Dynamical scaling
    private static final int FREQ_STEP_SIZE = 128;
    /**
     * Shifts on each side; with FREQ_STEP_SIZE 128, the features sample the broad scaling at
     * offsets from -512 to +512 points.
     */
    public static final int FREQ_STEPS = 4;
    /**
     * Window lengths, in resampled points, for the local and the non-local min/max envelopes.
     */
    private static final int DYN_WINDOW_LENGTH_1 = 256;
    private static final int DYN_WINDOW_LENGTH_2 = 2048;
    /**
     * Minimum envelope span. It is in noise units, because amplitudes are divided by the noise
     * estimate before scaling.
     */
    private static final double DYN_MIN_DIFF = 100.0;

    /**
     * Caller-supplied factor on grid density, multiplied with PTS_PER_PPM and the field factor.
     */
    private final double resampleScaling;

    // Cached results
    private double [] realResampled;
    private double noise;
    /**
     * Keeps its previous value, initially 0, when no tried noise scale meets the autocorrelation
     * threshold.
     */
    private double deCorrelationNoiseScaleValue;

    public PreProcessing(double resampleScaling) {
        this.resampleScaling = resampleScaling;
    }


    @Override
    public double [][] analyse(final MLSpectrum1dComplex mlSpectrum) {

        LOGGER.log("Start preprocessing");

        // Resampling
        realResampled = resample(mlSpectrum);
        LOGGER.log("    Resampled points: %d", realResampled.length);
        LOGGER.log("    Resample scaling factor: %f", resampleScaling);

        // Noise estimation and de-correlation
        realResampled = deCorrelate(realResampled);
        // Noise is re-estimated after de-correlation because the added noise raises it; dividing
        // by it then expresses the spectrum in noise units.
        noise = noiseEstimate(realResampled);
        realResampled = Arrays.stream(realResampled).map(d -> d / noise).toArray();
        LOGGER.log("    Estimated noise level: %f", noise);

        // Multi-band dynamical scaling
        final double [][] amplitudes = amplitudePreprocessing(realResampled);
        LOGGER.log("Finish preprocessing");
        return amplitudes;
    }


    private double[][] amplitudePreprocessing(final double [] realAmplitudes) {
        // Ten columns: one local-scaling value, followed by nine non-local values taken at shifted
        // positions.
        final double [][] amplitudesPreproc = new double[realAmplitudes.length][2 * FREQ_STEPS + 2];
        // Local scaling
        final double[] dynamicalLength1 = dynamicalScaling(realAmplitudes, DYN_WINDOW_LENGTH_1);
        // Non-local scaling
        final double[] dynamicalLength2 = dynamicalScaling(realAmplitudes, DYN_WINDOW_LENGTH_2);
        // Build input array
        for (int i = 0; i < realAmplitudes.length; i++) {
            amplitudesPreproc[i][0] = dynamicalLength1[i];
            for (int j = 0; j < 2 * FREQ_STEPS + 1; j++) {
                // j runs from 0 to 8, giving shifts from -512 to +512 in steps of 128. Indices
                // past either end are clamped, e.g. i 100 with shift -512 reads index 0.
                int shift = (j - FREQ_STEPS) * FREQ_STEP_SIZE;
                int index = Math.min(Math.max(0, i + shift), realAmplitudes.length - 1);
                amplitudesPreproc[i][j + 1] = dynamicalLength2[index];
            }
        }
        return amplitudesPreproc;
    }


    private double [] resample(final MLSpectrum1dComplex mlSpectrum) {

        // Re-sample (resolution, high-field)
        final double b0Scaling = Math.min(mlSpectrum.getBaseFrequencyMHz(), MAX_B0) / REFERENCE_B0;
        // For example, 12 ppm at 600 MHz with scaling 1 gives min(600,400)/400 = 1 and so 12*2048
        // = 24576 points; at 200 MHz it gives 12288. The product is truncated to an int.
        final int inferencePoints = (int) ((mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) * PTS_PER_PPM *
                this.resampleScaling * b0Scaling);
        return MLResample.resample(mlSpectrum.getRealAmplitudes(), inferencePoints);
    }


    private double[] deCorrelate(final double [] realAmplitudes) {

        // This estimate is taken on the raw resampled data and is used both to find quiet regions
        // and to size the added noise.
        final double noiseWithAC = noiseEstimate(realAmplitudes);

        // Find non-spectral regions as candidates
        final int[] noiseRegion = Arrays.stream(realAmplitudes)
                .mapToInt(d -> Math.abs(d) < NOISE_CUTOFF * noiseWithAC ? 1 : 0)
                .toArray();
        // Zeroing both ends ensures every quiet run has a start edge and an end edge, so the two
        // arrays pair up.
        noiseRegion[0] = 0;
        noiseRegion[noiseRegion.length - 1] = 0;
        // A start is the first quiet index of a run, and an end is the first non-quiet index after
        // it.
        final int[] noiseRegionStart = IntStream.range(0, noiseRegion.length - 1)
                .filter(j -> noiseRegion[j] == 0 && noiseRegion[j + 1] == 1)
                .map(j -> j + 1)
                .toArray();
        final int[] noiseRegionEnd = IntStream.range(0, noiseRegion.length - 1)
                .filter(j -> noiseRegion[j] == 1 && noiseRegion[j + 1] == 0)
                .map(j -> j + 1)
                .toArray();
        if(noiseRegionStart.length != noiseRegionEnd.length) {
            throw new MLException(MLResources.msg("msg.deconDeCorrLengthError"));
        }
        if(noiseRegionStart.length == 0) {
            throw new MLException(MLResources.msg("msg.deconDeCorrNoRegion"));
        }

        // Find longest non-spectral region
        final long[] noiseRegionLength = IntStream.range(0, noiseRegionStart.length)
                .mapToLong(j -> noiseRegionEnd[j] - noiseRegionStart[j])
                .toArray();
        // The longest quiet run wins; ties go to the earliest run.
        int indexLongest = IntStream.range(0, noiseRegionLength.length)
                .reduce((i, j) -> noiseRegionLength[i] < noiseRegionLength[j] ? j : i)
                .orElseThrow(IllegalAccessError::new);
        // Two points are trimmed from each side to stay clear of the region's edges; at least 30
        // points must remain.
        final int indexRegionStart = noiseRegionStart[indexLongest] + 2;
        final int indexRegionEnd = noiseRegionEnd[indexLongest] - 2;

        // Candidate region must be long enough
        if(indexRegionEnd - indexRegionStart < 30) {
            throw new MLException(MLResources.msg("msg.deconDeCorrRegionError"));
        }

        // Calculate de-correlation noise: find smallest noise scale with low autocorrelation
        double[] realDeCorrelated = Arrays.stream(realAmplitudes).toArray();
        for(int i = 0; i < DE_CORRELATION_STEPS; i++) {
            // scaling steps
            final double noiseScaleValue = MAX_NOISE_SCALE_VALUE * i / (DE_CORRELATION_STEPS - 1.0);
            // A new generator with the same seed at every step means each step adds the same
            // Gaussian sequence, differing only by scale, so the outcome is reproducible.
            Random rand = new Random();
            rand.setSeed(44); // seed for reproducibility
            // add noise with scaling
            realDeCorrelated = Arrays.stream(realAmplitudes)
                    .map(d -> d + noiseScaleValue * noiseWithAC * rand.nextGaussian())
                    .toArray();
            // extract candidate region
            double[] noiseRegionAmp = Arrays.copyOfRange(
                    realDeCorrelated, indexRegionStart, indexRegionEnd);
            // de-mean
            double mean = Arrays.stream(noiseRegionAmp).average().orElse(0.0);
            noiseRegionAmp = Arrays.stream(noiseRegionAmp).map(d -> d - mean).toArray();
            // autocorrelation
            final double[] autocorr = autoCorrelation(noiseRegionAmp);
            // After sorting, the last entry is the largest, which is 1 after normalisation.
            // Dropping it makes the test use the next largest value.
            Arrays.sort(autocorr);
            // check threshold
            final double maximumAutoCorrelation =
                    Arrays.stream(Arrays.copyOfRange(autocorr, 0, autocorr.length - 1))
                    .max()
                    .orElseThrow(IllegalAccessError::new);
            // Steps run upward, so the first scale that brings autocorrelation below 0.3 is the
            // smallest one tried.
            if(maximumAutoCorrelation < AUTO_CORRELATION_THRESHOLD) {
                // store scaling value and break loop
                LOGGER.log("    De-correlation noise scaling factor: %f", noiseScaleValue);
                this.deCorrelationNoiseScaleValue = noiseScaleValue;
                break;
            }
        }
        // If no step passes, this is the spectrum with the largest scale added, 30 times the raw
        // noise estimate.
        return realDeCorrelated;
    }


    private double noiseEstimate(final double[] realAmplitudes) {

        // Trailing points beyond a whole number of chunks are ignored, and input with fewer than
        // 50 points throws.
        final int nChunks = realAmplitudes.length / CHUNK_LENGTH;
        double[] noiseChunk = new double[nChunks];
        if(nChunks == 0) {
            throw new MLException(MLResources.msg("msg.deconSpectrumTooFewPoints"));
        }
        for(int i = 0; i < nChunks; i++) {
            double[] realChunk = Arrays.copyOfRange(realAmplitudes, i * CHUNK_LENGTH, (i + 1) * CHUNK_LENGTH);
            final double mean = Arrays.stream(realChunk).average().orElse(0.0);
            // Population standard deviation of the chunk.
            noiseChunk[i] = Math.sqrt(Arrays.stream(realChunk).map(x -> Math.pow(x - mean, 2)).average().orElse(0.0));
        }
        Arrays.sort(noiseChunk);
        // Chunks with zero deviation, such as constant stretches, are dropped before the pick.
        noiseChunk = Arrays.stream(noiseChunk).filter(x -> x > 0).toArray();
        // The index is the 1st percentile of the full chunk count, so 491 chunks give index 4, the
        // fifth smallest nonzero deviation, which favours the quietest chunks.
        return noiseChunk[(int) (NOISE_PERCENTILE * nChunks)];
    }


    // Compute normalized autocorrelation
    public double [ ] autoCorrelation(final double [] x) {
        // Convolving x with its reversed copy gives the correlation of x with itself at every lag.
        final double [] xReverse = IntStream.range(0, x.length)
                .mapToDouble(j -> x[x.length - 1 - j])
                .toArray();
        double [ ] autoCorr;
        // Direct convolution is used below 100 points, and FFT-based convolution otherwise.
        if(x.length < 100) {
            autoCorr = MLConvolve1d.convolve(x, xReverse);
        } else {
            autoCorr = MLFftConvolve.convolve(x, xReverse);
        }
        final double maxAutoCorr = Arrays.stream(autoCorr).max().orElseThrow(IllegalAccessError::new);
        // Dividing by the maximum puts the largest value at exactly 1.
        return Arrays.stream(autoCorr).map(d -> d / maxAutoCorr).toArray();
    }


    /**
     * Scales each point against smoothed local minimum and maximum envelopes, so the result
     * depends on position relative to nearby extremes rather than on absolute level.
     */
    private double [] dynamicalScaling(final double [] amplitudes, int lengthScale) {

        final int n = amplitudes.length;
        double[] minRange = new double[n];
        double[] maxRange = new double[n];
        for (int i = 0; i < n; i++) {
            minRange[i] = Double.MAX_VALUE;
            maxRange[i] = - Double.MAX_VALUE;
            // The window runs from i-L/2 to i+L/2-1, clipped to the data; e.g. 256 covers 128
            // points before i and 127 after.
            for (int j = -lengthScale / 2; j < lengthScale / 2; j++) {
                if(i + j >= 0 && i + j < n) {
                    minRange[i] = Math.min(minRange[i], amplitudes[i + j]);
                    maxRange[i] = Math.max(maxRange[i], amplitudes[i + j]);
                }
            }
        }
        for(int i = 0; i < n; i++) {
            // The spread is widened to at least 100, so flat, noise-only stretches are not
            // stretched to the full range.
            maxRange[i] = minRange[i] + Math.max(maxRange[i] - minRange[i], DYN_MIN_DIFF);
        }

        // The kernel is 2L samples of exp(-5x²) on x from -1 to 1, normalised to sum 1 so that
        // smoothing keeps the envelope level.
        double [] kernel = IntStream.range(0, 2 * lengthScale)
                .mapToDouble(i -> -1.0 + 2.0 * i / (2 * lengthScale - 1))
                .map(x -> Math.exp(-5 * x * x))
                .toArray();
        final double kernelSum = Arrays.stream(kernel).sum();
        kernel = Arrays.stream(kernel).map(x -> x / kernelSum).toArray();
        // Both envelopes are smoothed with the same kernel, so they shift together.
        minRange = MLFftConvolve.convolve(minRange, kernel);
        maxRange = MLFftConvolve.convolve(maxRange, kernel);
        double[] scaledAmplitudes = new double[n];
        for (int i = 0; i < n; i++) {
            scaledAmplitudes[i] = (amplitudes[i] - minRange[i]) / (maxRange[i] - minRange[i]);
        }
        return scaledAmplitudes;
    }

    // Cached getters

    public double[] getRealResampled() {
        // Returns a copy, so callers cannot alter the cached array; the field is only set once
        // analyse has run.
        return Arrays.copyOf(this.realResampled, this.realResampled.length);
    }

    public double getNoise() {
        return this.noise;
    }

    public double getDeCorrelationNoiseScaleValue() {
        return this.deCorrelationNoiseScaleValue;
    }
}
