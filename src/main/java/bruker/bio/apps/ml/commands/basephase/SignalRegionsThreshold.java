package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.numerical.MLConvolve1d;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Calculates a vector identifying signal areas. The model will be fit to the signal-free regions.
 */
public class SignalRegionsThreshold implements MLSpectrumAnalysis<MLSpectrum1dReal, Integer[]> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * Relative convolution of the Gaussian kernel.
   */
  private final double kernelWidth;
  /**
   * Convolution threshold.
   */
  private final double threshold;

  /**
   * new instance of SignalRegionsThreshold class.
   *
   * @param threshold convolution threshold.
   * @param kernelWidth relative convolution of the Gaussian kernel.
   */
  public SignalRegionsThreshold(double threshold, double kernelWidth) {
    this.threshold = threshold;
    this.kernelWidth = kernelWidth;
  }

  /**
   * Normalized Gaussian convolution kernel with an odd number of points.
   */
  @SuppressWarnings("java:S3029")
  public double[] convolutionKernel(MLSpectrum1dReal mlSpectrum) {
    // kernel depending on the ppm range to have consistent kernels across strides - it will
    // immediately be normalized to have the same amplitude everywhere.
    int kernelPoints =
        (int) (this.kernelWidth / (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm())
            * mlSpectrum.getSize());
    // Forces an odd count so the kernel has a centre sample: 818 becomes 819 and 0 becomes 1. The
    // count is kernelWidth as a fraction of the ppm range times the size; for example, 0.5 of 10
    // ppm over 16384 points gives 819.
    kernelPoints += (kernelPoints + 1) % 2;
    final int finalKernelPoints = kernelPoints;
    // Samples exp(-x*x) on x from -2 to 2; a single point is the whole kernel.
    final double[] kernel =
        IntStream.range(0, kernelPoints)
            .mapToDouble(
                i ->
                    -2.0 + 4.0 * i / Math.max(finalKernelPoints - 1.0, 1.0))
            .map(x -> Math.exp(-x * x)).toArray();
    double norm = Arrays.stream(kernel).sum();

    // The kernel sums to 1, so convolution keeps the level of a flat signal and the threshold
    // stays in the units of the input.
    return Arrays.stream(kernel).map(x -> x / norm).toArray();
  }

  /**
   * Standard deviation (stdev).
   *
   * @return the standard deviation of the signal.
   */
  @SuppressWarnings("java:S3029")
  private double std(double[] signal){
    // Population standard deviation; an empty signal gives 0.
    double mean = Arrays.stream(signal).average().orElse(0.0);
    return Math.sqrt(Arrays.stream(signal).map(x -> Math.pow(x - mean, 2.0)).average().orElse(0.0));
  }

  /**
   * Calculates signal region mask from threshold.
   *
   * @param mlSpectrum spectrum for analysis.
   * @return binary mask for calculating baseline: 1 where the convolved absolute spectrum exceeds
   * the threshold, 0 elsewhere; the first and last points are always 0.
   */
  @Override
  public Integer[] analyse(MLSpectrum1dReal mlSpectrum) {
    LOGGER
        .log("Analyse SignalRegionsThreshold threshold=%f kernelWidth=%f", this.threshold,
            this.kernelWidth);

    double[] kernelNorm = convolutionKernel(mlSpectrum);
    // two rounds where noise is prevented from being flagged as signal and all signal is in place.
    double[] spectrumDecorrelated = new NoiseDecorrelation(mlSpectrum.getAmplitudes()).getDecorrelated();
    Integer[] signalMask = null;
    // Round 0 thresholds the decorrelated data as is. Round 1 rescales it by 1/noise measured on
    // the points left unflagged, so the threshold acts in noise units.
    double correctionFactor = 1.0;
    for (int round = 0; round < 2; round++) {
      final double finalCorrectionFactor = correctionFactor;
      double[] scaledSpectrum = Arrays.stream(spectrumDecorrelated)
          .map(x -> x * finalCorrectionFactor).toArray();
      // The mask is indexed by spectrum position, so the convolution result must have the
      // spectrum's length.
      double[] dataConvolved = MLConvolve1d
          .convolve(Arrays.stream(scaledSpectrum).map(Math::abs).toArray(), kernelNorm);
      // threshold
      signalMask = Arrays.stream(dataConvolved)
          .mapToInt(x -> x > this.threshold ? 1 : 0).boxed().toArray(Integer[]::new);

      // recalculate noise level
      final Integer[] finalSignalMask = signalMask;
      double noise = this.std(IntStream.range(0, scaledSpectrum.length)
              .filter(i -> finalSignalMask[i] == 0)
              .mapToDouble(i -> scaledSpectrum[i])
              .toArray());
      // If every point is flagged, std returns 0 and the factor becomes 1e9.
      correctionFactor = 1.0 / (noise + 1e-9);
      LOGGER.log("   Noise rescaling round=%d"
          + " noise scaling factor=%f", round, noise);
    }
    // The first and last points are always marked signal-free.
    Objects.requireNonNull(signalMask)[0]=0;
    signalMask[signalMask.length-1] = 0;

    return signalMask;
  }
}
