/*
 * Runs a gated recurrent unit over a single-batch sequence, one time step at a time. setWeights
 * splits each packed tensor into the update (Z), reset (R) and candidate (H) slices that evaluate
 * reads, so weights must be loaded first. Evaluate rejects unsupported options, carries a state
 * vector ht from step to step and writes each new state as one output column. It then returns
 * either the whole sequence or only the last state.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Parameter;
import bruker.bio.apps.ml.ann.utils.RnnEquation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GruLayer implements Layer {
    private final String name;
    private final boolean returnSequence;
    private final boolean returnState;
    private final boolean goBackwards;
    private final boolean stateful;
    private final boolean resetAfter;
    private final int units;
    private final String activation;
    private final String recurrentActivation;
    private final boolean useBias;
    /**
     * These fields are filled by setWeights: w from index 0, u from index 1, bias from index 2.
     * They stay null until then.
     */
    private NDData wZ;
    private NDData wR;
    private NDData wH;
    private NDData uZ;
    private NDData uR;
    private NDData uH;
    private NDData biasZ;
    private NDData biasR;
    private NDData biasH;

    @JsonCreator
    private GruLayer(@JsonProperty("name") String name,
                     @JsonProperty("return_sequences") boolean returnSequence,
                     @JsonProperty("return_state") boolean returnState,
                     @JsonProperty("go_backwards") boolean goBackwards,
                     @JsonProperty("stateful") boolean stateful,
                     @JsonProperty("reset_after") boolean resetAfter,
                     @JsonProperty("units") int units,
                     @JsonProperty("activation") String activation,
                     @JsonProperty("recurrent_activation") String recurrentActivation,
                     @JsonProperty("use_bias") boolean useBias) {
        this.name = name;
        this.returnSequence = returnSequence;
        this.returnState = returnState;
        this.goBackwards = goBackwards;
        this.stateful = stateful;
        this.resetAfter = resetAfter;
        this.units = units;
        this.activation = activation;
        this.recurrentActivation = recurrentActivation;
        this.useBias = useBias;
    }

    /**
     * Evaluate a GRU layer
     *
     * @param input input for the layer (modified)
     * @return result of gru computation
     */
    @Override
    public NDData evaluate(NDData input) {
        // Only batch size 1 is handled, because the input is collapsed to a timeSteps x channels
        // matrix below. A returned state, stateful carry-over and reset-after are rejected rather
        // than ignored.
        Parameter.assume(input.getDimension() == 3, "GRU: Input should be 3d");
        Parameter.assume(input.getShape()[0] == 1, "GRU: Batch size should be 1");
        Parameter.assume(!returnState, "GRU: Return of state not supported");
        Parameter.assume(!stateful, "GRU: Stateful should be switched off");
        Parameter.assume(!resetAfter, "GRU: Reset after should be switched off");
        int timeSteps = input.getShape()[1];
        int channels = input.getShape()[2];
        NDData output = new NDData(timeSteps, units);
        NDData ht = new NDData(new int[]{units}); // Initialize to zeros
        NDData xt;
        int timePosition;
        // Reshapes the caller's object, so after evaluate it no longer has its (1, timeSteps,
        // channels) shape.
        input.reshape(timeSteps, channels);
        for (int i = 0; i < timeSteps; i++) {
            // goBackwards reverses the reading order, but results are still stored at column i, so
            // the output follows processing order. For timeSteps = 4, i = 0 reads position 3.
            timePosition = goBackwards ? timeSteps - i - 1 : i;
            xt = input.columnFromMatrix(timePosition);
            // Both gates use the previous state. ht must not change before rt.mul(ht) and the
            // candidate step, or the reset gate would see the new state.
            NDData zt = RnnEquation.step(xt, ht, wZ, uZ, biasZ, recurrentActivation, useBias);
            NDData rt = RnnEquation.step(xt, ht, wR, uR, biasR, recurrentActivation, useBias);
            rt.mul(ht);
            // The candidate takes rt, which now holds the reset gate times the old state, in place
            // of ht. The reset is therefore applied before the recurrent weights.
            NDData hh = RnnEquation.step(xt, rt, wH, uH, biasH, activation, useBias);
            // New state = zt * old + (1 - zt) * candidate. ht is scaled in place, the loop scales
            // hh per unit, then the two are added. With zt 0.25, old 2 and candidate 4 this gives
            // 0.5 + 3 = 3.5.
            ht.mul(zt);
            for (int u = 0; u < units; u++) {
                hh.set((1.0f - zt.get(u)) * hh.get(u), u);
            }
            ht.add(hh);
            output.setColumnToMatrix(ht, i);
        }
        // Without returnSequence only column timeSteps - 1, the last step processed, is returned,
        // shaped (1, units).
        if (returnSequence) {
            output.reshape(1, timeSteps, units);
        } else {
            output = output.columnFromMatrix(timeSteps - 1);
            output.reshape(1, units);
        }
        return output;
    }

    /**
     * Set weights for GRU layer
     * No support for reset-after
     *
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Each tensor packs Z, R and H side by side with units entries each; units = 8 gives
        // slices 0-8, 8-16 and 16-24. Kernels are cut along axis 1 and the bias along axis 0. Any
        // other index throws.
        switch (index) {
            case 0:
                wZ = new NDData(weights);
                wZ.section(0, units, 1);
                wR = new NDData(weights);
                wR.section(units, 2 * units, 1);
                wH = new NDData(weights);
                wH.section(2 * units, 3 * units, 1);
                break;
            case 1:
                uZ = new NDData(weights);
                uZ.section(0, units, 1);
                uR = new NDData(weights);
                uR.section(units, 2 * units, 1);
                uH = new NDData(weights);
                uH.section(2 * units, 3 * units, 1);
                break;
            case 2:
                biasZ = new NDData(weights);
                biasZ.section(0, units, 0);
                biasR = new NDData(weights);
                biasR.section(units, 2 * units, 0);
                biasH = new NDData(weights);
                biasH.section(2 * units, 3 * units, 0);
                break;
            default:
                throw new ANNException("GRU: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "GruLayer{" +
                "name='" + name + '\'' +
                ", returnSequence=" + returnSequence +
                ", returnState=" + returnState +
                ", goBackwards=" + goBackwards +
                ", stateful=" + stateful +
                ", resetAfter=" + resetAfter +
                ", units=" + units +
                ", activation='" + activation + '\'' +
                ", recurrentActivation='" + recurrentActivation + '\'' +
                ", useBias=" + useBias +
                ", wZ=" + wZ +
                ", wR=" + wR +
                ", wH=" + wH +
                ", uZ=" + uZ +
                ", uR=" + uR +
                ", uH=" + uH +
                ", biasZ=" + biasZ +
                ", biasR=" + biasR +
                ", biasH=" + biasH +
                '}';
    }
}
