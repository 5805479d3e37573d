package bruker.bio.apps.ml;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLSpectrumContainer;

import java.util.Random;

/**
 * Synthetic 1H spectra for the tests: three Lorentzian lines of height 100 and half width WIDTH
 * at LINES, over 12 to -1 ppm at 400.13 MHz, with Gaussian noise of 0.5.
 */
public final class TestSpectra {
    public static final double LEFT = 12.0;
    public static final double RIGHT = -1.0;
    public static final double MHZ = 400.13;
    public static final double WIDTH = 0.002;
    public static final int POINTS = 16384;
    public static final double[] LINES = {7.26, 3.5, 1.2};
    public static final MLParameters PARAMETERS = new MLParameters(0, 1.0, 0.0, 0.0);

    private TestSpectra() {
    }

    /**
     * Real (absorption) and imaginary (dispersion) parts of n points, with the phase of point i
     * turned by phc0 + phc1 * i / (n - 1) degrees.
     */
    public static double[][] lines(int n, double phc0, double phc1) {
        return lines(n, LEFT, RIGHT, LINES, new double[]{100, 100, 100}, WIDTH, phc0, phc1);
    }

    /**
     * As above, over left to right ppm, with lines at the shifts of the heights and half width (ppm).
     */
    public static double[][] lines(int n, double left, double right, double[] shifts, double[] heights, double width,
                                   double phc0, double phc1) {
        Random random = new Random(1);
        double[][] spectrum = new double[2][n];
        for (int i = 0; i < n; i++) {
            double ppm = left - (left - right) * i / (n - 1);
            double re = random.nextGaussian() * 0.5;
            double im = random.nextGaussian() * 0.5;
            for (int k = 0; k < shifts.length; k++) {
                double x = (ppm - shifts[k]) / width;
                re += heights[k] / (1 + x * x);
                im += heights[k] * x / (1 + x * x);
            }
            double angle = Math.toRadians(phc0 + phc1 * i / (n - 1));
            spectrum[0][i] = re * Math.cos(angle) - im * Math.sin(angle);
            spectrum[1][i] = re * Math.sin(angle) + im * Math.cos(angle);
        }
        return spectrum;
    }

    public static MLDataset dataset(MLSpectrumContainer spectrum) {
        return new MLDataset.Builder().setParameters("", new String[]{"1H"}, 1).setSpectrumData(spectrum).build();
    }
}
