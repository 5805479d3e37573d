package bruker.bio.apps.ml.commands.decon.optimizer;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Takes a 1D spectrum and fits the peaks.
 * <p>
 * The Fit uses a quadratic loss function and iteratively minimizes these using a local
 * Golden Section Search algorithm.
 * <p>
 * <p>
 * Example:
 * <pre>{@code     Optimizer fitter = new Optimizer(startPPM, endPPM, baseFrequency, realData,
 * xValues, peaks);
 * List<MLPeak> fittedPeaks = fitter.run();}</pre>
 */

public class Optimizer {

    private static final MLLogger LOGGER = MLLogger.getLogger();

    /**
     * Epsilon, a value that is used to define the smallest possible / number division.
     */
    private static final double EPSILON = 2.220446049250313E-16;

    private final double leftPPM;
    private final double rightPPM;
    private final double baseFrequency;
    private final double[][][] bounds;
    private final int[][] peakBorders;
    private final double maxSpectrum;
    private final double[][] peaks;
    private final GaussInterpolator gaussInterpolator = new GaussInterpolator();
    /**
     * The amount of runs through all peaks.
     */
    private int fitIteration;
    private double[] spectrum;
    private double[] xScale;
    private int leftBorder;
    private int rightBorder;
    private double stepSize;
    private double[] reconstruction;
    private double[][] peakReconstructions;

    private double tolerancePpm;
    private boolean tolerancePpmPresent = false;
    private double toleranceAmplRel;
    private boolean toleranceAmplRelPresent = false;
    private double toleranceWidthRel;
    private boolean toleranceWidthRelPresent = false;
    private double toleranceLs;
    private boolean toleranceLsPresent = false;

    /**
     * Initializes the required data for optimization.
     *
     * @param leftPPM       left border of the spectrum.
     * @param rightPPM      right border of the spectrum.
     * @param baseFrequency baseFrequency of the spectrum.
     * @param spectrum      an array of the real part of the intensity values.
     * @param xValues       PPM scale of the spectrum.
     * @param peaks         List of peaks associated with the spectrum.
     */
    public Optimizer(
            double leftPPM,
            double rightPPM,
            double baseFrequency,
            double[] spectrum,
            double[] xValues,
            List<MLPeak> peaks) {

        this.leftPPM = leftPPM;
        this.rightPPM = rightPPM;
        this.baseFrequency = baseFrequency;

        // An empty spectrum throws IllegalAccessError here. The maximum is kept so run() and the
        // reported MSE can scale values back.
        maxSpectrum = Arrays.stream(spectrum).max().orElseThrow(IllegalAccessError::new);
        // Normalizes the spectrum to a maximum of 1. Peak amplitudes are divided by the same value
        // below.
        this.spectrum = Arrays.stream(spectrum).map(value -> value / maxSpectrum).toArray();
        this.xScale = xValues;

        // Default number of fit iterations; may be changed with setFitIteration.
        this.fitIteration = 1;
    /*extraction of peakinformation. Double[][n,m]
    n-th peak,NO./[0] position ppm [1] amplitude [2] width [3] ls*/
        double[] peakShift = peaks.stream().mapToDouble(MLPeak::getShift).toArray();
        double[] peakAmplitude = peaks.stream().mapToDouble(p -> p.getAmplitude() / maxSpectrum).toArray();
        // Widths are divided by baseFrequency so they share the ppm units of xValues and shifts.
        // run() multiplies them back.
        double[] peakWidth = peaks.stream().mapToDouble(p -> p.getWidth() / baseFrequency).toArray();
        // Only the first line shape parameter of each peak is fitted.
        double[] peakLS = peaks.stream().mapToDouble(p -> p.getLineShapeParameter()[0]).toArray();

        // Row layout: [0] shift in ppm, [1] normalized amplitude, [2] width in ppm, [3] line
        // shape. fit() and bounds use the same indices.
        this.peaks = new double[peakShift.length][4];
        for (int iPeak = 0; iPeak < peaks.size(); iPeak++) {
            this.peaks[iPeak][0] = peakShift[iPeak];
            this.peaks[iPeak][1] = peakAmplitude[iPeak];
            this.peaks[iPeak][2] = peakWidth[iPeak];
            this.peaks[iPeak][3] = peakLS[iPeak];
            // leftPPM is the upper end of the range. A shift above leftPPM or below rightPPM
            // aborts construction with MLException.
            if (peakShift[iPeak] > leftPPM || peakShift[iPeak] < rightPPM) {
                throw new MLException(
                        String.format(MLResources.msg("msg.deconPeakOutsideSpectralRange"), peakShift[iPeak])
                );
            }
        }
        // Fraction of the distance to each bound one search may cover. It is raised to 1 after the
        // first 14 rounds in run().
        this.stepSize = 0.5;

        // Set peak boundary values.
        this.bounds = new double[this.peaks.length][4][2];

        // Initialize PeakBorders.
        this.peakBorders = new int[this.peaks.length][2];
    }

