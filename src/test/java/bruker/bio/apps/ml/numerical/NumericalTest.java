/*
 * Checks the numerical classes against direct computation or hand-worked values: the FFT against a
 * plain DFT and its inverse, the Hilbert transform, Fourier resampling, direct and FFT
 * convolution, Savitzky-Golay, Whittaker and P-spline smoothing, Nelder-Mead and grid
 * minimisation, and Chebyshev and linear regression fits. Each group also checks the exact
 * MLException message for a bad argument through the message helper. Random inputs come from fixed
 * seeds, so a failure repeats on every run.
 */
package bruker.bio.apps.ml.numerical;

import bruker.bio.apps.ml.api.MLException;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The numerical routines against values known by hand or computed directly.
 */
class NumericalTest {

    static double[] random(int n, long seed) {
        // A fixed seed gives the same n values, uniform in [-1, 1), on every run.
        return new Random(seed).doubles(n, -1, 1).toArray();
    }

    static double[] sample(int n, DoubleUnaryOperator f) {
        // f is applied to the indices 0 to n - 1; callers scale the index themselves, as in i /
        // 32.0.
        return IntStream.range(0, n).mapToDouble(i -> f.applyAsDouble(i)).toArray();
    }

    static String message(Runnable call) {
        // call::run adapts the Runnable to the executable assertThrows takes; the message is
        // returned so tests can compare the whole text.
        return assertThrows(MLException.class, call::run).getMessage();
    }

    // ---- Fourier transforms ----

    @Test
    void fftMatchesADirectDftAndInvertsBack() {
        // One length is a power of two and one is not, so both kinds are checked.
        for (int n : new int[]{8, 12}) {
            double[] r = random(n, 1);
            double[] i = random(n, 2);
            double[] fr = new double[n];
            double[] fi = new double[n];
            MLFft.fft(r, i, fr, fi);
            for (int k = 0; k < n; k++) {
                double sumR = 0;
                double sumI = 0;
                for (int j = 0; j < n; j++) {
                    // The forward transform uses exp(-2 pi i j k / n); multiplying (r + i i) by
                    // (cos + i sin) gives the real part r cos - i sin and the imaginary part r sin
                    // + i cos below.
                    double angle = -2 * Math.PI * j * k / n;
                    sumR += r[j] * Math.cos(angle) - i[j] * Math.sin(angle);
                    sumI += r[j] * Math.sin(angle) + i[j] * Math.cos(angle);
                }
                assertEquals(sumR, fr[k], 1e-9, "real part of bin " + k + " for n = " + n);
                assertEquals(sumI, fi[k], 1e-9, "imaginary part of bin " + k + " for n = " + n);
            }
            double[] backR = new double[n];
            double[] backI = new double[n];
            // The round trip must give the input back, so ifft is expected to include the 1/n
            // scaling.
            MLFft.ifft(fr, fi, backR, backI);
            assertArrayEquals(r, backR, 1e-9);
            assertArrayEquals(i, backI, 1e-9);
        }
        assertEquals("FFT real and imaginary input differ in length",
                message(() -> MLFft.fft(new double[8], new double[4], new double[8], new double[8])));
        assertEquals("FFT output arrays must have the length of the input arrays",
                message(() -> MLFft.ifft(new double[8], new double[8], new double[4], new double[8])));
    }

    @Test
    void hilbertOfACosineIsASine() {
        int n = 64;
        // The cosine makes exactly 5 whole cycles in 64 points, so the discrete Hilbert transform
        // gives the matching sine to 1e-9.
        double[] hilbert = MLHilbert.hilbert(sample(n, i -> Math.cos(2 * Math.PI * 5 * i / n)));
        assertArrayEquals(sample(n, i -> Math.sin(2 * Math.PI * 5 * i / n)), hilbert, 1e-9);
    }

