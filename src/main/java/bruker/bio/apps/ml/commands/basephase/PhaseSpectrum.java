package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dComplex;

import java.util.stream.IntStream;

/**
 * Applies phase correction to spectrum.
 */
public class PhaseSpectrum {
  /**
   * Prevents library instantiation.
   */
  private PhaseSpectrum() {}

  /**
   * Applies phase correction to spectrum.
   *
   * @param mlSpectrum unphased spectrum.
   * @param phaseLeft initial phase (left)
   * @param phaseRight last phase (right)
   * @return The phased spectrum.
   */
  public static MLSpectrum1dComplex applyPhase(MLSpectrum1dComplex mlSpectrum,
      double phaseLeft, double phaseRight) {
    // Degrees per point, so point 0 gets phaseLeft and the last point gets phaseRight. For
    // example, 1001 points from 0 to 100 give 0.1 degree per point and 50 degrees at point 500.
    final double slope =
        (phaseRight - phaseLeft)
            / (mlSpectrum.getSize() - 1);
    final double[] cos =
        IntStream.range(0, mlSpectrum.getSize())
            .mapToDouble(i -> Math.cos(Math.PI / 180.0 * (phaseLeft + i * slope)))
            .toArray();
    final double[] sin =
        IntStream.range(0, mlSpectrum.getSize())
            .mapToDouble(i -> Math.sin(Math.PI / 180.0 * (phaseLeft + i * slope)))
            .toArray();

    double[] amplitude1r = mlSpectrum.getRealAmplitudes();
    double[] amplitude1i = mlSpectrum.getImagAmplitudes();

    // Multiplies each point by exp(i*angle), so the modulus of every point is unchanged.
    return new MLSpectrum1dComplex.Builder(mlSpectrum).setAmplitudes(
            IntStream.range(0, mlSpectrum.getSize())
                .mapToDouble(i -> amplitude1r[i] * cos[i] - amplitude1i[i] * sin[i])
                .toArray(),
            IntStream.range(0, mlSpectrum.getSize())
                .mapToDouble(i -> amplitude1r[i] * sin[i] + amplitude1i[i] * cos[i])
                .toArray())
        .build();
  }
}
