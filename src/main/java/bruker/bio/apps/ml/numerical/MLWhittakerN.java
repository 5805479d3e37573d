/*
 * Smooths a weighted series by solving a banded system whose matrix is the weights over lambda
 * plus D'D, with D the order-th difference operator, and whose right side is the weighted data
 * over lambda. The first fit call builds the band matrix and factors it in place as L times
 * diagonal times L', with L unit lower. Later calls reuse that factor and run only the
 * substitutions. Band rows are 1-based, and column k holds the entry k places right of the
 * diagonal.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

/**
 * Whittaker smoothing, a form of discrete spline smoothing.
 *
 * Implementation for arbitrary order: solves (W+D'\lambda D)y=Wz
 */
public class MLWhittakerN {
  private final int[] w;     // dataset weights
  private final double lambda;
  private final int order;   // order of the difference penalty
  private final int n;       // number of data points
  private       double[][] bandMatrix;

  public MLWhittakerN(int[] w, double lambda, int order) {
    MLException.assume(lambda > 0, MLResources.msg("msg.whitNegativeLambda"));
    // Band rows and difference coefficients have six slots, which bounds the band width at
    // order+1.
    MLException.assume(order < 6, MLResources.msg("msg.whitOrderTooHigh"));
    this.w = w.clone();
    this.lambda = lambda;
    this.order = order;
    n = w.length;
  }

  public double[] fit(double[] x) {
    MLException.assume(x.length == w.length, MLResources.msg("msg.whitNotSameLength"));
    if (bandMatrix == null) {
      setupEquations();
    }

    double[] result = new double[n];
    double a;
    // forward substitution
    for (int i = 1; i <= n; i++) {
      // Forward substitution with the unit factor.
      a = w[i - 1] * x[i - 1] / lambda;
      for (int j = Math.max(i - order, 1); j <= (i - 1); j++) {
        a = a - result[j - 1] * bandMatrix[j][i - j];
      }
      result[i - 1] = a;
    }

    // back substitution
    for (int i = n; i >= 1; i--) {
      // Divides by the pivot, then removes the later unknowns through the transposed factor.
      a = result[i - 1] / bandMatrix[i][0];
      for (int j = (i + 1); j <= Math.min(i + order, n); j++) {
        a = a - result[j - 1] * bandMatrix[i][j - i];
      }
      result[i - 1] = a;
    }

    return result;
  }

  /**
    Calculates the auxiliary equation system for the whittaker smoothing.
  */
  private void setupEquations() {
    constructBandMatrix();
    choleskyDecomposition();
  }

  //calculates the cholesky factorsation of a band matrix
  private void choleskyDecomposition() {
    double a;
    for (int i = 1; i <= n; i++) {
      a = bandMatrix[i][0];
      for (int j = Math.max(i - order, 1); j <= (i - 1); j++) {
        // Pivot d_i is a_ii minus the sum of d_j times L(i,j) squared over earlier rows in the
        // band.
        a -= bandMatrix[j][0] * bandMatrix[j][i - j] * bandMatrix[j][i - j];
      }
      bandMatrix[i][0] = a;
      for (int j = (i + 1); j <= Math.min(i + order, n); j++) {
        a = bandMatrix[i][j - i];
        for (int m = Math.max(j - order, 1); m <= (i - 1); m++) {
          a -= bandMatrix[m][0] * bandMatrix[m][i - m] * bandMatrix[m][j - m];
        }
        // Stores the unit factor entry L(j,i) in row i at slot j-i.
        bandMatrix[i][j - i] = a / bandMatrix[i][0];
      }
    }
  }

  private void constructBandMatrix() {
    bandMatrix = new double[n + 1][6];
    double[] diffCoeff = diff(order);
    double[] v = new double[n + 6];

    // v[k] is 1 only for order < k <= n, so each sum includes only difference rows that fit inside
    // the series.
    for (int i = 1; i <= (n + order); i++) {
      v[i] = 1.0;
      if (i <= order || i > n) {
        v[i] = 0.0;
      }
    }
    for (int i = 1; i <= n; i++) {
      for (int j = 0; j <= Math.min(n - i, order); j++) {
        double a = 0.0;
        if (j == 0) {
          a = w[i - 1] / lambda;
        }
        for (int m = j; m <= order; m++) {
          // Accumulates the (i, i+j) entry of D'D.
          a += v[i + m] * diffCoeff[m] * diffCoeff[m - j];
        }
        bandMatrix[i][j] = a;
      }
    }
  }

  /**
   * forward difference
   */
  private double[] diff(int order) {
    // Repeated differencing gives the order-th difference coefficients; for order 2 this yields 1,
    // -2, 1.
    double[] diffCoeff = new double[6];
    diffCoeff[0] = 1;
    for (int i = 1; i <= order; i++) {
      for (int j = order; j >= 1; j--) {
        diffCoeff[j] -= diffCoeff[j - 1];
      }
    }
    return diffCoeff;
  }

}
