package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdentityLayer implements Layer {
    private final String name;

    @JsonCreator
    private IdentityLayer(@JsonProperty("name") String name) {
        this.name = name;
    }

    /**
     * Evaluate an identity layer: a no-op
     *
     * @param input input for the layer (not modified)
     * @return identity function
     */
    @Override
    public NDData evaluate(NDData input) {
        return input;
    }

    /**
     * No weights to be set
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        throw new ANNException("Identity: No weights expected in IdentityLayer");
    }

    @Override
    public String toString() {
        return "IdentityLayer{" +
                "name='" + name + '\'' +
                '}';
    }
}
