package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.stream.IntStream;

/**
 * Savitzky-Golay Filter implementation based on Gram polynomials.
 */
public class MLSavGolay {

  private final static int TYPE = 0;
  private final int windowLength;
  private final int polyOrder;
  private final int deriv;

  private double[] coefficients;  // scalar factors

  /**
   * Sets up a Savitzky-Golay Filter
   * @param windowLength the size of the moving window (odd!)
   * @param polyOrder    the order of the polynomial
   * @param deriv        the order of the derivative
   */
  public MLSavGolay(int windowLength, int polyOrder, int deriv) {
    MLException.assume(windowLength % 2 != 0, MLResources.msg("msg.SavGolEvenWindow"));
    // Bounds accepted for the window length and polynomial order.
    MLException.assume(windowLength < 130 && polyOrder < 8, MLResources.msg("msg.SavGolSize"));
    MLException.assume(deriv >= 0, MLResources.msg("msg.SavGolDeriv"));
    this.windowLength = windowLength;
    this.polyOrder = polyOrder;
    this.deriv = deriv;
  }

  /**
   * Gets the filter coefficients
   * @return the coefficients
   */
  public double[] getCoefficients() {
    if (coefficients == null) {
      coefficients = new double[windowLength];
      // window extension, i.e. the radius of the moving window
      int m = (windowLength - 1) / 2;
      for (int i = -m; i <= m; i++) {
        coefficients[i + m] = weight(i, m, polyOrder);
      }
    }
    // A copy, so callers cannot alter the cached coefficients.
    return coefficients.clone();
  }

  public double[] fit(double[] x) {
    double[] kernel = getCoefficients();

    double[] revKernel = IntStream.rangeClosed(1, kernel.length)
                                  .mapToDouble(i -> kernel[kernel.length - i])
                                  .toArray();

    // x must be non-empty, since its first and last samples are read and passed on as edge values.
    return MLConvolve1d.convolve(x, revKernel, x[0], x[x.length-1]);
  }

  //
  // Helper Methods from here on
  // =========================================================

  private double weight(int i, int m, int n) {
    double sum = 0;
    for (int k = 0; k <= n; k++) {
      // The second Gram polynomial is taken at the window centre with the derivative order, so
      // deriv decides the kind of estimate.
      sum += (2 * k + 1) * (genfact(2 * m, k) / genfact(2 * m + k + 1, k + 1))
             * grampoly(i, m, k, 0) * grampoly(0, m, k, deriv);
    }
    return sum;
  }

  /**
   * calculate generalized factorial (a)_b
   */
  private double genfact(int a, int b) {
    double gf = 1.0;
    // Product of the b factors ending at a, e.g. genfact(5, 2) = 4 * 5 = 20; b = 0 gives 1.
    for (int j = a - b + 1; j <= a; ++j) {
      gf *= j;
    }
    return gf;
  }

  /**
   * Evaluate Gram Polynomial
   */
  private double grampoly(int i, int m, int k, int s) {
    double g = 0;  // initialize return value
    // Terms with k < 0, or k == 0 and s != 0, are zero, which ends the recursion on k - 2 and s -
    // 1.
    if (k > 0) {
      g = (double) (4 * k - 2) / (k * (2 * m - k + 1))
          * (i * grampoly(i, m, k - 1, s) + s * grampoly(i, m, k - 1, s - 1))
          - (double) ((k - 1) * (2 * m + k)) /
            (k * (2 * m - k + 1)) * grampoly(i, m, k - 2, s);
    } else if (k == 0 && s == 0) {
      g = 1.0;
    }
    return g;
  }

}
