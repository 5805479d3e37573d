/*
 * Fits least squares coefficients for an m-by-n matrix and a target vector by Householder QR
 * factorization. The constructor stores copies of both inputs. The first getAlpha call runs
 * qrDecomposition, which overwrites the matrix copy with the Householder vectors and R and keeps
 * R's diagonal in rDiagonal. It then runs solve, which applies the same reflections to the target
 * copy and back-substitutes, and the result is cached in alpha.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;

/**
 * Implements a linear least squares regression based on a QR factorization
 */
public class MLRegression {

  private final double[][] mRegression;
  private final double[] yRegression;
  private double[] rDiagonal;
  private double[] alpha;  // scalar factors

  public MLRegression(double[][] mRegression, double[] yRegression) {
    MLException.assume(mRegression.length == yRegression.length, MLResources.msg("msg.RegressionWrongSize"));
    this.yRegression = yRegression.clone();
    this.mRegression = new double[mRegression.length][];
    for (int i = 0; i < mRegression.length; i++) {
      this.mRegression[i] = mRegression[i].clone();
    }
  }

  /**
   * Gets the least squares coefficients, one per column of the regression matrix.
   *
   * @return the coefficients
   */
  public double[] getAlpha() {
    // The factorization and the solve consume the stored copies in place, so they run once, in
    // this order, and later calls only return a copy of the cached result.
    if (alpha == null) {
      qrDecomposition();
      solve();
    }
    return alpha.clone();
  }

  private void qrDecomposition() {
    int m = mRegression.length;
    int n = mRegression[0].length;

    rDiagonal = new double[n];

    // Column major matrix
    double[] qr = new double[m * n];
    for (int i = 0; i < m; i++) {
      for (int j = 0; j < n; j++) {
        qr[i + j * m] = mRegression[i][j];
      }
    }

    // Main loop.
    for (int k = 0; k < n; k++) {
      // Compute 2-norm of k-th column without under/overflow.
      double norm2 = 1.0;
      double scale = 0.0;  // scaling factor
      for (int i = k; i < m; i++) {
        double absx = Math.abs(qr[i + k * m]);
        if (absx != 0.0) {
          if (scale < absx) {
            norm2 = 1.0 + norm2 * (scale / absx) * (scale / absx);
            scale = absx;
          } else {
            norm2 += (absx / scale) * (absx / scale);
          }
        }
      }
      norm2 = scale * Math.sqrt(norm2);

      if (norm2 != 0.0) {
        // Form k-th Householder vector.
        if (qr[k + k * m] < 0.0) {
          // Matching the sign of the diagonal entry keeps the 1.0 added below from cancelling.
          norm2 = -norm2;
        }
        for (int i = k; i < m; i++) {
          qr[i + k * m] /= norm2;
        }
        qr[k + k * m] += 1.0;

        // Apply transformation to remaining columns.
        for (int j = k + 1; j < n; j++) {
          double s = 0.0;
          for (int i = k; i < m; i++) {
            s += qr[i + k * m] * qr[i + j * m];
          }
          // Applies the reflection I - v v'/v_k, which works because v_k equals v'v/2 after this
          // normalization.
          s = -s / qr[k + k * m];
          for (int i = k; i < m; i++) {
            qr[i + j * m] += s * qr[i + k * m];
          }
        }
      }
      // A zero column leaves zero here, and solve reports that as not full rank.
      rDiagonal[k] = -norm2;
    }

    for (int i = 0; i < m; i++) {
      for (int j = 0; j < n; j++) {
        // The matrix copy now holds the Householder vectors on and below the diagonal and the rest
        // of R above it.
        mRegression[i][j] = qr[i + j * m];
      }
    }
  }

  private void solve() {
    int n = mRegression[0].length;
    int m = mRegression.length;

    // Check for singularity in R.
    for (int i = 0; i < n; i++) {
      if (rDiagonal[i] == 0.0) {
        throw new MLException(MLResources.msg("msg.RegressionNotFullRank"));
      }
    }

    // Compute Y = transpose(Q)*Y.
    for (int k = 0; k < n; k++) {
      double s = 0.0;
      for (int i = k; i < m; i++) {
        s += mRegression[i][k] * yRegression[i];
      }
      // This is the same reflection as in the factorization, now applied to the target copy.
      s = -s / mRegression[k][k];
      for (int i = k; i < m; i++) {
        yRegression[i] += s * mRegression[i][k];
      }
    }
    // Solve R*X=Y;
    for (int k = n - 1; k >= 0; k--) {
      // Back substitution with R takes the diagonal from rDiagonal and the upper entries from the
      // matrix copy.
      yRegression[k] = yRegression[k] / rDiagonal[k];
      for (int i = 0; i < k; i++) {
        yRegression[i] -= yRegression[k] * mRegression[i][k];
      }
    }
    // Only the first n entries are coefficients.
    alpha = Arrays.copyOf(yRegression, n);
  }
}
