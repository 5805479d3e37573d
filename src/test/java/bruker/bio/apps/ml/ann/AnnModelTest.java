/*
 * Builds small Keras Sequential models in memory and checks AnnModel's output against values
 * worked out by hand. ModelFile collects layer JSON and weight records in call order, writes them
 * as one Avro record into a byte array, and opens that with AnnModel. run then sets the input,
 * calls evaluate and turns the per-channel results back into rows of [step][channel]. Weights
 * attach to the most recently added layer, so each layer must be followed by its own weights
 * before the next layer is added.
 */
package bruker.bio.apps.ml.ann;

import bruker.bio.apps.ml.ann.api.AnnModel;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.ParallelConvolution;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Small Sequential models with hand-set weights, written in the Avro format that ReadModelAvro
 * reads and run through AnnModel, against the values the Keras definitions give.
 */
class AnnModelTest {

    /**
     * One record holds the version string, the model JSON, and a flat list of weights. Each weight
     * is keyed by its layer's position and its own index within that layer, and carries its shape
     * and its values in one flat float array.
     */
    private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\": \"record\", \"name\": \"KerasModel\", \"fields\": ["
            + "{\"name\": \"fileVersion\", \"type\": \"string\"}, {\"name\": \"modelJSON\", \"type\": \"string\"},"
            + "{\"name\": \"modelWeights\", \"type\": {\"type\": \"array\", \"items\": {\"name\": \"layer\", \"type\": \"record\", \"fields\": ["
            + "{\"name\": \"layer\", \"type\": \"int\"}, {\"name\": \"weight\", \"type\": \"int\"},"
            + "{\"name\": \"shape\", \"type\": {\"type\": \"array\", \"items\": \"int\"}},"
            + "{\"name\": \"values\", \"type\": {\"type\": \"array\", \"items\": \"float\"}}]}}}]}");

    /** A model file: layers as class name and config JSON, each followed by its weights. */
    static final class ModelFile {
        /**
         * Layer JSON strings in Sequential order; their position is the layer number the weights
         * refer to.
         */
        private final List<String> layers = new ArrayList<>();
        private final List<GenericRecord> weights = new ArrayList<>();
        /**
         * Next weight index within the current layer; layer resets it to 0, so a layer's weights
         * are numbered 0, 1, 2 in the order weight is called.
         */
        private int weightIndex;

        /**
         * config is the inner field list without braces; it is wrapped here as {"class_name": ...,
         * "config": {...}}.
         */
        ModelFile layer(String className, String config) {
            layers.add("{\"class_name\": \"" + className + "\", \"config\": {" + config + "}}");
            weightIndex = 0;
            return this;
        }

        /**
         * Tags the weight with layers.size() - 1, the layer added last, so it has to be called
         * after that layer. The value count is not checked against the shape.
         */
        ModelFile weight(int[] shape, float... values) {
            GenericRecord record = new GenericData.Record(SCHEMA.getField("modelWeights").schema().getElementType());
            record.put("layer", layers.size() - 1);
            record.put("weight", weightIndex++);
            record.put("shape", Arrays.stream(shape).boxed().toList());
            List<Float> list = new ArrayList<>();
            for (float value : values) {
                list.add(value);
            }
            record.put("values", list);
            weights.add(record);
            return this;
        }

        AnnModel model(String fileVersion) throws IOException {
            GenericRecord model = new GenericData.Record(SCHEMA);
            model.put("fileVersion", fileVersion);
            // The layers are joined with ", " into the "layers" array of a Sequential config named
            // "test".
            model.put("modelJSON", "{\"class_name\": \"Sequential\", \"config\": {\"name\": \"test\", \"layers\": ["
                    + String.join(", ", layers) + "]}}");
            model.put("modelWeights", weights);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the writer at the end of the try block flushes the container file into out
            // before toByteArray reads it.
            try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(SCHEMA))) {
                writer.create(SCHEMA, out);
                writer.append(model);
            }
            // The model reads the whole file back from memory, so nothing touches the disk.
            return new AnnModel(new ByteArrayInputStream(out.toByteArray()));
        }

        /** Runs the model on input[step][channel]; returns output[step][channel]. */
        float[][] run(float[][] input) throws IOException {
            // Always writes version "0.2"; the version test calls model directly with another
            // value.
            AnnModel model = model("0.2");
            model.setInputData1dNchannels(input);
            model.evaluate();
            int[] shape = model.getOutputShape();
            // Index 0 of the shape is not used; index 1 counts steps and index 2 channels.
            assertEquals(3, shape.length);
            float[][] output = new float[shape[1]][shape[2]];
            // get1dMultiClass gives one channel across all steps, so the loop transposes it into
            // output[step][channel].
            for (int channel = 0; channel < shape[2]; channel++) {
                float[] values = model.get1dMultiClass(channel);
                for (int step = 0; step < shape[1]; step++) {
                    output[step][channel] = values[step];
                }
            }
            return output;
        }
    }

    /**
     * Linear activation with a bias, so the output is the plain cross-correlation plus the bias.
     */
    static String conv(int filters, int kernel, int stride, String padding) {
        return "\"name\": \"conv\", \"filters\": " + filters + ", \"kernel_size\": [" + kernel + "], \"strides\": [" + stride
                + "], \"padding\": \"" + padding + "\", \"data_format\": \"channels_last\", \"dilation_rate\": [1],"
                + " \"activation\": \"linear\", \"use_bias\": true";
    }

    /**
     * One unit with return_sequences, so there is one output per input step, as the reference lstm
     * below computes.
     */
    static String lstm() {
        return "\"name\": \"lstm\", \"units\": 1, \"return_sequences\": true, \"activation\": \"tanh\","
                + " \"recurrent_activation\": \"sigmoid\", \"use_bias\": true";
    }

    /**
     * Five steps of one channel, holding 1 to 5.
     */
    static final float[][] RAMP = {{1}, {2}, {3}, {4}, {5}};

    /** Rows of a single channel. */
    static double[][] single(double... values) {
        // Wraps each value as a one-channel row, in the shape assertOutput expects.
        return Arrays.stream(values).mapToObj(v -> new double[]{v}).toArray(double[][]::new);
    }

    /**
     * Compares step by step within 1e-5 after widening to double; assertArrayEquals also fails on
     * a differing channel count.
     */
    static void assertOutput(double[][] expected, float[][] actual) {
        assertEquals(expected.length, actual.length, "steps");
        for (int step = 0; step < expected.length; step++) {
            double[] row = new double[actual[step].length];
            for (int channel = 0; channel < row.length; channel++) {
                row[channel] = actual[step][channel];
            }
            assertArrayEquals(expected[step], row, 1e-5, "step " + step);
        }
    }

    /**
     * Valid example: y0 = 1·1 + 2·2 + 3·3 = 14, y1 = 2 + 6 + 12 = 20, y2 = 26. Same example: the
     * padded input is 0,1,2,3,4,5,0, with windows starting at 0, 2 and 4. Filter 0 gives 0 + 2 + 6
     * + bias 1 = 9, then 2 + 6 + 12 + 1 = 21, then 4 + 10 + 0 + 1 = 15. Filter 1 takes the centre
     * taps 1, 3 and 5.
     */
    @Test
    void convolutionAndPoolingLayers() throws IOException {
        // Keras Conv1D is a cross-correlation: y[i] = sum over taps t of k[t] x[i + t] + bias.
        assertOutput(single(14, 20, 26), new ModelFile().layer("Conv1D", conv(1, 3, 1, "valid"))
                .weight(new int[]{3, 1, 1}, 1, 2, 3).weight(new int[]{1}, 0).run(RAMP));
        // 'same' with stride 2 over 5 points: 3 outputs, one zero padded at either end. Kernel
        // values are stored (tap, channel, filter): filter 0 is 1, 2, 3 and filter 1 the centre tap.
        assertOutput(new double[][]{{9, 1}, {21, 3}, {15, 5}}, new ModelFile().layer("Conv1D", conv(2, 3, 2, "same"))
                .weight(new int[]{3, 1, 2}, 1, 0, 2, 1, 3, 0).weight(new int[]{2}, 1, 0).run(RAMP));
        // The parallel path for 10 or more taps fails when a worker does: 3 outputs of 10 taps need 12 steps, not 10.
        assertThrows(ANNException.class, () -> new ParallelConvolution(new float[10], new float[10], 3, 1, 1, 1, 10).execute());

        float[][] bumps = {{1}, {3}, {2}, {5}, {4}};
        String pool = "\"name\": \"pool\", \"pool_size\": [2], \"strides\": [2], \"data_format\": \"channels_last\", \"padding\": ";
        // Valid pooling of 1,3,2,5,4 by 2 gives floor(5/2) = 2 windows: max(1,3) = 3 and max(2,5)
        // = 5. The trailing 4 is dropped.
        assertOutput(single(3, 5), new ModelFile().layer("MaxPooling1D", pool + "\"valid\"").run(bumps));
        // Same padding gives ceil(5/2) = 3 windows; the last one holds only the 4.
        assertOutput(single(3, 5, 4), new ModelFile().layer("MaxPooling1D", pool + "\"same\"").run(bumps));
        // UpSampling repeats each step size times: 1,3 becomes 1,1,3,3.
        assertOutput(single(1, 1, 3, 3), new ModelFile().layer("UpSampling1D", "\"name\": \"up\", \"size\": 2").run(new float[][]{{1}, {3}}));
    }

    /**
     * The batch-normalization weights are gamma, beta, moving mean and moving variance, in that
     * order. Channel 0 has gamma 2, beta 0.5, mean 4, variance 3 and epsilon 1: x = 4 gives 0.5
     * and x = 6 gives 2·2/2 + 0.5 = 2.5. Channel 1 has gamma 2, beta 1, mean 1 and variance 0: x =
     * 2 gives 3 and x = 0 gives -1.
     */
    @Test
    void pointwiseLayers() throws IOException {
        // y = gamma (x - mean) / sqrt(var + epsilon) + beta, per channel.
        assertOutput(new double[][]{{0.5, 3}, {2.5, -1}}, new ModelFile().layer("BatchNormalization",
                "\"name\": \"bn\", \"axis\": -1, \"epsilon\": 1, \"center\": true, \"scale\": true")
                .weight(new int[]{2}, 2, 2).weight(new int[]{2}, 0.5f, 1).weight(new int[]{2}, 4, 1).weight(new int[]{2}, 3, 0)
                .run(new float[][]{{4, 2}, {6, 0}}));
        // Softmax of (0, ln 3) is (1, 3)/4 = (0.25, 0.75), and equal inputs split evenly. In the
        // Dense case that follows, W rows (1,0), (0,1), (1,1) turn (1,2,3) into (4, 5) plus bias
        // (0.5, -1), which is (4.5, 4).
        assertOutput(new double[][]{{0.25, 0.75}, {0.5, 0.5}}, new ModelFile().layer("Softmax", "\"name\": \"softmax\", \"axis\": -1")
                .run(new float[][]{{0, (float) Math.log(3)}, {(float) Math.log(2), (float) Math.log(2)}}));
        // Dense on each step: x W + b with W of shape (inputs, units).
        assertOutput(new double[][]{{4.5, 4}, {10.5, 10}}, new ModelFile().layer("TimeDistributed", "\"name\": \"td\", \"layer\": "
                + "{\"class_name\": \"Dense\", \"config\": {\"name\": \"dense\", \"units\": 2, \"activation\": \"linear\", \"use_bias\": true}}")
                .weight(new int[]{3, 2}, 1, 0, 0, 1, 1, 1).weight(new int[]{2}, 0.5f, -1)
                .run(new float[][]{{1, 2, 3}, {4, 5, 6}}));
    }

    /**
     * Used only by the reference LSTM below.
     */
    static double sigmoid(double x) {
        return 1 / (1 + Math.exp(-x));
    }

    /**
     * Keras LSTM of one unit with kernel (1, 0, wc, 0), recurrent kernel (0, 0, 1, 0) and bias
     * (0, 100, 0, 100) in gate order i, f, c, o: i = sigmoid(x), f = o = 1, c' = tanh(wc x + h),
     * c = f c + i c', h = o tanh(c).
     */
    static double[] lstm(double[] x, double wc) {
        // Hand-computed reference output for the forward LSTM layer, one value per step.
        double[] h = new double[x.length];
        // state is the cell c and previous is the output h of the step before; both start at 0.
        double state = 0;
        double previous = 0;
        for (int t = 0; t < x.length; t++) {
            // sigmoid(100) is 1 in double precision, so the cell keeps all of its old value.
            // Example for x = 1, wc = 2: 0.731 · tanh(2) ≈ 0.705, and h ≈ tanh(0.705) ≈ 0.607.
            state = sigmoid(100) * state + sigmoid(x[t]) * Math.tanh(wc * x[t] + previous);
            // Updated after the cell, so the step above still reads the previous step's h.
            previous = sigmoid(100) * Math.tanh(state);
            h[t] = previous;
        }
        return h;
    }

    /**
     * Appends kernel, recurrent kernel and bias to the last layer, each with its four gates side
     * by side for the single unit. Called twice on one layer, the second set is numbered 3 to 5.
     */
    static ModelFile lstmWeights(ModelFile file, float wc) {
        return file.weight(new int[]{1, 4}, 1, 0, wc, 0).weight(new int[]{1, 4}, 0, 0, 1, 0).weight(new int[]{4}, 0, 100, 0, 100);
    }

    @Test
    void recurrentLayers() throws IOException {
        // The same inputs in double for the reference and in float for the model.
        double[] x = {1, -1, 0.5};
        float[][] input = {{1}, {-1}, {0.5f}};
        assertOutput(single(lstm(x, 2)), lstmWeights(new ModelFile().layer("LSTM", lstm()), 2).run(input));

        // Bidirectional concatenates the forward pass with the backward one, which runs over the
        // reversed input and is turned back into forward time order.
        double[] forward = lstm(x, 2);
        // The backward layer gets its own candidate weight, -2, so a swap of the two directions
        // would show in the result.
        double[] backward = lstm(new double[]{0.5, -1, 1}, -2);
        // The inner LSTM's config is nested under "layer", and the two sets of weights follow in
        // forward-then-backward order.
        ModelFile bidirectional = new ModelFile().layer("Bidirectional", "\"name\": \"bi\", \"merge_mode\": \"concat\", \"layer\": "
                + "{\"class_name\": \"LSTM\", \"config\": {" + lstm() + "}}");
        // Step t pairs forward[t] with backward[2 - t], the backward result turned back into
        // forward time.
        assertOutput(new double[][]{{forward[0], backward[2]}, {forward[1], backward[1]}, {forward[2], backward[0]}},
                lstmWeights(lstmWeights(bidirectional, 2), -2).run(input));
    }

    @Test
    void anotherFileVersionIsRefused() throws IOException {
        // The version is checked only when evaluate runs, so building the model and setting its
        // input still succeed.
        AnnModel model = new ModelFile().layer("UpSampling1D", "\"name\": \"up\", \"size\": 2").model("0.1");
        model.setInputData1d1channel(new float[]{1, 2});
        assertEquals("Avro file has wrong version", assertThrows(ANNException.class, model::evaluate).getMessage());
    }
}
