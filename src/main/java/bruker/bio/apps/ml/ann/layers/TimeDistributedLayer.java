package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.keras.KerasLayer;
import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

// Wrapper for keras TimeDistributedLayer
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeDistributedLayer implements Layer{
    private final String name;
    /**
     * One wrapped layer instance is reused for every time step.
     */
    private final Layer wrappedLayer;

    @JsonCreator
    private TimeDistributedLayer(@JsonProperty("name") String name,
                                 @JsonProperty("layer") KerasLayer wrappedLayer){
        this.name = name;
        this.wrappedLayer = wrappedLayer.getConfig();
    }

    @Override
    public NDData evaluate(final NDData input){
        // With zero time steps the loop never runs and null is returned.
        NDData output = null;

        // Needs at least [batch, time, features].
        Parameter.assume(input.getDimension() > 2,
                "TimeDistributed: Input for time distributed layer needs to have more than 2 dimension");

        // Slice shape: drop the batch dimension, the time dimension becomes a batch of 1
        int[] sliceShape = Arrays.copyOfRange(input.getShape(), 1, input.getDimension());
        // Example: input [1, 20, 16] gives slice shape [1, 16].
        sliceShape[0] = 1; // Batch size is 1

        // Loop over second dimension ~time
        for(int tStep =0; tStep < input.getShape()[1]; tStep++){
            // Extract data at time slice
            NDData timeSlice = input.extractTimeSlice(tStep);
            // Add dimension to time slice data for compatibility with evaluate function
            timeSlice.reshape(sliceShape);

            // Let wrapped layer evaluate this data
            timeSlice = wrappedLayer.evaluate(timeSlice);
            // The output shape is built from the first slice, so every slice must keep batch 1.
            Parameter.assume(timeSlice.getShape()[0] == 1, "TimeDistributed: Batch size should remain 1");

            // Initialize output on first slice
            if(tStep == 0){
                // Create time distributed output shape
                int[] outputShape = new int[timeSlice.getDimension()+1];
                // Copy results shape and insert 1 in beginning and time dimension as second one
                System.arraycopy(timeSlice.getShape(), 0, outputShape, 1, timeSlice.getDimension());
                // Example: a slice result of [1, 32] over 20 steps gives [1, 20, 32]. Index 1 held
                // the slice batch size and is replaced by the step count.
                outputShape[0] = 1;
                outputShape[1] = input.getShape()[1];

                // Create space to contain result
                output = new NDData(outputShape);
            }

            // Store timeSlice
            output.insertTimeSlice(timeSlice, tStep);
        }

        return output;
    }

    @Override
    public void setWeights(int index, NDData weights){
        // Weight indices pass straight through to the wrapped layer.
        wrappedLayer.setWeights(index, weights);
    }

    @Override
    public String toString() {
        return "TimeDistributedLayer{" +
                "name='" + name + '\'' +
                ", wrappedLayer=" + wrappedLayer +
                '}';
    }
}