    /**
     * Runs the optimization procedure.
     *
     * @return list of the optimized peaks.
     */
    public List<MLPeak> run() {
        LOGGER.log("Start optimizer");
        // Must run before calculatePeakBorders, which replaces xScale and spectrum with cropped
        // arrays. The position index computed in initializeBounds assumes the full scale.
        initializeBounds();
        calculatePeakBorders();

        // Set range of Reconstruction.
    /* Define reconstruction variable for all peaks.
    variable: [# peaks, #points]
    variable: [m,n] m-th peak at point n
    Additional reconstruction variable for the whole spectrum. */
        initializeReconstructions();

        // The first four rounds fit only amplitude (1) and width (2), before position and line
        // shape are touched.
        int[] parameterSequenceStart = {1, 2, 1, 2};
        int[] parameterSequence;

        // Parameter list for the remaining fit, alternating 0, 1, 2, 3.
        int lengthExtension = DEFAULT_ITER * fitIteration * 4;
        // Example: fitIteration 1 gives 28 extension rounds, 32 in total. With 0, only the four
        // start rounds remain; a negative value makes the array size negative.
        parameterSequence = new int[parameterSequenceStart.length + lengthExtension];
        System.arraycopy(parameterSequenceStart, 0, parameterSequence, 0, parameterSequenceStart.length);
        for (int i = 0; i < parameterSequence.length - parameterSequenceStart.length; i++) {
            // The extension cycles 3, 0, 1, 2, 3, ..., so it starts with the line shape.
            parameterSequence[parameterSequenceStart.length + i] = (i + 3) % 4;
        }

        // Run fit.
        for (int iParameter = 0; iParameter < parameterSequence.length; iParameter++) {
            LOGGER.log("   Round %d: Optimize parameter %d", iParameter + 1, parameterSequence[iParameter]);

            // Increase stepSize after the first rounds.
            if (iParameter == 14) {
                // Only reached when there are more than 14 rounds, i.e. fitIteration of at least
                // 1.
                stepSize = 1;
            }

            // Loop through all peaks.
            for (int iPeak = 0; iPeak < this.peaks.length; iPeak++) {
                // Peaks are fitted one after another, and each fit updates the reconstruction.
                // Later peaks are therefore searched against the already moved earlier ones.
                fit(iPeak, parameterSequence[iParameter]);
            }
            // Mean over the cropped peak region only, scaled by maxSpectrum back into input
            // intensity units.
            double mse = IntStream.range(0, this.reconstruction.length)
                    .mapToDouble(index -> Math.pow(this.maxSpectrum * (this.reconstruction[index] - this.spectrum[index]), 2))
                    .average()
                    .orElse(0);
            LOGGER.log("   MSE: %e / Metric: %f", mse, getMetric());
        }

        List<MLPeak> mlPeakList = new ArrayList<>();

        // Force optimized peaks to MLPeak objects
        for (double[] peak : peaks) {
            // Undoes the constructor scaling: width times baseFrequency, amplitude times
            // maxSpectrum.
            mlPeakList.add(new MLPeak(
                    peak[0],
                    peak[2] * baseFrequency,
                    peak[1] * maxSpectrum,
                    0,
                    new double[]{peak[3]},
                    MLPeakShape.PVOIGT
            ));
        }
        LOGGER.log("Finish optimizer");
        return mlPeakList;
    }

