/*
 * Applies softmax to a layer input in place, taking exp of every element and then normalizing
 * along the configured axis, and returns the same NDData object it was given. It has no weights,
 * and any weight assignment is rejected.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SoftmaxLayer implements Layer{
    private final String name;
    private final int axis;

    /**
     * Jackson builds the layer through this private constructor from the "name" and "axis" JSON
     * fields; other fields in the JSON are ignored.
     */
    @JsonCreator
    private SoftmaxLayer(@JsonProperty("name") String name,
                         @JsonProperty("axis") int axis) {
        this.name = name;
        this.axis = axis;
    }

    @Override
    public NDData evaluate(final NDData input){
        // Calculate exp() of input data
        input.applyExp();
        // Normalize data over specified axis
        input.normalize(axis);
        // The caller's input object has been changed and is returned itself, so the caller must
        // not expect its pre-softmax values to remain.
        return input;
    }

    @Override
    public void setWeights(final int index, final NDData weights){
        throw new ANNException("Softmax: No weights expected in SoftmaxLayer");
    }

    @Override
    public String toString() {
        return "SoftmaxLayer{" +
                "name='" + name + '\'' +
                ", axis=" + axis +
                '}';
    }
}
