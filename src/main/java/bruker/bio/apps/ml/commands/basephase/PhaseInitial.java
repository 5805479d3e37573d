package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.numerical.MLGridOptimize;
import bruker.bio.apps.ml.numerical.MLNelderMead;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Rough estimation of the initial phase of a 1D spectrum.
 */
@SuppressWarnings("java:S3029")
public class PhaseInitial implements MLSpectrumAnalysis<MLSpectrum1dComplex, Double[]> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * Phase-only optimisation.
   */
  private final boolean phc0Only;
  /**
   * Original spectrum's real amplitudes.
   */
  private double[] amplitudeRealOriginal;
  /**
   * Original spectrum's imaginary amplitudes.
   */
  private double[] amplitudeImagOriginal;
  private int amplitudePoints;

  /**
   * new instance of {@code PhaseInitial} class.
   *
   * @param phc0Only phase-only optimisation.
   */
  public PhaseInitial(boolean phc0Only) {
    this.phc0Only = phc0Only;
  }

  /**
   * Calculates phase for a 1D complex spectrum.
   *
   * @param mlSpectrum spectrum for analysis.
   * @return the normalized phase correction (left, right); both are equal if phc0Only=true.
   */
  @Override
  public Double[] analyse(final MLSpectrum1dComplex mlSpectrum) {
    LOGGER.log("Analyse PhaseInitial");

    this.amplitudeRealOriginal = mlSpectrum.getRealAmplitudes();
    this.amplitudeImagOriginal = mlSpectrum.getImagAmplitudes();
    this.amplitudePoints = mlSpectrum.getSize();
    // optimization to correct two phases phLeft and phRight to find the global minimum of lossFunction
    double[] phaseCorrection; // phc0=phaseCorrection[0], phc1=phaseCorrection[1]-phaseCorrection[0]
    // In this mode the loss reads only phaseRelation[0] and applies no ramp, so a one-dimensional
    // search is enough and both returned phases are equal. Nelder-Mead starts from the grid
    // optimum plus one vertex 1 degree away per dimension: 2 vertices in 1-D, 3 in 2-D.
    if (this.phc0Only) {
      // Brute force optimization (grid search) to find the global minimum
      // of lossFunction for the main phase phLeft.
      final double[] phaseGrid = MLGridOptimize
          .gridOptimize(this::lossFunction, new double[][] {{-360, 720}}, 10);
      // Nelder-Mead optimization for phLeft.
      MLNelderMead mlNelderMead = new MLNelderMead(this::lossFunction,
            new double[][] {
                {phaseGrid[0]}, {phaseGrid[0] + 1.0}},
          0.0001, 1.0E10, 1000);

      // phaseCorrection[0]=phaseCorrection[1]
      phaseCorrection = new double[] {mlNelderMead.getPosMin()[0], mlNelderMead.getPosMin()[0]};
    } else {
      // 2D grid search over both phases
      // first input parameter is valued in the first member and so on
      final double[] phaseGrid = MLGridOptimize
          .gridOptimize(this::lossFunction, new double[][] {{-360, 720}, {-360, 720}},
              10);
      // minimization with Nelder-Mead
      MLNelderMead mlNelderMead = new MLNelderMead(this::lossFunction,
          new double[][] {
              {phaseGrid[0], phaseGrid[1]}, {phaseGrid[0] + 1.0, phaseGrid[1]},
              {phaseGrid[0], phaseGrid[1] + 1.0}},
          0.0001, 1.0E10, 1000);
      phaseCorrection = mlNelderMead.getPosMin();
    }
    LOGGER.log("    phLeft=%f phRight=%f", phaseCorrection[0], phaseCorrection[1]);
    Objects.requireNonNull(phaseCorrection);

    return Arrays.stream(
        NormalizePhase.normalizePhase(phaseCorrection[0], phaseCorrection[1]))
        .toArray(Double[]::new);
  }

  /**
   * Phase loss function for optimisation purposes.
   *
   * @param phaseRelation phase parameters: (left, right).
   * @return The smaller the value, the better phase would be.
   */
  private double lossFunction(Double[] phaseRelation){
    // as left and right phases are linked, convert them into a phase ramp per point:
    // (phaseRelation[1] - phaseRelation[0]) / (amplitudePoints - 1).
    final double mIncrementRad;
    // A zero ramp rotates every point by the same angle b.
    if (phc0Only) {
      mIncrementRad = 0.0;
    } else{
      // Ramp in radians per point, so point 0 gets the left phase and the last point the right
      // one. For example, left 10, right 110 and 1001 points give 0.1 degree per point. The signs
      // make this match the real part of PhaseSpectrum.applyPhase called with the negated phases.
      mIncrementRad = -Math.toRadians(
          (phaseRelation[1] - phaseRelation[0]) / (amplitudePoints - 1));
    }
    // calculate the sine/cosine transition around the trial angle
    final double b = -Math.toRadians(phaseRelation[0]);
    // toArray keeps index order despite the parallel stream.
    final double[] phasedReal =
        IntStream.range(0, amplitudePoints).parallel()
            .mapToDouble(i -> amplitudeRealOriginal[i] * Math.cos(b + i * mIncrementRad) -
                              amplitudeImagOriginal[i] * Math.sin(b + i * mIncrementRad))
            .toArray();

    // Equals the sum of (x - min) over all points, so it is never negative. One deep negative dip
    // lifts every term, so phases that leave negative lobes score badly.
    return Arrays.stream(phasedReal).sum() - amplitudePoints * Arrays.stream(phasedReal).min().orElse(0.0);
  }
}