    /**
     * Defines the boundaries for the optimized parameters for each peak.
     */
    private void initializeBounds() {
        for (int iPeak = 0; iPeak < peaks.length; iPeak++) {

            //Position Boundaries
            // Find index in xScale of peaks position
            int nIntervals = xScale.length - 1;
            // Index on the uncropped scale, assuming it runs linearly from leftPPM at index 0.
            // Example: 101 points from 10 to 0 ppm with shift 2.5 gives 100 - 10 * 2.5 = 75.
            int posIdx = (int) Math.round(nIntervals - nIntervals / (leftPPM - rightPPM) *
                    (peaks[iPeak][0] - xScale[xScale.length - 1]));

            // Calculate appropriate bound in ppm
            double posPpm = (POSITION_WIDTH_BOUND_PARAMETER / baseFrequency * peaks[iPeak][2]);

            // Transfer the bound to points
            int posPts = (int) (POSITION_BOUND_PARAMETER + xScale.length / (leftPPM - rightPPM) * posPpm);

            // The default position range is shift ± posPpm, clipped to the spectrum. posPts is
            // that distance in points plus one and only sizes the amplitude window.
            bounds[iPeak][0][0] = Math.max(peaks[iPeak][0] - posPpm, rightPPM);
            bounds[iPeak][0][1] = Math.min(peaks[iPeak][0] + posPpm, leftPPM);

            //Amplitude Boundary
            bounds[iPeak][1][0] = EPSILON;
            // Upper bound is 1.1 times the highest normalized intensity within posIdx ± (posPts +
            // 1), clamped to the array. EPSILON keeps it above the lower bound when that window
            // holds no positive value.
            bounds[iPeak][1][1] = AMPLITUDE_BOUND_PARAMETER * Math.max(
                    EPSILON,
                    Arrays.stream(Arrays.copyOfRange(
                            spectrum,
                            Math.max(Math.min(spectrum.length, posIdx - 1 - posPts), 0),
                            Math.min(spectrum.length, Math.max(0, posIdx + 1 + posPts))
                            )
                    ).max().orElseThrow(IllegalAccessError::new)
            );

            //Width boundaries
            bounds[iPeak][2][0] = peaks[iPeak][2] * WIDTH_BOUND_MIN_FACTOR;
            // Example: width 0.01 ppm may range from 0.001 to 0.03 ppm.
            bounds[iPeak][2][1] = peaks[iPeak][2] * WIDTH_BOUND_MAX_FACTOR;

            //LS Boundary
            bounds[iPeak][3][0] = EPSILON;
            bounds[iPeak][3][1] = 1;

            //Position Boundaries
            if (tolerancePpmPresent) {
                // Tolerance bounds replace the defaults rather than narrowing them. This position
                // range is not clipped to the spectrum.
                bounds[iPeak][0][0] = peaks[iPeak][0] - tolerancePpm;
                bounds[iPeak][0][1] = peaks[iPeak][0] + tolerancePpm;
            }

            //Amplitude Boundary
            if (toleranceAmplRelPresent) {
                // Tolerances are percentages applied as a ratio: 50 gives 1.5, so the amplitude
                // may range from amp / 1.5 to amp * 1.5.
                double fractionalChange = (toleranceAmplRel / 100 + 1);
                bounds[iPeak][1][0] = Math.max(0, peaks[iPeak][1] / fractionalChange);
                bounds[iPeak][1][1] = peaks[iPeak][1] * fractionalChange;
            }

            //Width boundaries
            if (toleranceWidthRelPresent) {
                double fractionalChange = (toleranceWidthRel / 100 + 1);
                bounds[iPeak][2][0] = peaks[iPeak][2] / fractionalChange;
                bounds[iPeak][2][1] = peaks[iPeak][2] * fractionalChange;
            }

            // LS Boundary
            if (toleranceLsPresent) {
                // Kept within [0, 1], the weight range used by pVoigt.
                bounds[iPeak][3][0] = Math.max(0, peaks[iPeak][3] - toleranceLs);
                bounds[iPeak][3][1] = Math.min(1, peaks[iPeak][3] + toleranceLs);
            }
        }
    }

