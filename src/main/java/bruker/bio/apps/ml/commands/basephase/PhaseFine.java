/*
 * Finds zero- and first-order phase corrections for a complex spectrum. analyse stores the
 * amplitudes and grid-searches a Whittaker smoothing lambda whose fit best matches the supplied
 * baseline model. It keeps that smoother, optionally grid-searches the phases, then refines them
 * with MLNelderMead and normalizes the result. Each phase trial rotates the spectrum with a phase
 * ramp running linearly from the left phase to the right phase. It fits the tuned smoother and
 * sums the squared negative residuals at points outside the baseline mask. The amplitude fields
 * and tunedWhittaker are set in analyse before any loss runs.
 */
package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.numerical.MLGridOptimize;
import bruker.bio.apps.ml.numerical.MLNelderMead;
import bruker.bio.apps.ml.numerical.MLWhittaker1;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.IntStream;

/**
 * Fit baseline by Whittaker smoother and find phase correction parameters, which minimize the baseline under the
 * non-signal regions.
 */
public class PhaseFine implements MLSpectrumAnalysis<MLSpectrum1dComplex, Double[]> {
    private static final MLLogger LOGGER = MLLogger.getLogger();
    /**
     * Holds 1 where signalRegions is 0 and 0 elsewhere.
     */
    private final int[] baselineRegion;
    private final double[] baselineModel;
    private final boolean gridOptimization;
    private final boolean phc0Only;

    private double[] amplitudeRealOriginal;
    private double[] amplitudeImagOriginal;
    private int amplitudePoints;
    private MLWhittaker1 tunedWhittaker;

    public PhaseFine(Integer[] signalRegions, double[] baselineModel, boolean gridOptimization,
                     boolean phc0Only) {
        baselineRegion = Arrays.stream(signalRegions).mapToInt(i -> i == 0 ? 1 : 0).toArray();
        this.baselineModel = baselineModel.clone();
        this.gridOptimization = gridOptimization;
        this.phc0Only = phc0Only;
    }

    @Override
    public Double[] analyse(MLSpectrum1dComplex mlSpectrum) {
        LOGGER.log("Analyse PhaseFine");

        amplitudeRealOriginal = mlSpectrum.getRealAmplitudes();
        amplitudeImagOriginal = mlSpectrum.getImagAmplitudes();
        amplitudePoints = mlSpectrum.getSize();

        // Tuned smoothing parameter
        double logLambdaWhittaker = MLGridOptimize.gridOptimize(this::lossWhittakerTuning,
                new double[][] {{-3.0, 4.0}}, 8)[0];
        // The smoothing strength is fixed here and reused unchanged by every lossPhaseArea
        // evaluation.
        tunedWhittaker = new MLWhittaker1(baselineRegion, Math.pow(10, logLambdaWhittaker));

        // Grid optimize
        double phLeft = 0.;
        double phRight = 0.;
        if (gridOptimization) {
            // With phc0Only, a single phase is searched and applied to both ends, so there is no
            // ramp.
            if (phc0Only) {
                double[] phaseFit = MLGridOptimize.gridOptimize(this::lossPhaseArea,
                        new double[][] {{-360., 720.}}, 30);
                phLeft = phaseFit[0];
                phRight = phaseFit[0];
            } else {
                double[] phaseFit = MLGridOptimize.gridOptimize(this::lossPhaseArea,
                        new double[][] {{-360., 720.}, {-360., 720.}}, 30);
                phLeft = phaseFit[0];
                phRight = phaseFit[1];
            }

            LOGGER.log("    grid phLeft=%f phRight=%f", phLeft, phRight);
        }

        // Fine optimize
        double[] phaseFit;
        if (phc0Only) {
            // The start simplex sits 0.1 degree around the grid result, or around 0 when the grid
            // search is skipped.
            MLNelderMead mlNelderMead = new MLNelderMead(
                    this::lossPhaseArea,
                    new double[][] {{phLeft}, {phLeft + 0.1}},
                    1e-4,
                    1e10,
                    1000);
            // The single phase is duplicated, so callers always receive a left/right pair.
            phaseFit = new double[] {mlNelderMead.getPosMin()[0], mlNelderMead.getPosMin()[0]};
        } else {
            MLNelderMead mlNelderMead = new MLNelderMead(
                    this::lossPhaseArea,
                    new double[][] {{phLeft, phRight}, {phLeft + 0.1, phRight}, {phLeft, phRight + 0.1}},
                    1e-4,
                    1e10,
                    1000);
            phaseFit = mlNelderMead.getPosMin();
        }

        Objects.requireNonNull(phaseFit);

        LOGGER.log("    fine phLeft=%f phRight=%f", phaseFit[0], phaseFit[1]);

        return Arrays.stream(NormalizePhase.normalizePhase(phaseFit[0], phaseFit[1])).toArray(Double[]::new);
    }

    /**
     * Scores a lambda by the squared difference between the Whittaker fit of the unphased real
     * part and baselineModel. baselineModel must be at least as long as that fit.
     */
    private Double lossWhittakerTuning(Double[] lambda) {
        double[] baselineWhittaker =
                new MLWhittaker1(baselineRegion, Math.pow(10, lambda[0])).fit(amplitudeRealOriginal);

        return IntStream.range(0, baselineWhittaker.length)
                .mapToDouble(i -> Math.pow(baselineModel[i] - baselineWhittaker[i], 2)).sum();
    }

    private double lossPhaseArea(Double[] phaseRelation) {
        double m;
        if (phc0Only) {
            m = 0.;
        } else {
            // m is the per-point phase step taken so the phase goes from the left value at i=0 to
            // the right value at the last point. For example, left 10, right 30 and 1001 points
            // give a step of 0.02 degrees. Both m and b are negated radians.
            m = -Math.toRadians((phaseRelation[1] - phaseRelation[0]) / (amplitudePoints - 1));
        }
        double b = -Math.toRadians(phaseRelation[0]);
        // Takes the real part of (re + i·im)·e^{iθ} with θ = b + i·m, i.e. the spectrum rotated by
        // minus the trial phase.
        double[] phasedReal = IntStream.range(0, amplitudePoints).parallel()
                .mapToDouble(i -> amplitudeRealOriginal[i] * Math.cos(b + i * m) -
                        amplitudeImagOriginal[i] * Math.sin(b + i * m)).toArray();
        double[] baseline = tunedWhittaker.fit(phasedReal);
        double loss = 0.;
        for (int i = 0; i < amplitudePoints; i++) {
            // Only points outside the baseline mask count, and only where the phased real part
            // falls below the fitted baseline.
            if (baselineRegion[i] == 0) {
                double realSubtracted = phasedReal[i] - baseline[i];
                if (realSubtracted < 0) {
                    loss += Math.pow(realSubtracted, 2);
                }
            }
        }
        return loss;
    }
}
