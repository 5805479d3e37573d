/*
 * Repeats each step of a [1, steps, channels] input size times along the second-to-last axis. It
 * modifies and returns the NDData it receives. Preconditions on shape and size are checked before
 * any change. The layer has no weights, and setWeights always throws.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UpSampling1dLayer implements Layer{
    private final String name;
    private final int size;

    @JsonCreator
    private UpSampling1dLayer(@JsonProperty("name") String name,
                              @JsonProperty("size") int size) {
        this.name = name;
        this.size = size;
    }

    @Override
    public NDData evaluate(final NDData input){
        Parameter.assume(input.getDimension() == 3, "UpSampling1d: Expect 3d input data");
        Parameter.assume(input.getShape()[0] == 1, "UpSampling1d: Shape should be [1, m, n]");
        // Size 1 leaves the data unchanged. With size 2, a [1, 5, 3] input becomes [1, 10, 3].
        Parameter.assume(size > 0, "UpSampling1d: Size scaling must be at least 1");

        // Duplicate rows of input
        input.upSample(-2, size);

        // The returned object is the caller's input, now resized, not a new NDData.
        return input;
    }

    @Override
    public void setWeights(int index, NDData weights){
        // Rejecting weights makes a loader fail loudly if it maps weights to this layer.
        throw new ANNException("UpSampling1d: No weights expected in UpSampling1dLayer");
    }

    @Override
    public String toString() {
        return "UpSampling1dLayer{" +
                "name='" + name + '\'' +
                ", size=" + size +
                '}';
    }
}
