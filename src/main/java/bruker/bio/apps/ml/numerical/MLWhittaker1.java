package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

/**
 * Whittaker smoothing, a form of discrete spline smoothing.
 * Solves (W+D'\lambda D)y=Wz
 */
public class MLWhittaker1 {

  private final int[] w;   // weights
  private final double lambda;
  // band matrix equation system for C and D
  double[] eqC;
  double[] eqD;

  public MLWhittaker1(int[] w, double lambda) {
    MLException.assume(lambda > 0, MLResources.msg("msg.whitNegativeLambda"));
    this.w = w.clone();
    this.lambda = lambda;
  }

  public double[] fit(double[] x) {
    MLException.assume(x.length == w.length, MLResources.msg("msg.whitNotSameLength"));
    if (eqC == null) {
      setupEquations();
    }
    int n = x.length;
    double[] result = new double[n];

    // forward substitution
    result[0] = w[0] * x[0];
    // Needs at least two samples; both arrays are used from index 1, index 0 stays unused.
    for (int i = 2; i < n; ++i) {
      result[i - 1] = w[i - 1] * x[i - 1] - eqC[i - 1] * result[i - 2];
    }
    result[n - 1] = (w[n - 1] * x[n - 1] - eqC[n - 1] * result[n - 2]) / eqD[n];

    // backward substitution
    for (int i = n - 1; 1 <= i; --i) {
      result[i - 1] = result[i - 1] / eqD[i] - eqC[i] * result[i];
    }

    return result;
  }

  /**
   * Calculates the auxiliary equation system for the whittaker smoothing.
   */
  private void setupEquations() {
    int n = w.length;
    eqC = new double[n + 1];
    eqD = new double[n + 1];

    // First-order differences give diagonal w + lambda at both ends, w + 2 * lambda inside and
    // off-diagonal -lambda.
    eqD[1] = w[0] + lambda;
    eqC[1] = -lambda / eqD[1];

    for (int i = 2; i < n; i++) {
      eqD[i] = w[i - 1] + 2 * lambda - eqC[i - 1] * eqC[i - 1] * eqD[i - 1];
      eqC[i] = -lambda / eqD[i];
    }
    eqD[n] = w[n - 1] + lambda - eqC[n - 1] * eqC[n - 1] * eqD[n - 1];

  }

}
