/*
 * Runs each wrapped layer on the same input and joins their [1, steps, channels] results side by
 * side. The combined output has shape [1, steps, sum of channels]. The wrapped layers are built
 * from the KerasLayer configs at construction, and their array order fixes the order of channel
 * blocks in the output. Weight assignment goes through the weightLayer table to one wrapped layer.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.keras.KerasLayer;
import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

// Evaluates wrapped layers on the same input and stacks their outputs along the channel axis
@JsonIgnoreProperties(ignoreUnknown = true)
public class StackLayer implements Layer{
    private final String name;

    private final int[][] weightLayer; // Per weight index: [wrapped layer index, weight index in that layer]

    private final List<Layer> wrappedLayers;

    /**
     * Each KerasLayer config is turned into a Layer once, here, so evaluate reuses the same
     * wrapped layer instances on every call.
     */
    public StackLayer(@JsonProperty("name") String name,
                      @JsonProperty("weight_layer") int[][] weightLayer,
                      @JsonProperty("layers") KerasLayer[] wrappedLayers){
        this.name = name;
        this.weightLayer = weightLayer;
        // Initialize wrapped layer array
        this.wrappedLayers = new ArrayList<>();
        for(KerasLayer kLayer : wrappedLayers)
            this.wrappedLayers.add(kLayer.getConfig());
    }

    @Override
    public NDData evaluate(final NDData input){
        NDData output = null;

        for(Layer layer : wrappedLayers){
            // Each layer receives a new NDData constructed from input rather than input itself,
            // because layers such as SoftmaxLayer modify their argument in place.
            NDData result = layer.evaluate(new NDData(input));
            // Only results shaped [1, steps, channels] can be stacked.
            Parameter.assume(result.getDimension() == 3, "StackLayer: Output needs to have 3 dimension");
            Parameter.assume(result.getShape()[0] == 1, "StackLayer: Batch size needs to be 1 dimensional");

            // Reshape to drop 1st dim
            result.reshape(result.getShape()[1], result.getShape()[2]);

            // Initialize output or extend channels
            if(output == null)
                output = result;
            else{
                // Every wrapped layer must produce the same number of steps as the first, since
                // channels are joined row by row.
                Parameter.assume(result.getShape()[0] == output.getShape()[0],
                        "StackLayer: Output has not the same number of steps");

                // Worked example: if output is 10x4 and result is 10x3, padding widens output to
                // 10x7. The loop below then copies result into columns 4 to 6, overwriting the
                // +infinity padding values.
                int oldChannels = output.getShape()[1];

                // Extend number of channels
                output.addPadding(0, result.getShape()[1], 1, Float.POSITIVE_INFINITY);

                // Insert slices
                for(int iStep =0; iStep < result.getShape()[0]; iStep++) // Steps (rows)
                    for(int iChannel =0; iChannel < result.getShape()[1]; iChannel++) // Channels (cols)
                        output.set(result.get(iStep, iChannel), iStep, oldChannels+iChannel);
            }
        }

        // Reshape Stack to 3D
        Objects.requireNonNull(output).reshape(1, output.getShape()[0], output.getShape()[1]);
        // The returned shape is [1, steps, total channels]. With an empty layer list, output stays
        // null and the requireNonNull above throws NullPointerException.
        return output;
    }

    @Override
    public void setWeights(int index, NDData weights){
        // Index must be below the number of rows in the weight_layer table.
        if(index >= weightLayer.length) // Sanity check
            throw new ANNException("StackLayer: Incorrect weight assignment");
        // Worked example: with weightLayer {{0,0},{0,1},{1,0}}, index 2 becomes weight 0 of
        // wrapped layer 1.
        wrappedLayers.get(weightLayer[index][0]).setWeights(weightLayer[index][1], weights);
    }

    @Override
    public String toString() {
        return "StackLayer{" +
                "name='" + name + '\'' +
                ", weightLayer=" + Arrays.deepToString(weightLayer) +
                ", wrappedLayers=" + wrappedLayers +
                '}';
    }
}
