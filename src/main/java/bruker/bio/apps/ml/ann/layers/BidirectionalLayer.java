/*
 * Runs one wrapped recurrent layer twice, once over the sequence as given and once over it
 * reversed in time, and joins the two results along the feature axis. Jackson builds the wrapped
 * layer from the nested "layer" entry; weights arrive through setWeights in order and are kept in
 * one list whose first half feeds the forward pass and second half the backward pass. Because the
 * wrapped layer holds only one set of weights, evaluate loads each half into it just before the
 * matching pass.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.keras.KerasLayer;
import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BidirectionalLayer implements Layer {
    private final String name;
    private final Layer wrappedLayer;
    private final String mergeMode;
    private final List<NDData> weightList;

    /**
     * Bidirectional Recurrent layer class constructor
     */
    @JsonCreator
    private BidirectionalLayer(
            @JsonProperty("name") String name,
            @JsonProperty("merge_mode") String mergeMode,
            @JsonProperty("layer") KerasLayer wrappedLayer)
    {
        this.name = name;
        this.mergeMode = mergeMode;
        // Keeps only the Layer built from the nested entry, not its class name.
        this.wrappedLayer = wrappedLayer.getConfig();
        this.weightList = new ArrayList<>();
    }

    /**
     * Get the output for bidirectional recurrent layer
     */
    @Override
    public NDData evaluate(NDData input) {
        Parameter.assume("concat".equals(this.mergeMode), "Bidirectional: Merge mode not supported");

        Parameter.assume(this.weightList.size() % 2 == 0, "Bidirectional: Odd number of layer weights, can't distribute to wrapped layers");
        // E.g. six stored tensors give three per direction: indices 0 to 2 go forward, 3 to 5
        // backward.
        final int layerWeights = this.weightList.size() / 2;

        // Forward data
        NDData dataForward = new NDData(input);
        for (int i = 0; i < layerWeights; i++) {
            this.wrappedLayer.setWeights(i, this.weightList.get(i));
        }
        dataForward = this.wrappedLayer.evaluate(dataForward);
        Parameter.assume(dataForward.getDimension() == 3, "Bidirectional: Output should be 3d");

        // Backward data
        NDData dataBackward = reverseTime(new NDData(input));
        for (int i = 0; i < layerWeights; i++) {
            this.wrappedLayer.setWeights(i, this.weightList.get(layerWeights + i));
        }
        dataBackward = this.wrappedLayer.evaluate(dataBackward);
        Parameter.assume(dataForward.getDimension() == 3, "Bidirectional: Output should be 3d");

        // concatenate outputs
        final int timeSteps = dataForward.getShape()[1];
        final int units = dataForward.getShape()[2];
        // Widens the feature axis by the backward width; the placeholder values are overwritten by
        // the loop below, which takes both directions to have the same unit count.
        dataForward.addPadding(0, dataBackward.getShape()[2], 2, Float.POSITIVE_INFINITY);
        for (int iTime = 0; iTime < timeSteps; iTime++ ) {
            for (int iUnits = 0; iUnits < units; iUnits++) {
                // The backward output is in reversed time, so its step iTime belongs at step
                // timeSteps-1-iTime; e.g. with 5 steps, backward step 0 lands at step 4, placed
                // after the forward units.
                dataForward.set(
                        dataBackward.get(0, iTime, iUnits),
                        0, timeSteps - 1 - iTime, units + iUnits
                );
            }
        }

        return dataForward;
    }

    /**
     * Reverse the time series
     */
    private NDData reverseTime(NDData inputForward) {
        Parameter.assume(inputForward.getDimension() == 3, "Bidirectional: Input should be 3d");
        Parameter.assume(inputForward.getShape()[0] == 1, "Bidirectional: Batch size should be 1");

        // Drops the batch axis to get a [steps, features] matrix; this reshapes the argument
        // itself, which is why the caller passes a copy.
        inputForward.reshape(inputForward.getShape()[1], inputForward.getShape()[2]);

        NDData output = new NDData(inputForward.getShape());
        int timeSteps = inputForward.getShape()[0];
        for (int iTime = 0; iTime < timeSteps; iTime++) {
            output.setColumnToMatrix(
                    inputForward.columnFromMatrix(timeSteps - 1 - iTime),
                    iTime
            );
        }

        output.reshape(1, output.getShape()[0], output.getShape()[1]);
        return output;
    }

    /**
     * Set weights for layer
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Weights must arrive as indices 0, 1, 2, ... in sequence; each call appends, so a skipped
        // or repeated index is refused.
        Parameter.assume(index == this.weightList.size(), "Bidirectional: Weights in incorrect order");

        this.weightList.add(weights);
    }

    @Override
    public String toString() {
        return "BidirectionalLayer{" +
                "name='" + name + '\'' +
                ", wrappedLayer=" + wrappedLayer +
                ", mergeMode='" + mergeMode + '\'' +
                '}';
    }
}
