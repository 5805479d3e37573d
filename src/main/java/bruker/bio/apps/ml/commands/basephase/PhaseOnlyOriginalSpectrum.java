package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

/**
 * Corrects phase of the original spectrum.
 */
public class PhaseOnlyOriginalSpectrum implements
    MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * Smile oscillation ownership (0-0.5).
   */
  private final double smileFraction;
  /**
   * The phases phc0 and phc1 for the smile part (phc0, phc1).
   */
  private final Double[] phase;

  /**
   * new instance of {@code PhaseOnlyOriginalSpectrum} class.
   *
   * @param smileFraction  smile oscillation ownership (0-0.5).
   * @param phase  the phases phc0 and phc1 for the smile part (phc0, phc1).
   */
  public PhaseOnlyOriginalSpectrum(double smileFraction, Double[] phase) {
    this.smileFraction = smileFraction;
    this.phase = phase;
  }

  /**
   * Apply phase correction.
   *
   * @param mlSpectrum the original spectrum to be phased.
   * @return the phased spectrum.
   */
  @Override
  public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum) {
    LOGGER.log("Apply PhaseOnlyOriginalSpectrum");
    // a small part on both sides inside with no smile effects
    final double smilePhc0 = this.phase[0];
    // phase holds the left and right phases of the central part; smilePhc1 is their difference.
    final double smilePhc1 = this.phase[1] - this.phase[0];

    // relations in the described configuration
    final double phc0 = smilePhc0 - this.smileFraction * smilePhc1 / (1 - 2 * this.smileFraction);
    // Inverts the mapping in SmileCorrectionBefore back to the full spectrum. For example,
    // smileFraction 0.1 and central phases 20 and 100 give phc1 = 80/0.8 = 100 and phc0 = 20 -
    // 0.1*100 = 10. This needs smileFraction below 0.5.
    final double phc1 = smilePhc1 / (1 - 2 * this.smileFraction);

    // with a minus as we correct the phase.
    MLSpectrum1dComplex originalPhased = PhaseSpectrum
        .applyPhase(mlSpectrum, -phc0, -phc0 - phc1);
    // a new Parameters instance, with the current phase correction being added to the existing phc0
    // and phc1 parameters
    MLParameters mlParameters = new MLParameters(mlSpectrum.getParameters().getNcproc(),
        mlSpectrum.getParameters().getIntscl(),
        mlSpectrum.getParameters().getPhc0() - phc0,
        mlSpectrum.getParameters().getPhc1() - phc1);
    // The stored phc0 and phc1 are reduced by the values applied, because applyPhase was given
    // their negatives.
    return new MLSpectrum1dComplex.Builder(originalPhased)
        .setParameters(mlParameters).build();
  }
}
