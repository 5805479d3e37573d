/*
 * Searches a box exhaustively for the minimum of a function. Each of the d ranges is split into ns
 * evenly spaced points including both ends, all ns^d combinations are evaluated, and the first
 * point with the lowest value is returned.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

// this is a curse of dimensionality
public class MLGridOptimize {
    private MLGridOptimize() {
    }

    public static double[] gridOptimize(ToDoubleFunction<Double[]> func, double[][] ranges, int ns) {
        int dimensions = ranges.length;
        int functionEvaluations = 1;
        for (double[] range : ranges) {
            MLException.assume(range.length == 2, MLResources.msg("msg.gridOptiNotRange2"));
            functionEvaluations *= ns;
        }

        double valueMin = Double.MAX_VALUE;
        double[] posMin = new double[dimensions];

        for (int i = 0; i < functionEvaluations; i++) {
            Double[] pos = new Double[dimensions];
            int k = i;
            for (int j = 0; j < dimensions; j++) {
                // Index i is read as a base-ns number whose digit j picks the point in dimension
                // j, so dimension 0 changes fastest; with ns = 3 and range [0, 1] the points are
                // 0, 0.5, 1.
                pos[j] = ranges[j][0] + (k % ns) * (ranges[j][1] - ranges[j][0]) / (ns - 1);
                k /= ns;
            }
            double value = func.applyAsDouble(pos);
            // The strict comparison keeps the earliest point among equal minima.
            if (value < valueMin) {
                valueMin = value;
                posMin = Arrays.stream(pos).mapToDouble(Double::doubleValue).toArray();
            }
        }
        return posMin;
    }
}
