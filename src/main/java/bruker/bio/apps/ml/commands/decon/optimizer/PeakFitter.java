package bruker.bio.apps.ml.commands.decon.optimizer;

import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Class to execute the fitting of a sepectrum.
 */
public class PeakFitter implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {

    private static final MLLogger LOGGER = MLLogger.getLogger();

    private final int fitIteration;
    private final double tolerancePpm;
    private final double toleranceAmpRel;
    private final double toleranceWidthRel;
    private final double toleranceLs;

    private double metric;

    /**
     * Generate a PeakFitter operator.
     * @param fitIteration fitIterations for the fitting algorithm.
     * @param tolerancePpm Tolerance in ppm.
     * @param toleranceAmpRel tolerance in % of the peak amplitude.
     * @param toleranceWidthRel tolerance in % of the peak width.
     * @param toleranceLs tolerance for the lineshape parameter.
     */
    public PeakFitter(int fitIteration, double tolerancePpm, double toleranceAmpRel,
                      double toleranceWidthRel, double toleranceLs) {
        this.fitIteration = fitIteration;
        this.tolerancePpm = tolerancePpm;
        this.toleranceAmpRel = toleranceAmpRel;
        this.toleranceWidthRel = toleranceWidthRel;
        this.toleranceLs = toleranceLs;
    }

    /**
     * Fits the spectrum.
     * @param mlSpectrum the spectrum which to fit. 
     * @return The fitted spectrum.
     */
    @Override
    public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum) {

        LOGGER.log("Step 2: Peak fitting");

        // Generate input for fitting algorithm.
        double leftPpm = mlSpectrum.getLeftPpm();
        double rightPpm = mlSpectrum.getRightPpm();
        double baseFrequency = mlSpectrum.getBaseFrequencyMHz();
        double[] spectrum = mlSpectrum.getRealAmplitudes();
        // Copy handed to the optimizer and returned unchanged when empty.
        List<MLPeak> mlPeakList = new ArrayList<>(mlSpectrum.getPeaks());
        // Linear scale from leftPpm at index 0 to rightPpm at the last index. Example: size 5 from
        // 10 to 0 ppm gives 10, 7.5, 5, 2.5, 0.
        double[] scale = IntStream.range(0, mlSpectrum.getSize())
                .mapToDouble(i -> (leftPpm + i * (rightPpm - leftPpm) /
                        (mlSpectrum.getSize() - 1.)))
                .toArray();

        // Declare and apply optimizer.
        Optimizer optimizer =
                new Optimizer(leftPpm, rightPpm, baseFrequency, spectrum, scale, mlPeakList);
        optimizer.setFitIteration(fitIteration);
        // Double.MAX_VALUE means no tolerance for that parameter, so the optimizer keeps its
        // default bound. The same rule applies to the three checks below.
        if (tolerancePpm < Double.MAX_VALUE) {
            optimizer.setTolerancePpm(tolerancePpm);
        }
        if (toleranceAmpRel < Double.MAX_VALUE) {
            optimizer.setToleranceAmplRelative(toleranceAmpRel);
        }

        if (toleranceWidthRel < Double.MAX_VALUE) {
            optimizer.setToleranceWidthRelative(toleranceWidthRel);
        }

        if (toleranceLs < Double.MAX_VALUE) {
            optimizer.setToleranceLs(toleranceLs);
        }

        //Run optimizer.
        List<MLPeak> optimizedPeakList;
        // run() needs at least one peak because calculatePeakBorders throws on an empty list. The
        // constructor still runs and validates the peaks and spectrum.
        if (!mlPeakList.isEmpty()) {
            optimizedPeakList = optimizer.run();
            metric = optimizer.getMetric();
        } else {
            optimizedPeakList = mlPeakList;
        }

        // Create new spectrum with the optimized peaks.
        MLSpectrum1dComplex mlSpectrumFitted = new MLSpectrum1dComplex.Builder(mlSpectrum)
            .setPeaks(optimizedPeakList)
            .build();

        LOGGER.log("Finished Step 2");
        return mlSpectrumFitted;
    }

    /**
     * Get the calculated metrics.
     * @return the metric value.
     */
    public double getMetric() {
        // With no peaks, apply() leaves this unchanged: 0 on a new instance, otherwise the
        // previous result.
        return metric;
    }
}