    @Test
    void resampleKeepsABandLimitedSignal() {
        // The frequencies are 0, 3 and 5 cycles per unit, all below the Nyquist limits of the
        // 32-point and 80-point grids (16 and 40), so resampling in either direction must
        // reproduce the directly sampled values.
        DoubleUnaryOperator signal = t -> 1 + Math.cos(2 * Math.PI * 3 * t) + 0.5 * Math.sin(2 * Math.PI * 5 * t);
        double[] coarse = sample(32, i -> signal.applyAsDouble(i / 32.0));
        double[] fine = sample(80, i -> signal.applyAsDouble(i / 80.0));
        assertArrayEquals(fine, MLResample.resample(coarse, 80), 1e-9);
        assertArrayEquals(coarse, MLResample.resample(fine, 32), 1e-9);
    }

    @Test
    void directAndFftConvolutionAgree() {
        // Centred on the input: the full convolution [0, 1, 2.5, 4, 1.5] less its first and last point.
        assertArrayEquals(new double[]{1, 2.5, 4}, MLConvolve1d.convolve(new double[]{1, 2, 3}, new double[]{0, 1, 0.5}), 1e-12);
        // Odd and even input lengths are both checked with a random 5-tap kernel; the two methods
        // must agree to 1e-9.
        for (int n : new int[]{20, 21}) {
            double[] x = random(n, 3);
            double[] k = random(5, 4);
            assertArrayEquals(MLConvolve1d.convolve(x, k), MLFftConvolve.convolve(x, k), 1e-9, "length " + n);
        }
    }

    // ---- smoothing ----

    @Test
    void savitzkyGolayReproducesACubic() {
        double[] cubic = sample(30, x -> 0.01 * x * x * x - 0.3 * x * x + 2 * x - 5);
        // A cubic local fit over a 7-point window reproduces a cubic exactly wherever the whole
        // window lies inside the data.
        double[] fit = new MLSavGolay(7, 3, 0).fit(cubic);
        // The three points at either end see the edge values beyond the data.
        assertArrayEquals(Arrays.copyOfRange(cubic, 3, 27), Arrays.copyOfRange(fit, 3, 27), 1e-9);
        // A window of 6 points is rejected because it is even.
        assertEquals("Savitzky-Golay window length must be odd", message(() -> new MLSavGolay(6, 3, 0)));
    }

    @Test
    void whittakerAndPSplineSmoothers() {
        // (W + lambda D'D) y = W z with first differences, solved by hand for z = (0, 3, 0):
        // 2 a - b = 0 and -2 a + 3 b = 3.
        int[] ones = {1, 1, 1};
        double[] peak = {0, 3, 0};
        // From 2a - b = 0, b = 2a, so -2a + 6a = 3 gives a = 0.75 and b = 1.5, with the third
        // value equal to a by symmetry; the order-1 general smoother must give the same values.
        assertArrayEquals(new double[]{0.75, 1.5, 0.75}, new MLWhittaker1(ones, 1).fit(peak), 1e-12);
        assertArrayEquals(new double[]{0.75, 1.5, 0.75}, new MLWhittakerN(ones, 1, 1).fit(peak), 1e-12);

        // A second-difference penalty leaves a straight line as it is, and fills points of weight 0.
        double[] line = sample(40, x -> 3 - 0.25 * x);
        int[] weights = new int[40];
        Arrays.fill(weights, 1);
        // Indices 10 to 19 get weight 0 and value 99, so only the penalty decides the fit there.
        Arrays.fill(weights, 10, 20, 0);
        double[] noisyGap = line.clone();
        Arrays.fill(noisyGap, 10, 20, 99);
        // The line has zero second differences and zero residual on every weighted point, so it
        // minimises the fit exactly, whatever the size of lambda.
        assertArrayEquals(line, new MLWhittakerN(weights, 1000, 2).fit(noisyGap), 1e-6);
        assertArrayEquals(line, new MLPSpline(40, 6, 3).fit(noisyGap, weights, 10), 1e-6);

        assertEquals("Whittaker smoothing parameter lambda must be positive", message(() -> new MLWhittaker1(ones, 0)));
        assertEquals("Whittaker order must be below 6", message(() -> new MLWhittakerN(ones, 1, 6)));
        // Three weights are given for 40 values, which fit rejects.
        assertEquals("Whittaker values and weights differ in length", message(() -> new MLWhittakerN(ones, 1, 2).fit(line)));
    }

