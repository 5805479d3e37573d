package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Turns any input into one row of shape (1, n). Unknown JSON keys are ignored, so only name and
 * data_format are read.
 */
@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlattenLayer implements Layer {
    private final String name;
    private final String dataFormat;

    @JsonCreator
    private FlattenLayer(@JsonProperty("name") String name,
                         @JsonProperty("data_format") String dataFormat) {
        this.name = name;
        this.dataFormat = dataFormat;
    }

    /**
     * Evaluate a Flatten layer: a 1d vector
     *
     * @param input input for the layer (modified)
     * @return reshaped data
     */
    @Override
    public NDData evaluate(NDData input) {
        // Only channels_last is accepted. Any other value, including a missing one, fails here
        // before the input is touched.
        Parameter.assume("channels_last".equals(dataFormat), "Flatten: Expect channels-last dataformat");
        input.flatten();
        // After flatten, the first shape entry is the total element count; e.g. (1, 5, 3) gives 15
        // and a result of shape (1, 15).
        int length = input.getShape()[0];
        input.reshape(1, length);
        return input;
    }

    /**
     * No weights do be set
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        throw new ANNException("Flatten: No weights expected in FlattenLayer");
    }

    @Override
    public String toString() {
        return "FlattenLayer{" +
                "name='" + name + '\'' +
                ", dataFormat='" + dataFormat + '\'' +
                '}';
    }
}
