/*
 * Fits samples y, taken at fixed positions x, with a sum of Chebyshev polynomials up to the given
 * degree. The positions are copied at construction, rescaled to [-1, 1] and turned into a design
 * matrix on the first fit, which later fits reuse. The coefficients come from MLRegression and are
 * kept for getCoefficients.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;

public class MLChebyshev {
    private final int degree;
    private final double[] x;
    private double[][] designMatrix;
    private double[] coefficients;

    public MLChebyshev(int degree, double[] x) {
        MLException.assume(degree > 0, MLResources.msg("msg.chebyOrderLarger0"));
        this.degree = degree;
        this.x = x.clone();
    }

    public double[] fit(double[] y) {
        MLException.assume(x.length == y.length, MLResources.msg("msg.chebyWrongSize"));
        if (designMatrix == null)
            createDesignMatrix();
        this.coefficients = new MLRegression(designMatrix, y).getAlpha();

        double[] yFit = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            // Each fitted value is one design-matrix row times the coefficients.
            for (int j = 0; j < degree + 1; j++)
                yFit[i] += designMatrix[i][j] * coefficients[j];
        }
        return yFit;
    }

    public double[] getCoefficients() {
        return coefficients.clone();
    }


    private void createDesignMatrix() {
        double xMin = Arrays.stream(x).min().orElse(0);
        double xMax = Arrays.stream(x).max().orElse(0);
        // (2v - xMin - xMax) / (xMax - xMin) maps xMin to -1 and xMax to 1; e.g. x from 0 to 10
        // gives z = 0.2 at v = 6.
        double[] z = Arrays.stream(x).map(v -> (v - xMin - (xMax - v)) / (xMax - xMin)).toArray();

        designMatrix = new double[x.length][degree + 1];

        for (int i = 0; i < degree + 1; i++) {
            for (int j = 0; j < x.length; j++) {
                if (i == 0)
                    designMatrix[j][i] = 1.0;
                else if (i == 1)
                    designMatrix[j][i] = z[j];
                else {
                    // Recurrence T_i = 2 z T_{i-1} - T_{i-2}; at z = 0.5 it gives 1, 0.5, -0.5.
                    designMatrix[j][i] = 2 * z[j] * designMatrix[j][i - 1] - designMatrix[j][i - 2];
                }
            }
        }
    }
}