    /**
     * Select the index ranges in the xScale and in the spectrum that are related to peaks.
     * Those values are the start values for the GSS.
     */
    private void calculatePeakBorders() {
        // Margin of 1/baseFrequency ppm added on each side of every peak window.
        double possibleShift = 1.0 / baseFrequency;

        // Number of intervals between the points of the scale.
        int nIntervals = xScale.length - 1;

        // Create a boolean array with all Entries set to false. Only peaks should be calculated.
        boolean[] peakAreas = new boolean[xScale.length];
        int totalPeakArea = 0;

        for (int iPeak = 0; iPeak < peaks.length; iPeak++) {
        /* Calculate the lower and upper bound of fit in ppm and transform them
        in points. Afterwards set all areas that should be included in boolean array.*/
            double ppmBorder0 = lorentzBorder(peaks[iPeak][2], 1.) + possibleShift + peaks[iPeak][0];
            // Each window reaches √99 ≈ 9.95 widths from the centre, plus the margin. Border0 is
            // the higher ppm side.
            double ppmBorder1 = lorentzBorder(peaks[iPeak][2], -1.) - possibleShift + peaks[iPeak][0];

            // Maps ppm to index using the actual scale ends. Higher ppm maps to the smaller index,
            // so Border0 becomes the left index.
            double ptsBorder0 = -((ppmBorder0 - xScale[xScale.length - 1]) /
                    (xScale[0] - xScale[xScale.length - 1]) * nIntervals - nIntervals);
            double ptsBorder1 = -((ppmBorder1 - xScale[xScale.length - 1]) /
                    (xScale[0] - xScale[xScale.length - 1]) * nIntervals - nIntervals);
            // Composed of the left and right peak border.
            peakBorders[iPeak][0] = Math.max(0, (int) Math.round(ptsBorder0));
            // Clamped to [0, length]. The right border is exclusive.
            peakBorders[iPeak][1] = Math.min(xScale.length, (int) Math.round(ptsBorder1));

            // Overlapping windows are counted once per peak, so totalPeakArea may exceed the
            // number of marked points. The unused tail of the new arrays is dropped by the
            // copyOfRange after the loop.
            for (int i = peakBorders[iPeak][0]; i < peakBorders[iPeak][1]; i++) {
                peakAreas[i] = true;
                totalPeakArea++;
            }
        }

        double[] newScale = new double[totalPeakArea];
        double[] newSpectrum = new double[totalPeakArea];

        boolean inside = false;
        int deleted = 0;
        int kept = 0;

        // Compacts the scale and spectrum to the marked points, closing the gaps between peak
        // windows. deleted counts the unmarked points before the current run, and kept counts the
        // marked ones.
        for (int i = 0; i < xScale.length; i++) {
            if (peakAreas[i] && !inside) {
                for (int iPeak = 0; iPeak < peaks.length; iPeak++) {
                    // On entering a marked run, every border at or right of it moves left by the
                    // size of the gap just passed. Those borders are already shifted for earlier
                    // gaps.
                    if (peakBorders[iPeak][0] >= i - deleted) {
                        peakBorders[iPeak][0] = peakBorders[iPeak][0] - i + kept + deleted;
                        peakBorders[iPeak][1] = peakBorders[iPeak][1] - i + kept + deleted;
                    }
                }
                deleted = i - kept;
                inside = true;
            } else if (!peakAreas[i] && inside) {
                // Leaving a run: it starts at deleted + kept in the original arrays and is i -
                // deleted - kept long.
                System.arraycopy(spectrum, deleted + kept, newSpectrum, kept, i - deleted - kept);
                System.arraycopy(xScale, deleted + kept, newScale, kept, i - deleted - kept);
                inside = false;
                kept = i - deleted;
            }
        }
        // A run reaching the last point is never closed inside the loop.
        if (peakAreas[peakAreas.length - 1]) {
            System.arraycopy(spectrum, deleted + kept, newSpectrum, kept, xScale.length - deleted - kept);
            System.arraycopy(xScale, deleted + kept, newScale, kept, xScale.length - deleted - kept);
        }

        xScale = newScale;
        spectrum = newSpectrum;

        // Set the global borders from the peak-borders.
        leftBorder = Arrays.stream(peakBorders).flatMapToInt(Arrays::stream).min().orElseThrow(IllegalAccessError::new);
        rightBorder = Arrays.stream(peakBorders).flatMapToInt(Arrays::stream).max().orElseThrow(IllegalAccessError::new);
        spectrum = Arrays.copyOfRange(spectrum, leftBorder, rightBorder);
        xScale = Arrays.copyOfRange(xScale, leftBorder, rightBorder);
        for (int iPeak = 0; iPeak < peaks.length; iPeak++) {
            peakBorders[iPeak][0] = peakBorders[iPeak][0] - leftBorder;
            peakBorders[iPeak][1] = peakBorders[iPeak][1] - leftBorder;
        }

        // From here on, leftBorder is 0 and rightBorder is the length of the cropped arrays.
        rightBorder = rightBorder - leftBorder;
        leftBorder = 0;
    }

