/*
 * Direct 1-D convolution whose output has the length of the longer input and is centred on the
 * input positions. Samples beyond either end of x are replaced by constant fill values, which are
 * zero in the two-argument form.
 */
package bruker.bio.apps.ml.numerical;

public class MLConvolve1d {
    private MLConvolve1d() {
    }

    // not performant for naive implementation.
    public static double[] convolve(double[] x, double[] k, double fillLeft, double fillRight) {
        double[] output = new double[Math.max(x.length, k.length)];
        // For x of length 5 and k of length 3 the shift is 1, so output[i] is centred on x[i].
        int shift = Math.max(output.length - 1 + k.length - x.length + 1, 0) / 2;

        for (int i = 0; i < output.length; i++) {
            double c = 0.0;
            for (int j = 0; j < k.length; j++) {
                int index = i + j - shift;
                if (index >= 0 && index < x.length)
                    c += k[k.length - j - 1] * x[index];
                else if (index < 0)
                    c += k[k.length - j - 1] * fillLeft;
                else
                    c += k[k.length - j - 1] * fillRight;
            }
            output[i] = c;
        }

        return output;
    }

    public static double[] convolve(double[] x, double[] k) {
        return convolve(x, k, 0.0, 0.0);
    }
}
