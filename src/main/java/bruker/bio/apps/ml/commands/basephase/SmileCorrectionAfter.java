package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.numerical.MLChebyshev;
import bruker.bio.apps.ml.numerical.MLHilbert;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Puts the smile regions excluded by {@link SmileCorrectionBefore} back around the corrected
 * central part of the spectrum.
 */
public class SmileCorrectionAfter implements
    MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dComplex> {
  private static final MLLogger LOGGER = MLLogger.getLogger();
  /**
   * Smile oscillation ownership (0-0.5).
   */
  private final double smileFraction;
  /**
   * Original input spectrum.
   */
  private final MLSpectrum1dComplex originalSpectrum;
  /**
   * Scaling value.
   */
  private final double scaling;
  /**
   * The phases phc0 and phc1 for the smile part (phc0, phc1).
   */
  private final Double[] phase;

  /**
   * new instance of {@code SmileCorrectionAfter} class.
   *
   * @param originalSpectrum original input spectrum.
   * @param smileFraction smile oscillation ownership (0-0.5).
   * @param scaling scaling value.
   * @param phase  the phases phc0 and phc1 for the smile part (phc0, phc1).
   */
  public SmileCorrectionAfter(MLSpectrum1dComplex originalSpectrum,
      double smileFraction, double scaling, Double[] phase) {
    this.smileFraction = smileFraction;
    this.originalSpectrum = originalSpectrum;
    this.scaling = scaling;
    this.phase = phase;
  }

  /**
   * Smile correction for original spectrum.
   *
   * @param mlSpectrum corrected central part of the spectrum, without the smile regions.
   * @return corrected spectrum.
   */
  @Override
  public MLSpectrum1dComplex apply(MLSpectrum1dReal mlSpectrum) {
    LOGGER.log("Apply SmileCorrectionAfter smileFraction=%f", smileFraction);
    // a small part on both sides inside with no smile effects
    final double smilePhc0 = this.phase[0];
    // phase holds the left and right phases of the central part.
    final double smilePhc1 = this.phase[1] - this.phase[0];

    // relations in the described configuration
    final double phc0 = smilePhc0 - this.smileFraction * smilePhc1 / (1.0 - 2.0 * this.smileFraction);
    // Inverse of the mapping in SmileCorrectionBefore. For example, smileFraction 0.1 with central
    // phases 20 and 100 gives phc1 = 80/0.8 = 100 and phc0 = 20 - 0.1*100 = 10. This needs
    // smileFraction below 0.5.
    final double phc1 = smilePhc1 / (1.0 - 2.0 * this.smileFraction);

    // with a minus as we correct the phase.
    MLSpectrum1dComplex originalPhased = PhaseSpectrum
        .applyPhase(this.originalSpectrum, -phc0, -phc0 - phc1);
    // Brings the smile regions to the scale of the central part; realScaled divides the factor out
    // again after joining.
    MLSpectrum1dComplex originalPhasedScaled = new MLSpectrum1dComplex.Builder(originalPhased)
        .setAmplitudes(
            Arrays.stream(originalPhased.getRealAmplitudes()).map(x -> x * this.scaling).toArray(),
            Arrays.stream(originalPhased.getImagAmplitudes()).map(x -> x * this.scaling).toArray())
        .build();

    // baseline compensation for smile regions
    // on the left side, take the left side of the original spectrum, and do the same on the left
    // side of the smile free spectrum, compensating both, then join the two
    // number of smile points
    int smilePoints = (int) (this.smileFraction * this.originalSpectrum.getSize());

    // fit left and right regions
    final double offsetLeft = IntStream.range(0, 200).mapToDouble(mlSpectrum::getAmplitude).average()
        .orElse(0.0);
    // The central part needs at least 200 points. The offsets are the means of its first and last
    // 200 points, so each corrected smile region is shifted to the level where it meets the
    // centre.
    final double offsetRight = IntStream.range(mlSpectrum.getSize() - 200, mlSpectrum.getSize())
        .mapToDouble(mlSpectrum::getAmplitude).average().orElse(0.0);
    final double[] correctedLeft =
        this.smileCorrection(Arrays.copyOfRange(originalPhasedScaled.getRealAmplitudes(), 0, smilePoints), offsetLeft);
    final double[] correctedRight =
        this.smileCorrection(Arrays.copyOfRange(originalPhasedScaled.getRealAmplitudes(), originalPhasedScaled.getSize() - smilePoints, originalPhasedScaled.getSize()), offsetRight);

    // concatenate the three parts
    final double[] realConcatenated = new double[correctedLeft.length + mlSpectrum.getSize() + correctedRight.length];
    // smilePoints uses the same truncation as SmileCorrectionBefore, so the two side parts and the
    // centre rebuild the original length. For example, 32768 points at 0.05 give 1638 + 29492 +
    // 1638.
    System.arraycopy(correctedLeft, 0, realConcatenated, 0, smilePoints);
    System.arraycopy(mlSpectrum.getAmplitudes(), 0, realConcatenated, smilePoints, mlSpectrum.getSize());
    System.arraycopy(correctedRight, 0, realConcatenated, mlSpectrum.getSize() + smilePoints, smilePoints);

    // rescaling on real amplitudes only.
    final double[] realScaled = Arrays.stream(realConcatenated).map(x -> x / this.scaling).toArray();
    // a new Parameters instance, with the current phase correction being added to the existing phc0
    // and phc1 parameters
    MLParameters mlParameters = new MLParameters(originalSpectrum.getParameters().getNcproc(),
        originalSpectrum.getParameters().getIntscl(),
        originalSpectrum.getParameters().getPhc0() - phc0,
        originalSpectrum.getParameters().getPhc1() - phc1);
    // Only the real part is carried over; the imaginary part is rebuilt from it by the Hilbert
    // transform. Other fields come from the original spectrum.
    return new MLSpectrum1dComplex.Builder(this.originalSpectrum)
        .setAmplitudes(realScaled, MLHilbert.hilbert(realScaled))
        .setParameters(mlParameters)
        .build();
  }

  /**
   * Removes an order-7 Chebyshev fit over point indices 0 to n-1 and adds offset, so the region's
   * baseline sits at the level of the adjoining centre.
   */
  public double[] smileCorrection(double[] data, double offset) {
    // building the correction, for both sides of the spectrum
    // smile correction (polynomial baseline fit of order 7)
    double[] x = new double[data.length];
    for (int i = 0; i < data.length; i++) {
      x[i] = i;
    }
    MLChebyshev mlChebyshev = new MLChebyshev(7, x);
    double[] baseline = mlChebyshev.fit(data);
    // offset expected to zero in the region of interests, we know any baseline value in the
    // correction has to be there by misalignment
    // we shift so as not to change the baseline
    double[] corrected = new double[data.length];
    for (int i = 0; i < data.length; i++) {
      corrected[i] = data[i] - baseline[i] + offset;
    }

    return corrected;
  }
}
