/*
 * Runs a basic recurrent layer over a single-batch sequence. Each step computes state =
 * activation(x * kernel + bias + state * recurrentKernel). setWeights stores the three tensors by
 * index and evaluate reads them, so they must be set first; bias is needed only when useBias is
 * on. The state vector is updated in place each step and written into that step's output column.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Activation;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SimpleRnnLayer implements Layer {
    private final String name;
    private final boolean returnSequence;
    private final boolean returnState;
    private final boolean goBackwards;
    private final boolean stateful;
    private final int units;
    private final String activation;
    private final boolean useBias;
    /**
     * These are stored exactly as passed to setWeights. kernel must map a channels-long input to
     * units values, and recurrentKernel must map units values to units.
     */
    private NDData kernel;
    private NDData recurrentKernel;
    private NDData bias;

    @JsonCreator
    private SimpleRnnLayer(@JsonProperty("name") String name,
                          @JsonProperty("return_sequences") boolean returnSequence,
                          @JsonProperty("return_state") boolean returnState,
                          @JsonProperty("go_backwards") boolean goBackwards,
                          @JsonProperty("stateful") boolean stateful,
                          @JsonProperty("units") int units,
                          @JsonProperty("activation") String activation,
                          @JsonProperty("use_bias") boolean useBias) {
        this.name = name;
        this.returnSequence = returnSequence;
        this.returnState = returnState;
        this.goBackwards = goBackwards;
        this.stateful = stateful;
        this.units = units;
        this.activation = activation;
        this.useBias = useBias;
    }

    /**
     * Evaluate an RNN layer
     *
     * @param input input for the layer (modified)
     * @return result of rnn computation
     */
    @Override
    public NDData evaluate(NDData input) {
        // The input must be (1, timeSteps, channels); returned states and stateful mode are
        // rejected.
        Parameter.assume(input.getDimension() == 3, "SimpleRnn: Input should be 3d");
        Parameter.assume(input.getShape()[0] == 1, "SimpleRnn: Batch size should be 1");
        Parameter.assume(! returnState, "SimpleRnn: Return of state not supported");
        Parameter.assume(! stateful, "SimpleRnn: Stateful should be switched off");
        int timeSteps = input.getShape()[1];
        int channels = input.getShape()[2];
        NDData output = new NDData(timeSteps, units);
        NDData state = new NDData(new int[] {units}); // Initialize to zeros
        NDData hStep;
        int timePosition;
        input.reshape(timeSteps, channels);
        for (int i = 0; i < timeSteps; i++) {
            // goBackwards reads positions from last to first, while output column i follows
            // processing order. With 5 steps, i = 1 reads position 3.
            timePosition = goBackwards ? timeSteps - i - 1 : i;
            hStep = input.columnFromMatrix(timePosition);
            // hStep is replaced in place by the input projection. The bias is added only when
            // useBias is set, so bias may stay unset otherwise.
            hStep.vectorMatrixMultiplication(kernel);
            if (useBias) hStep.add(bias);
            // The old state is projected before hStep is added; swapping these would push the
            // input term through recurrentKernel as well. With one unit, recurrent weight 0.5, old
            // state 2 and hStep 1, the sum is 1 + 1 = 2 before activation.
            state.vectorMatrixMultiplication(recurrentKernel);
            state.add(hStep);
            Activation.apply(activation, state);
            output.setColumnToMatrix(state, i);
        }
        // Without returnSequence only the last processed step is returned, shaped (1, units).
        if (returnSequence) {
            output.reshape(1, timeSteps, units);
        } else {
            output = output.columnFromMatrix(timeSteps - 1);
            output.reshape(1, units);
        }
        return output;
    }

    /**
     * Set weights for RNN layer
     *
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Index 0 is the kernel, 1 the recurrent kernel and 2 the bias, each kept as the given
        // object. Any other index throws.
        switch (index) {
            case 0:
                kernel = weights;
                break;
            case 1:
                recurrentKernel = weights;
                break;
            case 2:
                bias = weights;
                break;
            default:
                throw new ANNException("SimpleRnn: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "SimpleRnnLayer{" +
                "name='" + name + '\'' +
                ", returnSequence=" + returnSequence +
                ", returnState=" + returnState +
                ", goBackwards=" + goBackwards +
                ", stateful=" + stateful +
                ", units=" + units +
                ", activation='" + activation + '\'' +
                ", useBias=" + useBias +
                ", kernel=" + kernel +
                ", recurrentKernel=" + recurrentKernel +
                ", bias=" + bias +
                '}';
    }
}
