/*
 * Estimates the noise level of a real 1D spectrum as the median standard deviation of fixed-length
 * windows that lie wholly outside the integration regions. analyse first builds a 0/1 mask of
 * those regions with getSignalRegion. It then slides a window one point at a time over the
 * amplitudes, skips any window that touches the mask, and keeps each positive sample deviation
 * from stdDeviation. Spectra shorter than one window fall back to the deviation of all points, and
 * an empty result raises an MLException.
 */
package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EstimateNoise implements MLSpectrumAnalysis<MLSpectrum1dReal, Double> {

    /**
     * Window length in points; with 1000 amplitudes the loop visits 937 window starts, 0 to 936.
     */
    public static final int PATCH_LENGTH = 64;
    private static final double RANGE_EPS = 1e-6; // const of offsettting integration ranges

    @Override
    public Double analyse(MLSpectrum1dReal mlSpectrum1dReal) {
        // Loop over an equi distant 'sliding' patches

        double[] amplitudes = mlSpectrum1dReal.getAmplitudes();

        int[] signalRegion = getSignalRegion(mlSpectrum1dReal);

        List<Double> values = new ArrayList<>();
        // The mask is read at indexes up to amplitudes.length - 1, so it must be at least as long
        // as the amplitude array.
        for (int i = 0; i < amplitudes.length - PATCH_LENGTH + 1; i++) {
            boolean isSignalRegion = false;
            for (int j = 0; j < PATCH_LENGTH; j++) {
                if (signalRegion[i + j] != 0) {
                    isSignalRegion = true;
                    break;
                }
            }

            if (!isSignalRegion) {
                double[] patch = new double[PATCH_LENGTH];
                System.arraycopy(amplitudes, i, patch, 0, PATCH_LENGTH);

                double std = stdDeviation(patch);
                // Windows with zero deviation, such as flat or zeroed stretches, are dropped so
                // they cannot pull the median down to zero.
                if (std > 0) {
                    values.add(std);
                }
            }
        }

        if (amplitudes.length < PATCH_LENGTH) {
            // Make sure that very short spectra are handled anyhow
            values.add(stdDeviation(amplitudes));
        }

        if (values.isEmpty()) {
            throw new MLException(MLResources.msg("msg.noiseEstimateNoPoints"));
        }

        // Return median value
        values.sort(Comparator.naturalOrder());
        // For an even count this takes the upper of the two middle values: with four values, index
        // 2 is returned.
        return values.get(values.size() / 2);
    }

    private int[] getSignalRegion(MLSpectrum1dReal mlSpectrum1dReal) {
        int[] signalRegion = new int[mlSpectrum1dReal.getSize()];
        for (MLRegion s : mlSpectrum1dReal.getIntRng()) {
            // The tiny offset breaks rounding ties inward: a computed index of 3.5 gives 4 on the
            // left edge and 3 on the right edge, so a point exactly halfway is not marked.
            int indexLeft = (int) Math.round(mlSpectrum1dReal.getIndexFromPpm(s.getLeftPpm()) + RANGE_EPS);
            int indexRight = (int) Math.round(mlSpectrum1dReal.getIndexFromPpm(s.getRightPpm()) - RANGE_EPS);
            // Edges are clamped to the array, and nothing is marked when the left index is above
            // the right one.
            for (int i = Math.max(0, indexLeft); i <= Math.min(indexRight, mlSpectrum1dReal.getSize() - 1); i++) {
                signalRegion[i] = 1;
            }
        }
        return signalRegion;
    }

    /**
     * Calculate the sample standard deviation.
     *
     * @param data array of data points
     * @return non-negative std, 0 if data has less than two elements
     */
    private double stdDeviation(double[] data) {
        if (data.length < 2) {
            return 0.0;
        }

        double mean = 0.0;
        for (double d : data) {
            mean += d;
        }
        mean /= data.length;

        double sqDiff = 0;
        for (double d : data) {
            sqDiff += (d - mean) * (d - mean);
        }
        // we know that data.length >= 2 here => no division by zero
        sqDiff /= (data.length - 1.0);

        // Example: {1, 3} gives mean 2 and squared sum 2, which is divided by 1, so the result is
        // about 1.414.
        return Math.sqrt(Math.max(0.0, sqDiff));
    }
}