    /**
     * Calculates PseudoVoigt values for each peak and stores them in peakReconstructions.
     * Additionally, calculates the sum of all peaks and stores it in reconstruction.
     */
    private void initializeReconstructions() {
        // Invariant kept by updateReconstruction: reconstruction[i] is the sum of
        // peakReconstructions[p][i] over all peaks.
        this.reconstruction = new double[this.xScale.length];
        this.peakReconstructions = new double[this.peaks.length][this.xScale.length];
        for (int iPeak = 0; iPeak < this.peaks.length; iPeak++) {
            for (int iElement = 0; iElement < this.xScale.length; iElement++) {
                peakReconstructions[iPeak][iElement] = pVoigt(
                        this.xScale[iElement], this.peaks[iPeak][0], this.peaks[iPeak][1], this.peaks[iPeak][2],
                        this.peaks[iPeak][3]
                );
                reconstruction[iElement] = reconstruction[iElement] + peakReconstructions[iPeak][iElement];
            }
        }
    }

    /**
     * Applies GSS to move one parameter (position, amplitude, width, ls) of a single peak.
     *
     * @param iPeak:     index of the peak which should be optimized.
     * @param parameter: which parameter should be optimized:
     *                   0 ... position, 1 ... amplitude, 2 ... width, 3 ... lorentz/gauss.
     */
    private void fit(int iPeak, int parameter) {
        int leftIdx = peakBorders[iPeak][0];
        int rightIdx = peakBorders[iPeak][1];

        double step = goldenSectionSearch(iPeak, parameter, leftIdx, rightIdx);
        // getFactorBorders keeps the searched range between the bounds, so the step is not clipped
        // here.
        peaks[iPeak][parameter] = peaks[iPeak][parameter] + step;

        updateReconstruction(iPeak);
    }

