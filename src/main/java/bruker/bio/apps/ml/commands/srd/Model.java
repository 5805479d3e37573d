package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.ann.api.AnnModel;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.InputStream;
import java.util.Objects;

/**
 * Provides a deep learning model for signal region detection
 */
public class Model {

    /**
     * Start value for training spectra in ppm (should match training data)
     */
    private final static double TRAINING_LEFT_PPM = 15.0;

    /**
     * End value for training spectra in ppm (should match training data)
     */
    private final static double TRAINING_RIGHT_PPM = -0.5;

    /**
     * Number of points for the training spectra (should match training data)
     */
    private final static int TRAINING_POINTS = 16384;

    /**
     * Expected distance in points between spectrum points (points/ppm)
     */
    static final double EXPECTED_DENSITY =
            (TRAINING_POINTS - 1) / (TRAINING_LEFT_PPM - TRAINING_RIGHT_PPM);

    /**
     * Resource name under /bruker/bio/apps/ml/srd/ on the classpath.
     */
    private final String networkFile;

    public Model(String networkFile) {
        this.networkFile = networkFile;
    }

    /**
     * Provides the signal regions for a given spectrum. Returns an array with the same size
     * as the input array. Non-zero values are points which are assigned to a signal region.
     *
     * @param threshold A value between 0 and 1.0. The network calculates, for points which are part of a region,
     *                  a probability that they are. This probability is compared to the threshold and all
     *                  points with a probability >= threshold are considered part of the integration regions.
     * @param spectrum Input spectrum. The spectrum must be resampled to match the training data.
     * @param leftPpm PPM value of the first point of the spectrum
     * @param rightPpm PPM value of the last point of the spectrum
     * @return The integration regions.
     */
    public int[] provideSignalRegions(double threshold, double[] spectrum,
                                      double leftPpm, double rightPpm) {
        // TODO: Check parameter

        int nPointsInference = Math.max(16 * (spectrum.length / 16 + 1), 64);

        // Accepts densities within 10% of EXPECTED_DENSITY. With 16383 / 15.5 ≈ 1057 points/ppm,
        // that is roughly 951 to 1163 points/ppm.
        double pointDensity = (spectrum.length - 1) / (leftPpm - rightPpm);
        if( pointDensity < .90 * EXPECTED_DENSITY || pointDensity > 1.10 * EXPECTED_DENSITY ) {
            throw new MLException(MLResources.msg("msg.srdModelPointDensity"));
        }

        // The input is zero padded to a multiple of 16 that is strictly larger than the spectrum,
        // and at least 64. For example, 100 points give 112, 32 give 64, and 16384 give 16400.
        float[] inputVector = new float[nPointsInference];
        float[] outputVectorSignal;
        for (int i = 0; i < spectrum.length; i++) {
            inputVector[i] = (float) spectrum[i];
        }
        // The network is loaded anew on every call. Any failure while loading or evaluating it
        // becomes an MLException naming the file.
        try (InputStream avroStream = this.getClass().getResourceAsStream("/bruker/bio/apps/ml/srd/" + networkFile)) {
            AnnModel annModel = new AnnModel(avroStream);
            annModel.setInputData1d1channel(inputVector);
            annModel.evaluate();
            // Output channel 1 is the one compared against the threshold below.
            outputVectorSignal = annModel.get1dMultiClass(1);
        } catch (Exception e) {
            throw new MLException(String.format(MLResources.msg("msg.srdModelError"), networkFile));
        }
        Objects.requireNonNull(outputVectorSignal);
        // The output must have the padded length. The padded tail is then dropped when converting.
        if( outputVectorSignal.length != nPointsInference) {
            throw new MLException(MLResources.msg("msg.srdModelWrongSize"));
        }
        int [] converted = new int[spectrum.length];
        for( int i=0; i<spectrum.length; i++) {
            // A value equal to the threshold counts as signal.
            converted[i] = outputVectorSignal[i] >= threshold ? 1 : 0;
        }
        return converted;
    }
}
