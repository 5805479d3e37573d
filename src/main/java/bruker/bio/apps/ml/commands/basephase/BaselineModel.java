/*
 * Wraps a neural network that predicts a baseline for a real spectrum. The spectrum is narrowed to
 * floats and fed to the network, and the single-channel output is widened back to doubles of the
 * same length.
 */
package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.ann.api.AnnModel;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Objects;

public class BaselineModel {
    private static final MLLogger LOGGER = MLLogger.getLogger();

    private final String networkFile;
    /**
     * The model is built from the stream on the first provideBaseline call and reused afterwards,
     * and later calls still open and close the stream but ignore it.
     */
    private AnnModel annModel;

    public BaselineModel(String networkFile) {
        this.networkFile = networkFile;
    }

    public double[] provideBaseline(double[] realSpectrum) {
        LOGGER.log("BaselineModel for network=%s", networkFile);
        int points = realSpectrum.length;
        float[] inputVector = new float[points];

        for (int i = 0; i < points; i++) {
            inputVector[i] = (float) realSpectrum[i];
        }
        // "file:" prefix loads the network from disk, otherwise from the bundled resources
        InputStream stream;
        if (networkFile.startsWith("file:")) {
            try {
                // Drops the five-character prefix, so file:/tmp/net.avro becomes /tmp/net.avro.
                stream = new FileInputStream(new File(networkFile.substring(5)));
            } catch (FileNotFoundException e) {
                throw new MLException(String.format(MLResources.msg("msg.baseModelFileError"), networkFile));
            }
        } else {
            stream = getClass().getResourceAsStream("/bruker/bio/apps/ml/baseline/" + networkFile);

        }
        float [] outputVectorSignal;
        // try-with-resources closes the stream in every case, and any failure while loading or
        // evaluating becomes an MLException naming the network.
        try (InputStream avroStream = stream ) {
            if (annModel == null) {
                annModel = new AnnModel(avroStream);
            }
            annModel.setInputData1d1channel(inputVector);
            annModel.evaluate();
            outputVectorSignal = annModel.get1dMultiClass(0);
        } catch (Exception e) {
            throw new MLException(String.format(MLResources.msg("msg.baseModelError"), networkFile));
        }

        Objects.requireNonNull(outputVectorSignal);

        // A length mismatch is rejected rather than padded or cut, so the returned baseline always
        // has one value per input point.
        if (outputVectorSignal.length != points) {
            throw new MLException(MLResources.msg("msg.baseSignalLength"));
        }
        double[] baseline = new double[points];
        for (int i = 0; i < points; i++) {
            baseline[i] = outputVectorSignal[i];
        }

        return baseline;
    }
}
