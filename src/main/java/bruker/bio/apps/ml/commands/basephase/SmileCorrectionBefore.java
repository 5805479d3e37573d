package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;

/**
 * A class to exclude the smiled areas of the spectrum from phase correction. We modify the input
 * parameters with this class (amplitudes, ppm range, phases); the smiled areas are put back
 * with their baselines corrected after the phase correction operation.
 */
public class SmileCorrectionBefore implements
    MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {
  private static final MLLogger LOGGER = MLLogger.getLogger();
  /**
   * Smile oscillation ownership (0-0.5).
   */
  private final double smileFraction;

  /**
   * new instance of {@code SmileCorrectionBefore} class.
   *
   * @param smileFraction  smile oscillation ownership (0-0.5).
   */
  public SmileCorrectionBefore(double smileFraction) {
    this.smileFraction = smileFraction;
  }

  /**
   * Removes the smile regions from the original spectrum.
   *
   * @param mlSpectrum original spectrum.
   * @return central part of the spectrum with adjusted ppm range and phases.
   */
  @Override
  public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum) {
    LOGGER.log("Apply SmileCorrectionBefore for smileFraction=%f", smileFraction);
    // number of smile points to exclude from the spectrum
    final int smilePoints = (int) (this.smileFraction * mlSpectrum.getSize());

    // new spectral width boundaries
    final double newLeftPpm = mlSpectrum.getPpmFromIndex(smilePoints);
    // smilePoints truncates; for example, 0.05 of 32768 points gives 1638. The kept range then
    // runs from index 1638 to 31129 inclusive, and their ppm values become the new edges.
    final double newRightPpm = mlSpectrum.getPpmFromIndex(mlSpectrum.getSize() - 1.0 - smilePoints);

    // new phases
    final double smilePhc0 =
        mlSpectrum.getParameters().getPhc0() + this.smileFraction * mlSpectrum.getParameters()
            .getPhc1();
    // Restricts the phase ramp to the central part: the new left phase is the old phase at
    // fraction smileFraction, and phc1 shrinks by 1 - 2*smileFraction. For example, phc0 10, phc1
    // 100 and 0.1 give 20 and 80. SmileCorrectionAfter inverts this.
    final double smilePhc1 =
        (1.0 - 2.0 * this.smileFraction) * mlSpectrum.getParameters().getPhc1();

    // use only central part
    double[] new1r = Arrays.copyOfRange(mlSpectrum.getRealAmplitudes(), smilePoints,
        mlSpectrum.getSize() - smilePoints);
    // The end index is exclusive, so both arrays keep size - 2*smilePoints points.
    double[] new1i = Arrays.copyOfRange(mlSpectrum.getImagAmplitudes(), smilePoints,
        mlSpectrum.getSize() - smilePoints);
    return new MLSpectrum1dComplex.Builder(mlSpectrum)
        .setSpectrum(newLeftPpm, newRightPpm, mlSpectrum.getBaseFrequencyMHz(), new1r, new1i)
        .setParameters(
            new MLParameters(mlSpectrum.getParameters().getNcproc(),
                mlSpectrum.getParameters().getIntscl(),
                smilePhc0, smilePhc1))
        .build();
  }
}
