/*
 * Turns a per-point model output matrix into a list of pseudo-Voigt peaks on a spectrum. apply
 * runs narrow-peak picking first, which starts from an empty list, then broad-peak picking, which
 * appends to the peaks it receives, so the order fixes both the result and the broad count that is
 * logged. Each row of modelResult is one point of an evenly spaced grid running from the left ppm
 * edge to the right ppm edge, and ppmFromPts and both pickers rely on that mapping. Narrow peaks
 * come from greedy maximum suppression on one confidence column. Broad peaks come from runs of a
 * smoothed confidence curve, placed at confidence-weighted centroids.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.numerical.MLConvolve1d;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

public class PostProcessing implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {

    private static final MLLogger LOGGER = MLLogger.getLogger();


    // Minimal line width
    private static final double MIN_WIDTH = 1.0e-5;

    // Suppression window
    private static final int LABEL_WIDTH_NARROW = 3;

    // Kernel size for smoothing broad peaks
    private static final int SMOOTH_WIDTH_BROAD = 10;

    // Minimal width of detected broad peak
    private static final int MIN_WIDTH_BROAD = 30;


    /**
     * Model output with one row per grid point. Columns 0 to 4 are read: columns 1 and 2 are
     * confidences each compared against column 0, and columns 3 and 4 are encoded widths for the
     * narrow and broad pickers.
     */
    private final double [][] modelResult;
    /**
     * Widths in grid points: splitWidthPts caps narrow widths and is the lower end of the broad
     * width range, and maxWidthPts is its upper end.
     */
    private final double splitWidthPts;
    private final double maxWidthPts;
    private final double confidenceThresholdNarrow;
    private final double confidenceThresholdBroad;
    private final boolean logEncodingBroad;

    /**
     * networkSetting selects which NetworkSettings entry supplies the widths and the default
     * thresholds.
     */
    public PostProcessing(final double [][] modelResult,
                          final int networkSetting,
                          final double thresholdNarrow,
                          final double thresholdBroad) {
        this.modelResult = modelResult;
        this.splitWidthPts = NetworkSettings.doubleParameter("split_width_pts", networkSetting);
        this.maxWidthPts = NetworkSettings.doubleParameter("max_width_pts", networkSetting);
        // A threshold of Double.MAX_VALUE or more selects the network setting's value; anything
        // below is used as given.
        this.confidenceThresholdNarrow = thresholdNarrow < Double.MAX_VALUE ?
                thresholdNarrow :
                NetworkSettings.doubleParameter("confidence_threshold_narrow", networkSetting);
        this.confidenceThresholdBroad = thresholdBroad < Double.MAX_VALUE ?
                thresholdBroad :
                NetworkSettings.doubleParameter("confidence_threshold_broad", networkSetting);
        // parseBoolean yields true only for the text true, ignoring case; any other setting
        // selects the linear broad-width encoding.
        this.logEncodingBroad = Boolean.parseBoolean(NetworkSettings.stringParameter("log_encoding_broad", networkSetting));
    }

    @Override
    public MLSpectrum1dComplex apply(final MLSpectrum1dComplex mlSpectrum) {
        LOGGER.log("Start postprocessing");
        LOGGER.log("    splitWidthPts: %f", this.splitWidthPts);
        LOGGER.log("    maxWidthPts: %f", this.maxWidthPts);
        LOGGER.log("    confidenceThresholdNarrow: %f", this.confidenceThresholdNarrow);
        LOGGER.log("    confidenceThresholdBroad: %f", this.confidenceThresholdBroad);
        LOGGER.log("    logEncodingBroad: %b", this.logEncodingBroad);
        // The narrow pass must run first, because its peak count is the baseline for the broad
        // count logged below and the broad pass keeps its peaks.
        MLSpectrum1dComplex mlSpectrumPeaks = postProcessNarrowPeaks(mlSpectrum);
        final int narrowPeaks = mlSpectrumPeaks.getPeaks().size();
        LOGGER.log("    Number of narrow peaks: %d", narrowPeaks);
        mlSpectrumPeaks = postProcessBroadPeaks(mlSpectrumPeaks);
        LOGGER.log("    Number of broad peaks: %d", mlSpectrumPeaks.getPeaks().size() - narrowPeaks);
        LOGGER.log("Finish postprocessing");
        return mlSpectrumPeaks;
    }


    private MLSpectrum1dComplex postProcessNarrowPeaks(final MLSpectrum1dComplex mlSpectrum) {
        // Locate narrow peaks
        final int inferencePts = this.modelResult.length;
        // Ppm spacing of the grid, e.g. 10 ppm over 1001 rows gives 0.01 ppm per point.
        final double deltaPpm = (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) / (inferencePts - 1);

        // Choose max-confidence prediction
        double[] predictionPeakThreshold = new double[inferencePts];
        // A point that is not above both the narrow threshold and column 0 stays at zero, so it
        // can never be picked.
        for (int i = 0; i < inferencePts; i++) {
            if(this.modelResult[i][1] > confidenceThresholdNarrow &&
                    this.modelResult[i][1] > this.modelResult[i][0]) {
                predictionPeakThreshold[i] = this.modelResult[i][1];
            }
        }

        // Max suppression around each max-confidence prediction
        final int maxSuppressionWidth = LABEL_WIDTH_NARROW - 1;

        List<MLPeak> peakList = new ArrayList<>();
        // Each pass zeros at least the chosen maximum, so the loop ends once no positive
        // confidence remains. Ties in the argmax go to the lowest index, because reduce keeps i
        // unless j is strictly larger.
        while(Arrays.stream(predictionPeakThreshold).max().orElse(0.0) > 0.0) {

            // find max position
            int indexMaximum = IntStream.range(0, predictionPeakThreshold.length)
                    .reduce((i, j) -> predictionPeakThreshold[i] < predictionPeakThreshold[j] ? j : i)
                    .orElseThrow(IllegalAccessError::new);

            // perform suppression
            int suppressionStart = Math.max(indexMaximum - maxSuppressionWidth, 0);
            // With LABEL_WIDTH_NARROW 3, the window spans the maximum plus two points on either
            // side, clipped to the grid. For example, a maximum at index 1 clears indices 0 to 3,
            // so no second narrow peak can be picked within two points of it.
            int suppressionEnd = Math.min(indexMaximum + maxSuppressionWidth + 1,
                    inferencePts);
            for (int i = suppressionStart; i < suppressionEnd; i++) {
                predictionPeakThreshold[i] = 0.0;
            }

            // suppress/add result (max-conf prediction)
            final double widthEncoded = IntStream.range(suppressionStart, suppressionEnd)
                    .mapToDouble(i -> this.modelResult[i][3])
                    .average().orElse(0.0);

            // The encoded width is the mean of column 3 over the suppression window. It is clipped
            // to 0..1, scaled by splitWidthPts, converted to Hz via ppm spacing times spectrometer
            // MHz, and halved. For example, 0.5 encoded, 10 split points, 0.001 ppm and 400 MHz
            // give 0.5*0.001*400*5 = 1 Hz.
            final double widthHz = 0.5 * deltaPpm * mlSpectrum.getBaseFrequencyMHz() *
                    Math.max(0., Math.min(this.splitWidthPts, widthEncoded * this.splitWidthPts));

            // add to peak list
            final double peakPpm = ppmFromPts(indexMaximum, mlSpectrum);
            // The amplitude is the spectrum's first component at the picked ppm, with the
            // fractional index truncated; it is not the model confidence.
            double amplitudePeak = mlSpectrum.getAmplitude((int) mlSpectrum.getIndexFromPpm(peakPpm))[0];
            // The width is floored at MIN_WIDTH, so a zero encoded width still gives a positive
            // line width.
            peakList.add(
                    new MLPeak(
                        peakPpm, Math.max(widthHz, MIN_WIDTH), amplitudePeak, 0.0, new double[]{0.0}, MLPeakShape.PVOIGT));

        }
        return new MLSpectrum1dComplex.Builder(mlSpectrum).setPeaks(peakList).build();
    }


    private MLSpectrum1dComplex postProcessBroadPeaks(final MLSpectrum1dComplex mlSpectrum) {
        // Locate broad peaks
        final int inferencePts = this.modelResult.length;
        final double deltaPpm = (mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) / (inferencePts - 1);

        // Compute threshold curve
        double[] predictionPeakThreshold = new double[inferencePts];
        for (int i = 0; i < inferencePts; i++) {
            // Same gating as for narrow peaks, but applied to column 2 with the broad threshold.
            if(this.modelResult[i][2] > this.confidenceThresholdBroad &&
                    this.modelResult[i][2] > this.modelResult[i][0]) {
                predictionPeakThreshold[i] = this.modelResult[i][2];
            }
        }

        // Filter to project out peak threshold regions
        double[] kernel = IntStream.range(0, SMOOTH_WIDTH_BROAD)
                .mapToDouble(j -> 1.0 / SMOOTH_WIDTH_BROAD)
                .toArray(); // Weights
        // A 10-point box average, with each weight 0.1, spreads every nonzero value, so
        // above-threshold points separated by short gaps merge into one region.
        double[] predictionPeakSmooth =
                MLConvolve1d.convolve(predictionPeakThreshold, kernel);
        // Forcing both ends to zero gives every nonzero run both a rising edge and a falling edge,
        // so starts and ends pair up.
        predictionPeakSmooth[0] = 0;
        predictionPeakSmooth[predictionPeakSmooth.length-1] = 0;
        // A start is the first nonzero index of a run, and an end is the first zero index after
        // it, so each region is the half-open range start to end. For example, 0, 0, .2, .3, 0
        // gives start 2 and end 4.
        int[] peakRegionStart = IntStream.range(0, predictionPeakSmooth.length - 1)
                .filter(j -> predictionPeakSmooth[j] == 0.0 && predictionPeakSmooth[j + 1] != 0.0)
                .map(j -> j + 1)
                .toArray();
        int[] peakRegionEnd = IntStream.range(0, predictionPeakSmooth.length - 1)
                .filter(j -> predictionPeakSmooth[j] != 0.0 && predictionPeakSmooth[j + 1] == 0.0)
                .map(j -> j + 1)
                .toArray();
        if(peakRegionStart.length != peakRegionEnd.length) {
            throw new MLException(MLResources.msg("msg.deconBroadPeakInconsistent"));
        }

        // Subtracting the threshold turns the smoothed curve into weights; points whose smoothed
        // value lies below the threshold get negative weight.
        double[] predictionPeakSmoothLifted = Arrays.stream(predictionPeakSmooth)
                .map(x -> x - confidenceThresholdBroad)
                .toArray();

        // Calculate peak positions and widths
        List<MLPeak> peakList = new ArrayList<>(mlSpectrum.getPeaks());
        // Regions shorter than MIN_WIDTH_BROAD, i.e. 30 points, add no peak.
        for(int i = 0; i < peakRegionStart.length; i++) {

            // check length requirement
            if(peakRegionEnd[i] - peakRegionStart[i] >= MIN_WIDTH_BROAD) {

                // Add box
                final double ppmWeight = IntStream.range(peakRegionStart[i], peakRegionEnd[i])
                        .mapToDouble(j -> ppmFromPts(j, mlSpectrum) * predictionPeakSmoothLifted[j])
                        .sum();
                final double resultWeight = IntStream.range(peakRegionStart[i], peakRegionEnd[i])
                        .mapToDouble(j -> this.modelResult[j][4] * predictionPeakSmoothLifted[j])
                        .sum();
                final double predictionNorm = Arrays.stream(predictionPeakSmoothLifted,
                                peakRegionStart[i], peakRegionEnd[i])
                        .sum();
                // The peak position is the weighted mean ppm of the region, and the encoded width
                // is the weighted mean of column 4, both using the lifted weights.
                final double peakPpm = ppmWeight / predictionNorm;
                final double widthEncoded = resultWeight / predictionNorm;

                // Translate encoded to width
                final double widthPts;
                if(this.logEncodingBroad) {
                    // Log encoding interpolates geometrically: widthPts = split*(max/split)^enc,
                    // so 0 gives splitWidthPts and 1 gives maxWidthPts. For example, split 10, max
                    // 1000 and enc 0.5 give 100 points.
                    widthPts = Math.pow(10.0, widthEncoded *
                            (Math.log10(this.maxWidthPts) - Math.log10(this.splitWidthPts)) +
                            Math.log10(this.splitWidthPts));
                } else {
                    // Linear encoding has the same endpoints, so split 10, max 1000 and enc 0.5
                    // give 505 points.
                    widthPts = this.splitWidthPts + widthEncoded * (this.maxWidthPts - this.splitWidthPts);
                }
                // The same half-width-in-Hz conversion as for narrow peaks, but here the encoded
                // width is not clipped, so values outside 0..1 extrapolate past the range.
                final double widthHz = 0.5 * deltaPpm * mlSpectrum.getBaseFrequencyMHz() * widthPts;

                // add to peak list
                double amplitudePeak = mlSpectrum.getAmplitude((int) mlSpectrum.getIndexFromPpm(peakPpm))[0];
                // Broad peaks are appended after the narrow peaks carried in from the input
                // spectrum.
                peakList.add(
                        new MLPeak(
                                peakPpm, Math.max(widthHz, MIN_WIDTH), amplitudePeak, 0.0, new double[]{0.0}, MLPeakShape.PVOIGT));
            }
        }

        return new MLSpectrum1dComplex.Builder(mlSpectrum)
                .setPeaks(peakList)
                .build();
    }


    private double ppmFromPts(int pts, MLSpectrum1dComplex mlSpectrum) {
        // Compute delta ppm
        double leftPPM = mlSpectrum.getLeftPpm();
        double rightPPM = mlSpectrum.getRightPpm();
        int inferencePts = this.modelResult.length;

        // Linear map from grid index to ppm: index 0 gives leftPpm and the last row gives
        // rightPpm. For example, left 10, right 0, 1001 rows and index 500 give 5 ppm.
        return leftPPM - (leftPPM - rightPPM) * pts / (inferencePts - 1);
    }
}