    // ---- minimisation ----

    @Test
    void optimizersFindTheMinimumOfAQuadratic() {
        // The minimum is 3 at (1, -2).
        ToDoubleFunction<Double[]> quadratic = p -> (p[0] - 1) * (p[0] - 1) + 2 * (p[1] + 2) * (p[1] + 2) + 3;
        MLNelderMead nelderMead = new MLNelderMead(quadratic, new double[][]{{0, 0}, {1, 0}, {0, 1}}, 1e-9, 1e-12, 2000);
        // Nelder-Mead is checked at a looser tolerance for its position than for its value, since
        // the function is flat near the minimum.
        assertArrayEquals(new double[]{1, -2}, nelderMead.getPosMin(), 1e-4);
        assertEquals(3, nelderMead.getValueMin(), 1e-8);
        // The 1e-12 tolerance needs the grid to hit (1, -2) exactly: 7 even points over [-3, 3]
        // and [-5, 1] step by 1 and include both values.
        assertArrayEquals(new double[]{1, -2}, MLGridOptimize.gridOptimize(quadratic, new double[][]{{-3, 3}, {-5, 1}}, 7), 1e-12);

        assertEquals("Nelder-Mead initial simplex needs dimension + 1 vertices of the same dimension",
                message(() -> new MLNelderMead(quadratic, new double[][]{{0, 0}, {1, 0}}, 1e-9, 1e-12, 10)));
        assertEquals("Grid optimization needs a range of two values for each dimension",
                message(() -> MLGridOptimize.gridOptimize(quadratic, new double[][]{{-3, 0, 3}}, 3)));
    }

    // ---- least squares ----

    @Test
    void polynomialFitsAreExact() {
        // There are 21 points from -1 to 1 in steps of 0.1.
        double[] x = sample(21, i -> -1 + i / 10.0);
        // 1 T0 + 2 T1 + 3 T2 + 4 T3 on [-1, 1].
        double[] y = Arrays.stream(x).map(z -> 1 + 2 * z + 3 * (2 * z * z - 1) + 4 * (4 * z * z * z - 3 * z)).toArray();
        // Order 3 gives four coefficients, for T0 to T3.
        MLChebyshev chebyshev = new MLChebyshev(3, x);
        assertArrayEquals(y, chebyshev.fit(y), 1e-9);
        assertArrayEquals(new double[]{1, 2, 3, 4}, chebyshev.getCoefficients(), 1e-9);

        double[][] design = Arrays.stream(x).mapToObj(z -> new double[]{1, z, z * z}).toArray(double[][]::new);
        double[] parabola = Arrays.stream(x).map(z -> 2 - z + 0.5 * z * z).toArray();
        // The design columns 1, z and z squared give alpha = (2, -1, 0.5) for 2 - z + 0.5 z
        // squared.
        assertArrayEquals(new double[]{2, -1, 0.5}, new MLRegression(design, parabola).getAlpha(), 1e-9);

        // The second column is all zero, so the 2-column matrix has rank 1; the error appears when
        // getAlpha is called.
        double[][] zeroColumn = Arrays.stream(x).mapToObj(z -> new double[]{z, 0}).toArray(double[][]::new);
        assertEquals("Regression matrix is not of full rank", message(() -> new MLRegression(zeroColumn, parabola).getAlpha()));
        // The design has 21 rows but the value vector only 3 entries; this is rejected in the
        // constructor.
        assertEquals("Regression matrix and value vector differ in size", message(() -> new MLRegression(design, new double[3])));
        assertEquals("Chebyshev order must be larger than 0", message(() -> new MLChebyshev(0, x)));
    }
}
