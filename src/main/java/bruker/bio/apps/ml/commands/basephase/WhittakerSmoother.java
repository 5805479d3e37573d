package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.numerical.MLGridOptimize;
import bruker.bio.apps.ml.numerical.MLWhittakerN;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Fits a Whittaker smoother baseline to the signal-free areas of the spectrum and subtracts it.
 */
public class WhittakerSmoother implements
    MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dReal> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * Whittaker smoother order (1-5).
   */
  private final int order;
  /**
   * Baseline model to calculate the ideal lambda.
   */
  private final double[] baselineModel;
  /**
   * Index mask selecting signal-free areas of the spectrum.
   */
  private final int[] baselineRegion;
  /**
   * Real spectrum amplitudes from the argument of signal smoother.
   */
  private double[] realSpectrum;
  /**
   * Baseline model fitted with the tuned lambda value.
   */
  private double[] baselineModelWhittaker;

  /**
   * new instance of {@code WhittakerSmoother} class.
   *
   * @param order Whittaker smoother order (1-5).
   * @param baselineModel baseline model to calculate the ideal lambda.
   * @param signalRegions signal mask, 1 for signal points and 0 for signal-free points.
   */
  public WhittakerSmoother(int order, double[] baselineModel, final Integer[] signalRegions) {
    // Orders outside 1 to 5 are rejected here, before any fit.
    MLException.assume(order > 0 && order < 6, MLResources.msg("msg.baseWhittakerOrder"));
    this.order = order;
    // Copied so the caller's array cannot change the tuning target.
    this.baselineModel = baselineModel.clone();
    // Inverted so that 1 marks signal-free points.
    this.baselineRegion = Arrays.stream(signalRegions).mapToInt(i -> i==0 ? 1 : 0).toArray();
  }

  /**
   * Fits the Whittaker smoother to the signal-free areas and subtracts the fitted baseline.
   *
   * @param mlSpectrum spectrum whose real part is baseline corrected.
   * @return The real spectrum with the baseline subtracted.
   */
  @Override
  public MLSpectrum1dReal apply(final MLSpectrum1dComplex mlSpectrum) {
    LOGGER.log("Apply WhittakerSmoother order=%d", this.order);
    // Must be set before the grid search, because lossWhittakerTuning reads it.
    this.realSpectrum = mlSpectrum.getRealAmplitudes();

    // tune log10(lambda) by grid search against the baseline model
    final double logLambdaWhittaker = MLGridOptimize
        .gridOptimize(this::lossWhittakerTuning, new double[][] {{-3, 15}}, 100)[0];
    // The search runs over log10(lambda) from -3 to 15, that is lambda from 1e-3 to 1e15. The best
    // value is refitted below because the loss keeps no fit.
    LOGGER.log("Apply log10(lambda)=%f", logLambdaWhittaker);
    this.baselineModelWhittaker = new MLWhittakerN(this.baselineRegion,
        Math.pow(10, logLambdaWhittaker), this.order).fit(this.realSpectrum);
    // model subtraction with the model from signal smoother
    final double[] realSubtracted =
        IntStream.range(0, mlSpectrum.getSize())
            .mapToDouble(
                i -> this.realSpectrum[i] - this.baselineModelWhittaker[i])
            .toArray();
    return new MLSpectrum1dReal.Builder()
        .setSpectrum(mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm(),
            mlSpectrum.getBaseFrequencyMHz(), realSubtracted)
        .setIntRng(mlSpectrum.getIntRng())
        .setParameters(mlSpectrum.getParameters())
        .build();
  }

  /**
   * Whittaker smoother loss function to tune its lambda parameter.
   *
   * @param lambda smoother lambda parameter (log10).
   * @return squared difference between the baseline model and the smoother fit.
   */
  private Double lossWhittakerTuning(Double[] lambda) {
    double[] baselineWhittaker =
        new MLWhittakerN(this.baselineRegion,
            Math.pow(10, lambda[0]), this.order)
            .fit(this.realSpectrum);

    // Sums squared differences over the fit's length, so baselineModel needs at least that many
    // points.
    return IntStream.range(0, baselineWhittaker.length).mapToDouble(
        i -> Math.pow(this.baselineModel[i] - baselineWhittaker[i], 2)).sum();
  }

  /**
   * Returns {@link #baselineModelWhittaker} class field.
   *
   * @return {@link #baselineModelWhittaker} array.
   */
  public double[] getBaselineModelWhittaker() {
    // The field is null until apply has run, so calling this earlier throws NullPointerException.
    return baselineModelWhittaker.clone();
  }
}
