package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;

/**
 * Corrects phase on MLSpectrum1dComplex by phase-correction coefficients <code>phc</code> and
 * applies noise scaling on whole spectrum.
 */
public class PhaseScaleSpectrum implements
    MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * The 10% percentile of the chunk noise values as noise value for rescaling every spectrum.
   */
  private static final double NOISE_PERCENTILE = 0.1;
  /**
   * The chunks length as a number of data points.
   */
  private static final int CHUNK_LENGTH = 200;
  /**
   *  Constant scaling parameter, calculated in {@code apply}.
   */
  private double scaling;
  /**
   * The phases {@code phc0} and {@code phc1} (phc0, phc1).
   */
  private final Double[] phase;

  /**
   * Creates new instance of {@code PhaseScaleSpectrum} class.
   *
   * @param phase  the phases {@code phc0} and {@code phc1} (phc0, phc1).
   */
  public PhaseScaleSpectrum(Double[] phase) {
    // Copied so later changes to the caller's array do not alter the applied phases.
    this.phase = phase.clone();
  }

  /**
   * Apply phase correction and noise scaling.
   *
   * @param mlSpectrum the spectrum to be phased and scaled.
   * @return the phased and scaled spectrum.
   */
  @Override
  public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum) {
    // phase[0] and phase[1] are passed, negated, directly as the left and right phases.
    LOGGER.log("Analyse PhaseScaleSpectrum");
    // with a minus as we correct the phase.
    MLSpectrum1dComplex mlSpectrumPhased = PhaseSpectrum
        .applyPhase(mlSpectrum, -this.phase[0], -this.phase[1]);

    // scale everything and rescale against noise
    // a) invert noise
    this.scaling = 1.0 / (calculateNoise(mlSpectrumPhased.getRealAmplitudes()) + 1e-9);
    // b) estimate the noise correlation length
    double correlationLength = new NoiseDecorrelation(mlSpectrumPhased.getRealAmplitudes())
        .getCorrelationLength();
    // c) account for the correlation length
    this.scaling /= Math.sqrt(correlationLength);

    // Real and imaginary parts get the same factor, so the phase just applied is kept. The factor
    // is 1/(noise + 1e-9)/sqrt(correlationLength), and the 1e-9 keeps a zero noise estimate
    // finite. For example, noise 2 and correlation length 4 give 0.25.
    return new MLSpectrum1dComplex.Builder(mlSpectrumPhased).
        setAmplitudes(Arrays.stream(mlSpectrumPhased.getRealAmplitudes())
                .map(x -> x * this.scaling).toArray(),
            Arrays.stream(mlSpectrumPhased.getImagAmplitudes())
                .map(x -> x * this.scaling).toArray())
        .build();
  }

  /**
   * Returns scaling value for the next steps.
   *
   * @return The scaling value.
   */
  public double getScaling() {
    // Holds 0.0 until apply has run; each apply overwrites it.
    return this.scaling;
  }

  /**
   * Estimates noise as a low percentile of the standard deviations of fixed-length chunks.
   */
  @SuppressWarnings("java:S3029")
  private double calculateNoise(double[] realAmplitude) {
    // cutting
    int chunks = realAmplitude.length / CHUNK_LENGTH;
    // Points after the last whole chunk are ignored; for example, 1050 points give 5 chunks and
    // drop 50.
    double[] noiseChunk = new double[chunks];
    for (int i = 0; i < chunks; i++) {
      double[] realChunk = Arrays.copyOfRange(realAmplitude, i * CHUNK_LENGTH,
          (i + 1) * CHUNK_LENGTH);
      double mean = Arrays.stream(realChunk).average().orElse(0.0);
      // Population standard deviation of the chunk.
      noiseChunk[i] = Math.sqrt(
          Arrays.stream(realChunk).map(x -> Math.pow(x - mean, 2)).average()
              .orElse(0.0));
    }

    // X%-percentile
    Arrays.sort(noiseChunk);

    // The index is the floor of 10% of the chunk count: 5 chunks pick the smallest value, 163
    // chunks pick index 16. Fewer than 200 points leave no chunk to pick.
    return noiseChunk[(int) (NOISE_PERCENTILE * chunks)];
  }
}
