/*
 * Applies one-dimensional max pooling along the steps axis of a (1, steps, channels) input,
 * working on the caller's object. ConvolPoolSize turns the padding mode, input length, pool size
 * and stride into left and right padding amounts and an output step count. Evaluate pads, pools a
 * 2d view and reshapes the result back to 3d with that step count.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.ConvolPoolSize;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaxPooling1dLayer implements Layer {
    private final String name;
    private final int[] strides;
    private final int[] poolSize;
    private final String padding;
    private final String dataFormat;

    @JsonCreator
    private MaxPooling1dLayer(@JsonProperty("name") String name,
                              @JsonProperty("strides") int[] strides,
                              @JsonProperty("pool_size") int[] poolSize,
                              @JsonProperty("padding") String padding,
                              @JsonProperty("data_format") String dataFormat) {
        this.name = name;
        this.strides = strides;
        this.poolSize = poolSize;
        this.padding = padding;
        this.dataFormat = dataFormat;
    }

    /**
     * Evaluate a MaxPooling1D layer
     *
     * @param input input for the layer (modified)
     * @return result of max_pooling1d evaluation
     */
    @Override
    public NDData evaluate(NDData input) {
        // Only channels-last data is accepted, and the pool size and stride arrays read from JSON
        // must each hold exactly one value.
        Parameter.assume(input.getDimension() == 3, "MaxPooling1d: Expect 3d input");
        Parameter.assume("channels_last".equals(dataFormat), "MaxPooling1d: Expect channels-last dataformat");
        Parameter.assume(poolSize.length == 1, "MaxPooling1d: Pool size must be 1d");
        Parameter.assume(strides.length == 1, "MaxPooling1d: Strides must be 1d");
        ConvolPoolSize convolPoolSize = new ConvolPoolSize(padding, input.getShape()[1], poolSize[0], strides[0]);
        // Apply padding
        if (convolPoolSize.getPaddingLeft() != 0 || convolPoolSize.getPaddingRight() != 0) {
            // Padding with negative infinity means padded positions can never win a maximum, so
            // they never reach the output.
            input.addPadding(convolPoolSize.getPaddingLeft(), convolPoolSize.getPaddingRight(), -2, Float.NEGATIVE_INFINITY);
        }
        // The shape is read after padding, so the 2d view has the padded length; getShape()[2] is
        // the channel count.
        input.reshape(input.getShape()[1], input.getShape()[2]);
        input.maxPooling1d(poolSize[0], strides[0]);
        // The step count comes from ConvolPoolSize, not from the pooled data, while getShape()[1]
        // of the pooled 2d result must be the channel count. Both must agree with the pooled data
        // for the reshape to fit.
        input.reshape(1, convolPoolSize.getStepsOutput(), input.getShape()[1]);
        return input;
    }

    /**
     * No weights do be set
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        throw new ANNException("MaxPooling1d: No weights expected in MaxPooling1dLayer");
    }

    @Override
    public String toString() {
        return "MaxPooling1dLayer{" +
                "name='" + name + '\'' +
                ", strides=" + Arrays.toString(strides) +
                ", poolSize=" + Arrays.toString(poolSize) +
                ", padding='" + padding + '\'' +
                ", dataFormat='" + dataFormat + '\'' +
                '}';
    }
}