    /**
     * Applies the GSS to optimize param, e.g. Position of an peak at iPeak.
     *
     * @param iPeak:     peak index to be optimized.
     * @param parameter: peak parameter index to be adjusted.
     *                   0 : shift (ppm)
     *                   1 : amplitude
     *                   2 : width
     *                   3 : shape (Gaussian to Lorentzian ratio)
     * @param leftIndex , rightIndex: borders of peak <-> index used to cut
     *                  away points which are to far away from the peak to
     *                  relieve calculation
     */
    private double goldenSectionSearch(
            int iPeak, int parameter, int leftIndex, int rightIndex) {
        // Sum of all other peaks within the borders.
        double[] amplitudesOfNotAdjustedPeaks = getAmplitudesOfNotAdjustedPeaks(iPeak, leftIndex, rightIndex);

        // Determine step size factor borders.
        double[] factorBorders = getFactorBorders(iPeak, parameter);
        // While the value lies inside its bounds, factorBorders[0] ≤ 0 ≤ factorBorders[1], so this
        // is the lower offset. A trial factor f moves the parameter by f * minFactorBorder: f = 1
        // reaches the lower offset and f = b the upper one. When the value sits on its lower bound
        // this is 0 and the parameter does not move.
        double minFactorBorder = Arrays.stream(factorBorders).min().orElseThrow(IllegalAccessError::new);

        // GSS
        // Initialize start boundaries.
        double a = 1;
        // Hint: fMin cant be equal to 0. +EPSILON to avoid NaN/Inf.
        double b = factorBorders[1] / (factorBorders[0] + EPSILON);
        // Initialize golden section search and Loss function.
        double c = GOLDEN_RATIO * (b - a) + a;
        // c and d split [a, b] at 0.618 and 0.382 of its length. Example: width 1 with bounds
        // [0.1, 3] and stepSize 0.5 gives factorBorders -0.45 and 1.0. Then b ≈ -2.22, and trial
        // widths run from 0.55 to 2.0.
        double d = b - c + a;

        // Starts at MAX_VALUE so the growth check cannot end the first iteration.
        double diff = Double.MAX_VALUE;
        double diffOld;

        double lossC = localQuadraticLossFunction(
                addStepToPeak(iPeak, parameter, c, minFactorBorder), amplitudesOfNotAdjustedPeaks,
                leftIndex, rightIndex);
        double lossD = localQuadraticLossFunction(
                addStepToPeak(iPeak, parameter, d, minFactorBorder), amplitudesOfNotAdjustedPeaks,
                leftIndex, rightIndex);

        // Calculate the best step size factor.
        for (int i = 0; i < MAX_ITER; i++) {
            // Stops once the change falls below CONVERGENCE_LEVEL for this parameter, in factor
            // units, or starts growing. MAX_ITER caps the loop at 100.
            diffOld = diff;
            // Keeps the sub-bracket with the smaller loss and reuses one old evaluation, so each
            // iteration computes only one new loss.
            if (lossC <= lossD) {
                // New Peak border. New golden section factor.
                double newC = GOLDEN_RATIO * (b - d) + d;

                // Update loss function. Update golden section value.
                diff = Math.abs(c - newC);

                // The loop must not recompute newC and updating the loss function if the newC runs
                // below the defined resolution of the loss function.
                if (diff < CONVERGENCE_LEVEL[parameter] || diff > diffOld) {
                    break;
                }
                a = d;
                d = c;
                c = newC;

                // Update the loss.
                lossD = lossC;
                lossC = localQuadraticLossFunction(
                        addStepToPeak(iPeak, parameter, c, minFactorBorder), amplitudesOfNotAdjustedPeaks,
                        leftIndex, rightIndex);
            } else {
                // New Peak border. New golden section factor.
                double newD = c - d + a;

                // Update loss function. Update golden section value.
                diff = Math.abs(d - newD);

                // The loop must not recompute newD and updating the loss function if the newD runs
                // below the defined resolution of the loss function.
                if (diff < CONVERGENCE_LEVEL[parameter] || diff > diffOld) {
                    break;
                }
                b = c;
                c = d;
                d = newD;

                lossC = lossD;
                lossD = localQuadraticLossFunction(
                        addStepToPeak(iPeak, parameter, d, minFactorBorder), amplitudesOfNotAdjustedPeaks,
                        leftIndex, rightIndex);
            }
        }
        // Midpoint of the final bracket.
        double stepFactor = (c + d) / 2;

        return stepFactor * minFactorBorder;
    }

