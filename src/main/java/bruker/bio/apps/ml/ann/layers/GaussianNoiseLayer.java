package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Evaluation adds no noise, so this layer acts as an identity. Unknown JSON keys are ignored.
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GaussianNoiseLayer implements Layer {
    private final String name;

    @JsonCreator
    private GaussianNoiseLayer(@JsonProperty("name") String name) {
        this.name = name;
    }

    /**
     * Evaluate a GaussianNoise layer: a no-op
     *
     * @param input input for the layer (not modified)
     * @return identity function
     */
    @Override
    public NDData evaluate(NDData input) {
        // The same instance is returned, so in-place changes by the next layer also alter the
        // caller's data.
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
        throw new ANNException("GaussianNoise: No weights expected in GaussianNoiseLayer");
    }

    @Override
    public String toString() {
        return "GaussianNoiseLayer{" +
                "name='" + name + '\'' +
                '}';
    }
}
