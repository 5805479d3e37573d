package bruker.bio.apps.ml.ann.api;

import bruker.bio.apps.ml.ann.keras.KerasModel;
import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.Parameter;
import bruker.bio.apps.ml.ann.utils.ReadModelAvro;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Keras Sequential model that is read lazily from a stream. Input must be set before
 * evaluate, and batch size is always 1.
 */
public class AnnModel {
    private final InputStream inputStream;
    private KerasModel kerasModel;
    private NDData inputData;
    private NDData outputData;

    /**
     * create an AnnModel from a (file) input stream. Reading of a model is done on evaluation
     */
    public AnnModel(InputStream inputStream) {
        this.inputStream = inputStream;
        this.inputData = null;
        this.kerasModel = null;
        this.outputData = null;
    }

    /**
     * Evaluate the neural net on a provided set of data
     */
    public void evaluate() throws IOException {
        Parameter.assume(this.inputData != null, "No input data provided");

        // The model is parsed only on the first evaluate and then cached. The stream is read once,
        // so later calls reuse the parsed model.
        if (this.kerasModel == null) this.readModel();
        Parameter.assume(this.kerasModel != null, "Could not load model");

        // predict works on a copy, so inputData is left unchanged and evaluate can be repeated on
        // the same input.
        this.outputData = kerasModel.predict(this.inputData);

        Parameter.assume(this.outputData.getDimension() > 1, "Output dimension should be larger than 1");
        Parameter.assume(this.outputData.getShape()[0] == 1, "Output batch size should be 1");
    }

    /**
     * Set 1d input data with a single channel
     */
    public void setInputData1d1channel(float[] data) {
        int steps = data.length;
        int channels = 1;
        // Shape (1, n, 1). For example, 100 samples become (1, 100, 1).
        this.inputData = new NDData(1, steps, channels);   // shape (batch, steps, channels)
        this.inputData.setData(data);
    }

    /**
     * Set input data for neural net
     */
    public void setInputData1dNchannels(float[][] data) {
        int steps = data.length;
        // The channel count comes from the first row. An empty array throws here, and a row
        // shorter than the first makes arraycopy throw.
        int channels = data[0].length;
        this.inputData = new NDData(1, steps, channels);

        // Row-major unroll: step i, channel c lands at i*channels + c. With 2 channels, step 1
        // channel 0 is at index 2.
        float[] unrolledData = new float[steps * channels];
        for (int iStep = 0; iStep < steps; iStep++) {
            System.arraycopy(data[iStep], 0, unrolledData, iStep * channels, channels);
        }
        this.inputData.setData(unrolledData);
    }
    /**
     * Get the output shape
     */
    public int[] getOutputShape() {
        // outputData is null until evaluate has run.
        return this.outputData.getShape();
    }
    /**
     * Get the output data, for data of only one output class:
     * Reduce models output, which is three-dimensional, to one-dimensional
     */
    public float[] get1dMultiClass(int outputClass) {
        Parameter.assume(this.outputData.getDimension() == 3,
                "Expected 3d output (batch size, steps, classes)");
        // Sectioning a copy keeps outputData intact, so each class can be extracted in turn.
        NDData copyOutput = new NDData(this.outputData);
        // Keeps only class index outputClass on axis 2, so the result holds one value per step.
        // For example, (1, 50, 4) gives 50 floats.
        copyOutput.section(outputClass, outputClass+1, 2);
        return copyOutput.getData();
    }

    // -------------------------------------------------------------------------------
    private void readModel() throws IOException {
        ReadModelAvro readModelAvro = new ReadModelAvro(this.inputStream);
        this.kerasModel = readModelAvro.getKerasModel();
    }

}