    /**
     * quadraticLossFunction [1D] calculates the loss based on the sum of
     * the square deviations between the function evaluated with the
     * test parameter and the actual spectrum.
     */
    private double localQuadraticLossFunction(
            double[] peakToBeOptimized, double[] amplitudesOfNotAdjustedPeaks, int leftIndex, int rightIndex) {

        // Covers only [leftIndex, rightIndex). amplitudesOfNotAdjustedPeaks must start at
        // leftIndex and have the same length.
        int domainSize = rightIndex - leftIndex;
        double localQuadraticLoss = 0;

        double evaluatedAmplitudes;

        for (int i = 0; i < domainSize; i++) {
            // pVoigt calculates the value of the center peak. A priori, the associated reconstruction value
            // is calculated. In order to get the total amplitude, all other reconstruction values (always
            // constants) have to be added.
            evaluatedAmplitudes = pVoigt(
                    xScale[leftIndex + i], peakToBeOptimized[0], peakToBeOptimized[1], peakToBeOptimized[2],
                    peakToBeOptimized[3]) + amplitudesOfNotAdjustedPeaks[i];
            localQuadraticLoss += Math.pow(spectrum[leftIndex + i] - evaluatedAmplitudes, 2);
        }
        return localQuadraticLoss;
    }

    private double[] getAmplitudesOfNotAdjustedPeaks(int iPeak, int leftIndex, int rightIndex) {
        double[] amplitudesOfNotAdjustedPeaks = new double[rightIndex - leftIndex];
        // The sum of all amplitudes is updated and stored in reconstruction. Therefore,
        // by removing the amplitude of a certain peak, a reconstruction sum containing only the other peaks
        // is constructed.
        // Hint: A boundary at the right IS needed.
        for (int iPosition = leftIndex; iPosition < rightIndex; iPosition++) {
            // Relies on the reconstruction invariant. The result holds all other peaks fixed
            // during the search.
            amplitudesOfNotAdjustedPeaks[iPosition - leftIndex] =
                    reconstruction[iPosition] - peakReconstructions[iPeak][iPosition];
        }

        return amplitudesOfNotAdjustedPeaks;
    }

    /**
     * Updates reconstruction, a matrix storing a reconstruction value for each peak at each
     * x-scale value.
     *
     * @param iPeak: index of current peak.
     */
    private void updateReconstruction(int iPeak) {
        // The whole cropped range is updated, not only this peak's window, because the loss
        // windows of other peaks read these values.
        for (int iElement = leftBorder; iElement < rightBorder; iElement++) {
            // Remove old PseudoVoigt of peak iPeak.
            reconstruction[iElement] = reconstruction[iElement] - peakReconstructions[iPeak][iElement];
            // The old value must be subtracted before it is overwritten, so reconstruction stays
            // the sum of all peaks.
            peakReconstructions[iPeak][iElement] = pVoigt(
                    xScale[iElement], peaks[iPeak][0], peaks[iPeak][1], peaks[iPeak][2], peaks[iPeak][3]
            );
            reconstruction[iElement] = reconstruction[iElement] + peakReconstructions[iPeak][iElement];
        }
    }

    /**
     * Adds a step of the specific size to optimized the parameter of the indicated peak.
     */
    private double[] addStepToPeak(int iPeak, int parameter, double factor, double minFactorBorder) {
        // Copied so trial values never change the stored peak.
        double[] peak = Arrays.copyOf(peaks[iPeak], 4);
        peak[parameter] += factor * minFactorBorder;
        return peak;
    }

    /**
     * Calculates the range of the step size.
     */
    private double[] getFactorBorders(int iPeak, int parameter) {
        double[] factorBorders = new double[2];
        // Offsets to each bound, scaled by stepSize. With 0.5, one search moves at most halfway
        // toward a bound.
        factorBorders[0] = (bounds[iPeak][parameter][0] - peaks[iPeak][parameter]) * this.stepSize;
        factorBorders[1] = (bounds[iPeak][parameter][1] - peaks[iPeak][parameter]) * this.stepSize;
        return factorBorders;
    }

