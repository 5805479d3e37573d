/*
 * Smooths a series of nPoints equally spaced samples with penalised splines of the given degree.
 * The basis matrix is built once, lazily, from truncated powers and finite differences. fit stacks
 * the rows for samples with non-zero weight on top of sqrt(lambda)-scaled second-difference rows,
 * solves the system with MLRegression, and evaluates the spline at every sample position.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.stream.IntStream;

public class MLPSpline {
    private final int nPoints;
    private final int nBasis;
    private final int degree;
    private double[][] mRegression;
    private double[] yRegression;
    private double[][] mBasis;
    private double[] alpha;

    public MLPSpline(int nPoints, int nBasis, int degree) {
        this.nPoints = nPoints;
        this.nBasis = nBasis;
        this.degree = degree;
    }

    public double[] getAlpha() {
        return alpha.clone();
    }

    public double[][] getmBasis() {
        if (mBasis == null)
            setupMBasis();
        return mBasis;
    }

    public double[] fit(double[] x, int[] w, double lambda) {
        MLException.assume(nPoints == x.length, MLResources.msg("msg.pSplineNotSameLength"));
        MLException.assume(nPoints == w.length, MLResources.msg("msg.pSplineNotSameLength"));

        setupRegressionProblem(x, w, lambda);
        alpha = new MLRegression(mRegression, yRegression).getAlpha();

        // Zero-weight positions are evaluated too, so they also get spline values.
        double[] xInterpol = new double[mBasis.length];
        for (int i = 0; i < mBasis.length; i++) {
            double s = 0.0;
            for (int j = 0; j < alpha.length; j++)
                s += mBasis[i][j] * alpha[j];
            xInterpol[i] = s;
        }
        return xInterpol;
    }

    private void setupRegressionProblem(double[] x, int[] w, double lambda) {
        int n = nPoints;

        mRegression = new double[n + nBasis + degree - 2][nBasis + degree];
        yRegression = new double[n + nBasis + degree - 2];

        if (mBasis == null)
            setupMBasis();

        // Only whether w[i] is zero matters; zero-weight rows stay all-zero with target zero. For
        // example, w = [1, 0, 3] copies rows 0 and 2.
        for (int i = 0; i < n; i++)
            if (w[i] != 0) {
                mRegression[i] = mBasis[i].clone();
                yRegression[i] = x[i];
            }

        for (int i = 0; i < nBasis + degree - 2; i++) {
            // Penalty row i holds sqrt(lambda) times 1, -2, 1 on coefficients i to i + 2, so when
            // squared it weighs lambda times the second difference.
            double sqrt = Math.sqrt(lambda);
            mRegression[i + n][i] = sqrt;
            mRegression[i + n][i + 1] = -2.0 * sqrt;
            mRegression[i + n][i + 2] = sqrt;
        }
    }

    private void setupMBasis() {
        int n = nPoints;
        mBasis = new double[n][nBasis + degree];

        // Knot spacing in sample units; e.g. 101 points and 10 basis intervals give dx = 10.
        double dx = (double) (n - 1) / nBasis;
        // (-1)^(degree+1) / (degree! * dx^degree) scales the differenced truncated powers into
        // B-splines.
        double scale = Math.pow(-1.0, degree + 1) / (IntStream.rangeClosed(1, degree).reduce(1, (a, b) -> a * b) * Math.pow(dx, degree));

        double[][] mPower = matrixPower(n, dx);
        double[] diff = diffCoeff(degree + 1);

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < nBasis + degree; j++) {
                double s = 0.0;
                for (int p = 0; p < degree + 2; p++) {
                    s += diff[p] * mPower[i][j + p];
                }
                mBasis[i][j] = scale * s;
            }
        }
    }

    private double[][] matrixPower(int n, double dx) {
        double[] t = new double[nBasis + 2 * degree + 1];
        for (int i = 0; i < t.length; i++) {
            // Knots start degree intervals before sample 0; with degree 3 and dx = 10 they run
            // -30, -20, and so on.
            t[i] = (i - degree) * dx;
        }

        double[][] mPower = new double[n][t.length];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < t.length; j++)
                mPower[i][j] = Math.pow(i - t[j], degree) * (i > t[j] ? 1 : 0);

        return mPower;
    }

    private double[] diffCoeff(int n) {
        double[] d = new double[n + 1];
        d[n] = 1;
        // Each pass replaces d with its differences; n = 2 gives 1, -2, 1 and n = 3 gives -1, 3,
        // -3, 1.
        for (int i = 1; i <= n; i++) {
            for (int j = n; j >= 1; j--) {
                d[n - j] = d[n - j] - d[n - j + 1];
            }
        }
        return d;
    }
}
