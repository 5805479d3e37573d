/*
 * Applies inference-time batch normalization, using learned gamma and beta with a stored mean and
 * variance, to data passing through the model. The layer options come from the model description
 * via Jackson, the four weight vectors arrive afterwards through setWeights by index, and evaluate
 * folds them into one scale and one offset per feature before transforming the input in place.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchNormalizationLayer implements Layer {
    private final String name;
    private final int axis;
    private final float epsilon;
    private final boolean center;
    private final boolean scale;
    private NDData gammaWeights;
    private NDData betaWeights;
    private NDData meanWeights;
    private NDData varWeights;

    /**
     * Normalization layer class construction
     */
    @JsonCreator
    private BatchNormalizationLayer(
            @JsonProperty("name") String name,
            @JsonProperty("axis") int axis,
            @JsonProperty("epsilon") float epsilon,
            @JsonProperty("center") boolean center,
            @JsonProperty("scale") boolean scale)
    {
        this.name = name;
        this.axis = axis;
        this.epsilon = epsilon;
        this.center = center;
        this.scale = scale;
    }

    /**
     * Get batch normalization layer ouput
     */
    @Override
    public NDData evaluate(NDData input) {
        // Both gamma and beta are read unconditionally below, so a layer configured without either
        // is refused.
        Parameter.assume(this.center, "BatchNormalization: center must be true");
        Parameter.assume(this.scale, "BatchNormalization: scale must be true");

        int size = this.meanWeights.getShape()[0];
        NDData trafoA = new NDData(new int[] {size});
        NDData trafoB = new NDData(new int[] {size});
        // Folds the normalization into a*x + b with a = gamma/sqrt(var+eps) and b = beta - a*mean;
        // e.g. gamma 2, var 3, eps 1, beta 0.5, mean 4 gives a = 1 and b = -3.5, so x = 5 maps to
        // 1.5.
        for(int i = 0; i < size; i++){
            trafoA.set(this.gammaWeights.get(i)/(float) Math.sqrt(this.varWeights.get(i) + this.epsilon), i);
            trafoB.set(betaWeights.get(i) - trafoA.get(i)*meanWeights.get(i), i);
        }
        // Applies the per-feature scale and offset along the configured axis, changing the passed
        // data rather than a copy.
        input.linearTrafo(trafoA, trafoB, this.axis);

        return input;
    }

    /**
     * Set the weights (gamma, beta, mean, var) for Batch normalization layer
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Index order is gamma, beta, mean, variance; any other index throws.
        switch (index) {
            case 0:
                this.gammaWeights = weights;
                break;

            case 1:
                this.betaWeights = weights;
                break;

            case 2:
                this.meanWeights = weights;
                break;

            case 3:
                this.varWeights = weights;
                break;

            default:
                throw new ANNException("BatchNormalization: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "BatchNormalizationLayer{" +
                "name='" + name + '\'' +
                ", axis=" + axis +
                ", gammaWeights=" + gammaWeights +
                ", betaWeights=" + betaWeights +
                ", meanWeights=" + meanWeights +
                ", varWeights=" + varWeights +
                '}';
    }
}