    /**
     * Calculates the distance from the peak center at which a Lorentzian of the given width
     * drops to 1/100 of its maximum.
     */
    private double lorentzBorder(double width, double side) {
        // √99 ≈ 9.95, where 1 / (1 + 99) is 1/100 of the Lorentzian maximum. side is +1 or -1.
        return width * Math.sqrt(99.0) * side;
    }

    /**
     * Interpolation of the Pseudo Voigt function.
     *
     * @return: Intensity value of PseudoVoigt function.
     */
    private double pVoigt(double frequency, double position, double intensity, double width,
                          double ls) {
        // At v = 1 the Lorentzian term is 1/2, so width is its half width at half maximum.
        double v = Math.abs((frequency - position) / width);
        // ls = 0 gives the pure Lorentzian. ls weights gaussInterpolator's value against it, and
        // intensity scales both.
        return intensity * ((1-ls) / (1 + v*v)  + ls * gaussInterpolator.interpolate(v));
    }

    /**
     * Sets the fitIterations for the optimizer.
     * @param fitIteration fitIterations.
     */
    public void setFitIteration(int fitIteration) {
        // Read in run() to size the parameter sequence, so it must be set before run().
        this.fitIteration = fitIteration;
    }

    /**
     * Read by initializeBounds, so it takes effect only when called before run(). It replaces the
     * default bound for that parameter.
     */
    public void setTolerancePpm(double tolerancePpm) {
        this.tolerancePpm = tolerancePpm;
        tolerancePpmPresent = true;
    }

    public void setToleranceAmplRelative(double toleranceAmplRelative) {
        this.toleranceAmplRel = toleranceAmplRelative;
        this.toleranceAmplRelPresent = true;
    }

    public void setToleranceWidthRelative(double toleranceWidthRelative) {
        this.toleranceWidthRel = toleranceWidthRelative;
        this.toleranceWidthRelPresent = true;
    }

    /**
     * Absolute change of the line shape, clamped to [0, 1].
     */
    public void setToleranceLs(double toleranceLs) {
        this.toleranceLs = toleranceLs;
        this.toleranceLsPresent = true;
    }

    /**
     * Meaningful only after run(). Per peak window, compares summed reconstruction with summed
     * spectrum, caps each relative difference at 1 and averages. Example: two peaks off by 10% and
     * 30% give 80.
     */
    public double getMetric() {
        double totalFractionalDifference = 0;
        for (int[] peakBorder : peakBorders) {
            int indexFrom = peakBorder[0];
            int indexTo = peakBorder[1];
            double integralReconstruction = Arrays.stream(reconstruction, indexFrom, indexTo).sum();
            double integralSpectrum = Arrays.stream(spectrum, indexFrom, indexTo).sum();
            // Floor 1e-10 avoids division by zero or by a negative integral.
            double fractionalDifference = Math.abs(integralReconstruction - integralSpectrum) / Math.max(integralSpectrum, 1E-10);
            totalFractionalDifference += Math.min(fractionalDifference, 1.0);
        }
        return 100 * (1 - totalFractionalDifference / peakBorders.length);
    }

    private static final double POSITION_WIDTH_BOUND_PARAMETER = 1000 / 1.5;
    private static final double POSITION_BOUND_PARAMETER = 1;
    private static final double AMPLITUDE_BOUND_PARAMETER = 1.1;
    private static final double WIDTH_BOUND_MIN_FACTOR = 0.1;
    private static final double WIDTH_BOUND_MAX_FACTOR = 3.0;
    private static final double PEAK_BORDER_PARAMETER = 0.01;

    /**
     * Convergence level for diff in GSS.
     */
    private static final double[] CONVERGENCE_LEVEL = {1e-5, 1e-5, 5e-5, 1e-3};

    /**
     * Maximum of runs through golden section search.
     */
    private static final int MAX_ITER = 100;

    private static final int DEFAULT_ITER = 7;

    /**
     * The golden ratio minus 1, ≈ 0.618.
     */
    private static final double GOLDEN_RATIO = (1 + Math.sqrt(5)) / 2 - 1;

}
