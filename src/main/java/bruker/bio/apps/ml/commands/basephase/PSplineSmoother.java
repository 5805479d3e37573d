/*
 * Fits a P-spline baseline to the baseline points of a spectrum and subtracts it from the real
 * part. apply resamples the spectrum, a given baseline model and the baseline mask to 256 points
 * per ppm. MLNelderMead then tunes log10 of the smoothing lambda through lossLambdaTuning, which
 * fits a spline and scores its squared distance to the resampled model. The best lambda gives
 * spline coefficients that are evaluated on a full-size basis and subtracted. The resample fields
 * are state shared between apply and the loss, so the loss is only meaningful during apply.
 */
package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.numerical.MLNelderMead;
import bruker.bio.apps.ml.numerical.MLPSpline;
import bruker.bio.apps.ml.numerical.MLResample;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Apply P-Spline smoother.
 */
public class PSplineSmoother implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dReal> {
    private static final MLLogger LOGGER = MLLogger.getLogger();
    private static final double PTS_PER_PPM = 256.0;
    private static final int ORDER = 2;

    private final double basePerPpm;
    private final double[] baselineModel;
    private final int[] baselineRegion;

    private double[] pSplineBaseline;

    private int baseFunctions;
    private double[] resampleSpectrum;
    private double[] resampleBaseline;
    private int[] resampleRegions;

    public PSplineSmoother(double basePerPpm, double[] baselineModel, Integer[] signalRegions) {
        MLException.assume(basePerPpm > 0, MLResources.msg("msg.basePSpline"));
        this.basePerPpm = basePerPpm;
        this.baselineModel = baselineModel.clone();
        // Inverts the mask, so points whose signalRegions entry is 0 become baseline points (1)
        // and all other points become 0.
        baselineRegion = Arrays.stream(signalRegions).mapToInt(i -> i == 0 ? 1 : 0).toArray();
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dComplex mlSpectrum) {
        // The number of basis functions scales with the ppm range and is at least 2, e.g. 12 ppm ×
        // 0.5 per ppm gives 6.
        baseFunctions = (int) Math.max(2, (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) * basePerPpm);
        int resamplePts = (int) ((mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) * PTS_PER_PPM);

        LOGGER.log("Apply PSplineSmoother pts per ppm=%f / base functions=%d / resample to=%d",
                basePerPpm, baseFunctions, resamplePts);

        resampleSpectrum = MLResample.resample(mlSpectrum.getRealAmplitudes(), resamplePts);
        resampleBaseline = MLResample.resample(baselineModel, resamplePts);
        // The 0/1 mask is resampled as doubles and thresholded at 0.5 to turn it back into 0/1 on
        // the new grid.
        resampleRegions = Arrays.stream(MLResample.resample(
                Arrays.stream(baselineRegion).mapToDouble(v -> v).toArray(),
                resamplePts)).mapToInt(x -> x > 0.5 ? 1 : 0).toArray();
        // Both end points are forced into the baseline set, so the fit is always constrained at
        // the spectrum edges.
        resampleRegions[0] = 1;
        resampleRegions[resampleRegions.length - 1] = 1;

        // Tune smoothing parameter lambda
        MLNelderMead mlNelderMead = new MLNelderMead(
                this::lossLambdaTuning,
                new double[][] {{0.0}, {1.0}},
                1e-4,
                1e-4,
                20);
        // The search starts from the simplex log10(lambda) = 0 and 1, i.e. lambda 1 and 10, and
        // its minimizer is reused below.
        double logLambda = mlNelderMead.getPosMin()[0];

        MLPSpline mlpSpline = new MLPSpline(resampleSpectrum.length, baseFunctions, ORDER);
        // Refits with the tuned lambda. Only the coefficients (alpha) from this fit are used.
        mlpSpline.fit(resampleSpectrum, resampleRegions, Math.pow(10, logLambda));

        // Has the same basis-function count on the full-size grid, so the coefficients fitted on
        // the resampled grid can be evaluated at full resolution without another fit.
        MLPSpline mlpSplineWide = new MLPSpline(mlSpectrum.getSize(), baseFunctions, ORDER);

        double[] alpha = mlpSpline.getAlpha();
        double[][] basisMatrix = mlpSplineWide.getmBasis();

        pSplineBaseline = new double[basisMatrix.length];
        // Matrix-vector product: pSplineBaseline[i] is the sum over j of basis[i][j]*alpha[j].
        for (int i = 0; i < basisMatrix.length; i++) {
            double s = 0;
            for (int j = 0; j < alpha.length; j++) {
                s += basisMatrix[i][j] * alpha[j];
            }
            pSplineBaseline[i] = s;
        }

        final double[] realSpectrum = mlSpectrum.getRealAmplitudes();
        double[] realSubtracted = IntStream.range(0, mlSpectrum.getSize())
                .mapToDouble(i -> realSpectrum[i] - pSplineBaseline[i]).toArray();

        return new MLSpectrum1dReal.Builder()
                .setSpectrum(mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm(), mlSpectrum.getBaseFrequencyMHz(),
                        realSubtracted)
                .setIntRng(mlSpectrum.getIntRng())
                .setParameters(mlSpectrum.getParameters())
                .build();
    }

    private Double lossLambdaTuning(Double[] lambda) {
        MLPSpline mlpSpline = new MLPSpline(resampleSpectrum.length, baseFunctions, ORDER);

        double[] pSplineFit = mlpSpline.fit(resampleSpectrum, resampleRegions, Math.pow(10, lambda[0]));

        // The loss sums over every resampled point, including signal regions, and compares the fit
        // with the resampled baseline model.
        double loss = IntStream.range(0, pSplineFit.length).mapToDouble(i -> Math.pow(pSplineFit[i] - resampleBaseline[i], 2)).sum();

        LOGGER.log("      PSplineSmoother tuning: lambda = %f loss = %f", lambda[0], loss);

        return loss;
    }

    /**
     * Returns a copy of the full-resolution spline baseline, which exists only after apply.
     */
    public double[] getBaselineModelPSpline() {
        return pSplineBaseline.clone();
    }
}
