/*
 * Acts as a pass-through at prediction time: evaluate returns the same data object unchanged, and
 * the layer accepts no weights.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DropoutLayer implements Layer {
    private final String name;

    /**
     * Dropout layer class constructor
     */
    @JsonCreator
    private DropoutLayer(
            @JsonProperty("name") String name)
    {
        this.name = name;
    }

    @Override
    public NDData evaluate(NDData input) {
        return input;

    }

    /**
     * Set the weight for dropout layer
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Every call throws, so a model that supplies any weight for this layer is refused.
        throw new ANNException("Dropout: No weights expected in DropoutLayer");
    }

    @Override
    public String toString() {
        return "DropoutLayer{" +
                "name='" + name + '\'' +
                '}';
    }
}
