package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Leaky ReLU whose negative-side slope alpha is read from the JSON config. Unknown keys are
 * ignored.
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LeakyReLULayer implements Layer {
    private final String name;
    private final float alpha;

    @JsonCreator
    private LeakyReLULayer(@JsonProperty("name") String name,
                           @JsonProperty("alpha") float alpha) {
        this.name = name;
        this.alpha = alpha;
    }

    /**
     * Evaluate a leakyReLU layer
     *
     * @param input input for the layer (modified)
     * @return result of activation function
     */
    @Override
    public NDData evaluate(NDData input) {
        // Applied in place, and the returned object is the input itself.
        input.applyLeakyReLU(alpha);
        return input;
    }

    /**
     * No weights do be set
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Any call fails, whatever the index, because this layer has no weights.
        throw new ANNException("LeakyReLU: No weights expected in LeakyReLULayer");
    }

    @Override
    public String toString() {
        return "LeakyReLULayer{" +
                "name='" + name + '\'' +
                ", alpha=" + alpha +
                '}';
    }
}
