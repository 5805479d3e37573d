/*
 * Scales a real 1D spectrum so that its largest amplitude inside a chosen ppm window becomes 1,
 * then clamps every amplitude to -1..1. The window is either the whole spectrum or the spectrum
 * minus bands around each solvent or impurity signal; Range.removeRanges merges those bands and
 * subtracts them. apply stores the window in a field, so getNormalizationRegion reflects the
 * latest call.
 */
package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLSolventImpurity;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Normalize implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    private final List<MLSolventImpurity> mlSolventImpurityList;
    private final boolean fullRange;
    /**
     * Overwritten by each apply call and null before the first one.
     */
    private List<Range> normalizationRegion;
    
    
    public Normalize(List<MLSolventImpurity> mlSolventImpurityList, boolean fullRange) {
        this.mlSolventImpurityList = mlSolventImpurityList;
        this.fullRange = fullRange;
    }

    /**
     * Range requires start below end, so the spectrum's right ppm must be below its left ppm,
     * otherwise the Range constructor throws.
     */
    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum1dReal) {

        // create full spectrum range and remove solvent/impurities
        Range fullSpectrum = new Range(
                mlSpectrum1dReal.getRightPpm(),
                mlSpectrum1dReal.getLeftPpm());

        if (fullRange) {
            normalizationRegion = Collections.singletonList(fullSpectrum);
        } else {
            List<Range> exclusionRegion = getExclusionRegion(mlSolventImpurityList,
                    mlSpectrum1dReal.getBaseFrequencyMHz());
            normalizationRegion = Range.removeRanges(fullSpectrum, exclusionRegion);
        }

        double maxAmplitude = getMaxAmplitude(mlSpectrum1dReal,
                normalizationRegion);

        // The absolute value keeps each amplitude's sign even when the window's maximum is
        // negative; a maximum of 250 gives 0.004.
        double scaling = Math.abs(1.0d / maxAmplitude);

        // replace NaN and Infinity by +1
        if (!Double.isFinite(scaling)) {
            // A zero maximum makes the scaling infinite, so amplitudes are then left unscaled
            // apart from the clamp.
            scaling = 1.0d;
        }
        
        return new MLSpectrum1dReal.Builder(mlSpectrum1dReal)
                .setAmplitudes(scaleAmplitudes(
                        mlSpectrum1dReal.getAmplitudes(),
                        scaling))
                .build();
    }
    
    protected List<Range> getNormalizationRegion() {
        return Collections.unmodifiableList(normalizationRegion);
    }
    
    private List<Range> getExclusionRegion(
            List<MLSolventImpurity> mlSolventImpurityList,
            double baseFrequencyMHz) {
        List<Range> exclusionRegion = new ArrayList<>();

        for(MLSolventImpurity multiplet : mlSolventImpurityList) {
            double shiftPpm = multiplet.getShift();
            double minOffsetHz = -multiplet.getCoupling();
            double maxOffsetHz = multiplet.getCoupling();
            double tolerancePpm;

            // special treatment for large water peak
            if(multiplet.getType().equals("Residual water")) {
                // Matched by exact string equality, so any other type text gets the narrower 0.15
                // ppm tolerance.
                tolerancePpm = 0.5;
            } else {
                tolerancePpm = 0.15;
            }
            
            // add delta parameter to make sure peak is excluded entirely
            // shift in transmitter frequency might also be accounted for here
            double deltaHz = 20.0;

            // Example: residual water at 4.7 ppm with coupling 0 at 500 MHz excludes 4.7 - 0.5 -
            // 0.04 = 4.16 up to 5.24 ppm.
            double minShiftPpm = shiftPpm - tolerancePpm + (minOffsetHz - deltaHz) / baseFrequencyMHz;
            double maxShiftPpm = shiftPpm + tolerancePpm + (maxOffsetHz + deltaHz) / baseFrequencyMHz;

            exclusionRegion.add(new Range(minShiftPpm, maxShiftPpm));
        }

        return exclusionRegion;
    }

    private double getMaxAmplitude(MLSpectrum1dReal mlSpectrum1dReal,
                                   List<Range> normalizationRegion) {
        double maxAmplitude = Double.NEGATIVE_INFINITY;

        // find peak by iterating over all data points in single calculated regions
        for (Range r : normalizationRegion) {
            // get matching indices for individual ranges
            int lowIdx  = (int) Math.ceil(mlSpectrum1dReal.getIndexFromPpm(r.getEnd()));
            // lowIdx comes from the range end, the higher ppm, so points are visited only when the
            // index falls as ppm rises. ceil and floor keep both ends inside the range.
            int highIdx = (int) Math.floor(mlSpectrum1dReal.getIndexFromPpm(r.getStart()));

            // find local peak
            for (int i = lowIdx; i <= highIdx; i++) {
                double amplitude = mlSpectrum1dReal.getAmplitude(i);

                if (amplitude > maxAmplitude) {
                    maxAmplitude = amplitude;
                }
            }
        }

        return maxAmplitude;
    }

    private double[] scaleAmplitudes(double[] amplitudes, double scaling) {
        double[] scaledArray = new double[amplitudes.length];

        for (int i = 0; i < amplitudes.length; i++) {
            // Example: scaling 0.004 turns -300 into -1.2, which is clamped to -1. A non-finite
            // product takes +1 or -1 from the input's sign, and a NaN input gets -1 because NaN >
            // 0 is false.
            double scaledValue = scaling * amplitudes[i];
 
            // in case of strange scaling results, replace by new default
            if (Double.isFinite(scaledValue)) {
                // assure again that values are in range +/-1
                scaledValue = Math.max(Math.min(scaledValue, 1.0d), -1.0d);
            } else if (amplitudes[i] > 0) {
                // take max value for positive input
                scaledValue = 1.0d;
            } else {
                // take min value for negative or zero input
                scaledValue = -1.0d;
            }
            scaledArray[i] = scaledValue;
        }

        return scaledArray;
    }
}
