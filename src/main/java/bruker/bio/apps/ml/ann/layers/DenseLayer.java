/*
 * Evaluates a fully connected layer on a single row of shape [1, n]: it flattens the row,
 * multiplies it by the connection weight matrix, optionally adds the bias vector, applies the
 * named activation and restores a leading batch axis. Weights come through setWeights after
 * Jackson builds the layer from its options; evaluate changes the passed data and returns it.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Activation;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DenseLayer implements Layer {
    private final String name;
    private final int units;
    private final String activation;
    private final boolean useBias;
    private NDData connectionsWeights;
    private NDData biasWeights;

    /**
     * Dense layer class constructor
     */
    @JsonCreator
    private DenseLayer(
            @JsonProperty("name") String name,
            @JsonProperty("units") int units,
            @JsonProperty("activation") String activation,
            @JsonProperty("use_bias") boolean useBias)
    {
        this.name = name;
        this.units = units;
        this.activation = activation;
        this.useBias = useBias;
    }
    /**
     * Get the dense layer ouput
     */
    @Override
    public NDData evaluate(NDData input) {
        // Only a single 2d row is accepted, so 3d data needs an earlier layer that reduces it to
        // [1, n].
        Parameter.assume(input.getDimension() == 2, "Dense: Require 2d data");
        Parameter.assume(input.getShape()[0] == 1, "Dense: Required input shape [1, n]");

        input.flatten();
        input.vectorMatrixMultiplication(this.connectionsWeights);

        // The bias is added after the product and before the activation, elementwise over the
        // result vector.
        if (useBias) {
            Parameter.assume(this.biasWeights.getDimension() == 1, "Dense: Expect 1d bias vector");
            input.add(this.biasWeights);
        }

        Activation.apply(this.activation, input);
        // Puts back the batch axis; e.g. a result of 8 values becomes [1, 8].
        input.reshape(1, input.getShape()[0]);

        return input;
    }
    /**
     * Set the weights for dense layer
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Index 0 is the connection matrix and index 1 the bias; any other index throws.
        switch (index) {
            case 0:
                this.connectionsWeights = weights;
                break;

            case 1:
                this.biasWeights = weights;
                break;

            default:
                throw new ANNException("Dense: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "DenseLayer{" +
                "name='" + name + '\'' +
                ", units=" + units +
                ", activation='" + activation + '\'' +
                ", useBias=" + useBias +
                ", connectionsWeights=" + connectionsWeights +
                ", biasWeights=" + biasWeights +
                '}';
    }
}
