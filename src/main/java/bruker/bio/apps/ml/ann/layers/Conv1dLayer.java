/*
 * Evaluates a one-dimensional convolution over channels-last data of shape [1, steps, channels],
 * producing [1, output steps, filters]. Options come from the model description via Jackson, and
 * the kernel and bias tensors through setWeights afterwards. Evaluate checks shapes, pads the
 * steps axis as the padding mode requires, convolves, adds the bias and applies the activation,
 * all on the passed data, which it returns.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Activation;
import bruker.bio.apps.ml.ann.utils.ConvolPoolSize;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Conv1dLayer implements Layer {
    private final String name;
    private final int filters;
    private final int[] kernelSize;
    private final int[] strides;
    private final String padding;
    private final String dataFormat;
    private final int[] dilationRate;
    private final String activation;
    /**
     * When false, biasWeights is never read.
     */
    private final boolean useBias;
    private NDData filterWeights;
    private NDData biasWeights;

    /**
     * 1d Convolution layer class constructor
     */
    @JsonCreator
    private Conv1dLayer(
            @JsonProperty("name") String name,
            @JsonProperty("filters") int filters,
            @JsonProperty("kernel_size") int[] kernelSize,
            @JsonProperty("strides") int[] strides,
            @JsonProperty("padding") String padding,
            @JsonProperty("data_format") String dataFormat,
            @JsonProperty("dilation_rate") int[] dilationRate,
            @JsonProperty("activation") String activation,
            @JsonProperty("use_bias") boolean useBias)
    {
        this.name = name;
        this.filters = filters;
        this.kernelSize = kernelSize;
        this.strides = strides;
        this.padding = padding;
        this.dataFormat = dataFormat;
        this.dilationRate = dilationRate;
        this.activation = activation;
        this.useBias = useBias;
    }

    /**
     * Get convolution 1d layer output
     */
    @Override
    public NDData evaluate(NDData input) {
        // Only the single-axis, channels-last, undilated case is handled, and the filter must be
        // shaped [kernel, input channels, filters] to match this input.
        Parameter.assume(input.getDimension() == 3, "Conv1d: Expect 3d input");
        Parameter.assume("channels_last".equals(this.dataFormat), "Conv1d: Expect channels-last dataformat");
        Parameter.assume(this.kernelSize.length == 1, "Conv1d: Kernel size must be 1d");
        Parameter.assume(this.strides.length == 1, "Conv1d: Strides must be 1d");
        Parameter.assume(this.dilationRate.length == 1, "Conv1d: Dilation must be 1d");
        Parameter.assume(this.dilationRate[0] == 1, "Conv1d: Dilation factor must be 1");
        Parameter.assume(this.filterWeights.getDimension() == 3, "Conv1d: Filter must be 3d (kernel, channel, filters");
        Parameter.assume(this.filterWeights.getShape()[0] == this.kernelSize[0], "Conv1d: Incorrect kernel size");
        Parameter.assume(this.filterWeights.getShape()[1] == input.getShape()[2], "Conv1d: Incorrect channel size");
        Parameter.assume(this.filterWeights.getShape()[2] == this.filters, "Conv1d: Incorrect filter size");

        // ---- Prepare padding ----
        ConvolPoolSize convolPoolSize = new ConvolPoolSize(
                this.padding,
                input.getShape()[1],
                this.kernelSize[0],
                this.strides[0]
        );

        // pad data (if any padding defined)
        if (convolPoolSize.getPaddingLeft() != 0 || convolPoolSize.getPaddingRight() != 0) {
            // Left and right padding and the output step count come from the padding mode, input
            // steps, kernel width and stride; zeros are inserted along axis -2, which is the steps
            // axis of this 3d input.
            input.addPadding(
                    convolPoolSize.getPaddingLeft(),
                    convolPoolSize.getPaddingRight(),
                    -2,
                    0.0F
            );
        }

        // ---- Convolution ----
        input.reshape(input.getShape()[1], input.getShape()[2]);

        // The data is now a [steps, channels] matrix; kernels of width 10 or more take the
        // parallel routine and narrower ones the sequential one, both with the same filter and
        // stride.
        if (this.kernelSize[0] >= 10) input.parallelConvolve1d(this.filterWeights, this.strides[0]);
        else input.convolve1d(this.filterWeights, this.strides[0]);

        // Restores the batch axis using the output step count from ConvolPoolSize, so the result
        // is [1, output steps, filters].
        input.reshape(1, convolPoolSize.getStepsOutput(), this.filters);

        // ---- Add bias ----
        if (this.useBias) {
            Parameter.assume(this.biasWeights.getDimension() == 1, "Conv1d: Bias needs to be 1d");
            Parameter.assume(this.biasWeights.getShape()[0] == this.filters, "Conv1d: Bias has incorrect shape");

            // Copies the bias so the stored weights stay 1d, then reshapes it to [1, 1, filters]
            // and upsamples it along the steps axis so its shape matches the output for the
            // elementwise add; e.g. 4 filters and 50 output steps give [1, 50, 4].
            NDData biasWeightsUpsample = new NDData(this.biasWeights);
            biasWeightsUpsample.reshape(1,1, this.filters);
            biasWeightsUpsample.upSample(1, convolPoolSize.getStepsOutput());

            input.add(biasWeightsUpsample);
        }

        // ---- Activation ----
        Activation.apply(this.activation, input);

        // Returns the same object it was given, now holding the layer output.
        return input;
    }

    /**
     * Set weights for Conv1d Layer
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Index 0 is the kernel tensor and index 1 the bias; any other index throws.
        switch (index) {
            case 0:
                this.filterWeights = weights;
                break;

            case 1:
                this.biasWeights = weights;
                break;

            default:
                throw new ANNException("Conv1d: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "Conv1dLayer{" +
                "name='" + name + '\'' +
                ", filters=" + filters +
                ", kernelSize=" + Arrays.toString(kernelSize) +
                ", strides=" + Arrays.toString(strides) +
                ", padding='" + padding + '\'' +
                ", dataFormat='" + dataFormat + '\'' +
                ", dilationRate=" + Arrays.toString(dilationRate) +
                ", activation='" + activation + '\'' +
                ", useBias=" + useBias +
                ", filterWeights=" + filterWeights +
                ", biasWeights=" + biasWeights +
                '}';
    }
}
