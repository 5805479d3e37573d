/*
 * Applies a plain rectified linear activation to the input in place and supports only the default
 * configuration. The three optional settings read from JSON must all be zero. Evaluate checks this
 * on every call before delegating to applyReLU.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReLULayer implements Layer {
    /**
     * These values are kept only to be validated in evaluate and shown by toString.
     */
    private final String name;
    private final float maxValue;
    private final float negativeSlope;
    private final float threshold;

    @JsonCreator
    private ReLULayer(@JsonProperty("name") String name,
                      @JsonProperty("max_value") float maxValue,
                      @JsonProperty("negative_slope") float negativeSlope,
                      @JsonProperty("threshold") float threshold) {
        this.name = name;
        this.maxValue = maxValue;
        this.negativeSlope = negativeSlope;
        this.threshold = threshold;
    }

    /**
     * Evaluate a ReLU layer
     *
     * @param input input for the layer (modified)
     * @return result of activation function
     */
    @Override
    public NDData evaluate(NDData input) {
        // A setting counts as unset when its magnitude is below 1e-10. A model with max_value 6,
        // for example, is rejected when it is evaluated, not when it is loaded.
        Parameter.assume(Math.abs(maxValue) < 1e-10, "ReLU: Max_value may not be set");
        Parameter.assume(Math.abs(negativeSlope) < 1e-10, "ReLU: negativeSlope may not be set");
        Parameter.assume(Math.abs(threshold) < 1e-10, "ReLU: threshold may not be set");
        input.applyReLU();
        return input;
    }

    /**
     * No weights do be set
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Any index throws, since this layer holds no parameters.
        throw new ANNException("ReLU: No weights expected in ReLULayer");
    }

    @Override
    public String toString() {
        return "ReLULayer{" +
                "name='" + name + '\'' +
                ", maxValue=" + maxValue +
                ", negativeSlope=" + negativeSlope +
                ", threshold=" + threshold +
                '}';
    }
}
