/*
 * Runs a long short-term memory layer over a single-batch sequence, keeping a hidden state ht and
 * a cell state ct across time steps. setWeights splits each packed tensor into input (I), forget
 * (F), cell (C) and output (O) slices, and evaluate reads all twelve, so weights must be loaded
 * first. Each step computes four gates from the current input column and the previous ht, then
 * updates ct and derives the new ht, which becomes one output column. At the end either all
 * columns or only the last one are returned.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.ANNException;
import bruker.bio.apps.ml.ann.utils.Activation;
import bruker.bio.apps.ml.ann.utils.Parameter;
import bruker.bio.apps.ml.ann.utils.RnnEquation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LstmLayer implements Layer {
    private final String name;
    private final boolean returnSequence;
    private final boolean returnState;
    private final boolean goBackwards;
    private final boolean stateful;
    private final int units;
    private final String activation;
    private final String recurrentActivation;
    private final boolean useBias;
    /**
     * These fields are filled by setWeights: w from index 0, u from index 1, bias from index 2.
     * They are null until then.
     */
    private NDData wI;
    private NDData wF;
    private NDData wC;
    private NDData wO;
    private NDData uI;
    private NDData uF;
    private NDData uC;
    private NDData uO;
    private NDData biasI;
    private NDData biasF;
    private NDData biasC;
    private NDData biasO;

    @JsonCreator
    private LstmLayer(@JsonProperty("name") String name,
                      @JsonProperty("return_sequences") boolean returnSequence,
                      @JsonProperty("return_state") boolean returnState,
                      @JsonProperty("go_backwards") boolean goBackwards,
                      @JsonProperty("stateful") boolean stateful,
                      @JsonProperty("units") int units,
                      @JsonProperty("activation") String activation,
                      @JsonProperty("recurrent_activation") String recurrentActivation,
                      @JsonProperty("use_bias") boolean useBias) {
        this.name = name;
        this.returnSequence = returnSequence;
        this.returnState = returnState;
        this.goBackwards = goBackwards;
        this.stateful = stateful;
        this.units = units;
        this.activation = activation;
        this.recurrentActivation = recurrentActivation;
        this.useBias = useBias;
    }

    /**
     * Evaluate an LSTM layer
     *
     * @param input input for the layer (modified)
     * @return result of lstm computation
     */
    @Override
    public NDData evaluate(NDData input) {
        // The input must be (1, timeSteps, channels). A larger batch, a returned state or stateful
        // carry-over is rejected.
        Parameter.assume(input.getDimension() == 3, "LSTM: Input should be 3d");
        Parameter.assume(input.getShape()[0] == 1, "LSTM: Batch size should be 1");
        Parameter.assume(! returnState, "LSTM: Return of state not supported");
        Parameter.assume(! stateful, "LSTM: Stateful should be switched off");
        int timeSteps = input.getShape()[1];
        int channels = input.getShape()[2];
        NDData output = new NDData(timeSteps, units);
        NDData ht = new NDData(new int[] {units}); // initialize to zeros
        NDData ct = new NDData(new int[] {units});
        NDData xt;
        int timePosition;
        // Reshapes the caller's input to (timeSteps, channels) so that each time position can be
        // read as one vector.
        input.reshape(timeSteps, channels);
        for (int i = 0; i < timeSteps; i++) {
            // goBackwards reads positions from last to first, but results go to column i, so the
            // output follows processing order. For 3 steps, i = 0 reads position 2.
            timePosition = goBackwards ? timeSteps - i - 1 : i;
            xt = input.columnFromMatrix(timePosition);
            // All four gates are computed from the previous ht before either state changes. The
            // three gates use recurrentActivation; the candidate cth uses activation.
            NDData it = RnnEquation.step(xt, ht, wI, uI, biasI, recurrentActivation, useBias);
            NDData ft = RnnEquation.step(xt, ht, wF, uF, biasF,recurrentActivation, useBias);
            NDData ot = RnnEquation.step(xt, ht, wO, uO, biasO, recurrentActivation, useBias);
            NDData cth = RnnEquation.step(xt, ht, wC, uC, biasC, activation, useBias);
            // Cell update ct = ft * ct + it * cth, done in place: ct is scaled first, it is reused
            // to hold it * cth, and then the two are added. With ct 2, ft 0.5, it 0.5 and cth 1
            // this gives 1 + 0.5 = 1.5.
            ct.mul(ft);
            it.mul(cth);
            ct.add(it);
            // activation is applied to a new NDData built from ct instead of to ct, because ct
            // must carry into the next step without it. ht then becomes ot times that value.
            NDData ctActivation = new NDData(ct);
            Activation.apply(activation, ctActivation);
            ot.mul(ctActivation);
            ht = new NDData(ot);
            output.setColumnToMatrix(ht, i);
        }
        // Without returnSequence only the last processed step, column timeSteps - 1, is returned
        // as (1, units).
        if (returnSequence) {
            output.reshape(1, timeSteps, units);
        } else {
            output = output.columnFromMatrix(timeSteps - 1);
            output.reshape(1, units);
        }
        return output;
    }

    /**
     * Set weights for LSTM layer
     *
     * @param index index of weights to update
     * @param weights matrix with weights and bias(es)
     */
    @Override
    public void setWeights(int index, NDData weights) {
        // Each tensor packs the gates in I, F, C, O order with units entries each; units = 16
        // gives slices 0-16, 16-32, 32-48 and 48-64. Kernels are split along axis 1 and the bias
        // along axis 0. Other indices throw.
        switch (index) {
            case 0:
                wI = new NDData(weights);
                wI.section(0, units, 1);
                wF = new NDData(weights);
                wF.section(units, 2 * units, 1);
                wC = new NDData(weights);
                wC.section(2 * units, 3 * units, 1);
                wO = new NDData(weights);
                wO.section(3 * units, 4 * units, 1);
                break;
            case 1:
                uI = new NDData(weights);
                uI.section(0, units, 1);
                uF = new NDData(weights);
                uF.section(units, 2 * units, 1);
                uC = new NDData(weights);
                uC.section(2 * units, 3 * units, 1);
                uO = new NDData(weights);
                uO.section(3 * units, 4 * units, 1);
                break;
            case 2:
                biasI = new NDData(weights);
                biasI.section(0, units, 0);
                biasF = new NDData(weights);
                biasF.section(units, 2 * units, 0);
                biasC = new NDData(weights);
                biasC.section(2 * units, 3 * units, 0);
                biasO = new NDData(weights);
                biasO.section(3 * units, 4 * units, 0);
                break;
            default:
                throw new ANNException("LSTM: Wrong index for weights");
        }
    }

    @Override
    public String toString() {
        return "LstmLayer{" +
                "name='" + name + '\'' +
                ", returnSequence=" + returnSequence +
                ", returnState=" + returnState +
                ", goBackwards=" + goBackwards +
                ", stateful=" + stateful +
                ", units=" + units +
                ", activation='" + activation + '\'' +
                ", recurrentActivation='" + recurrentActivation + '\'' +
                ", useBias=" + useBias +
                ", wI=" + wI +
                ", wF=" + wF +
                ", wC=" + wC +
                ", wO=" + wO +
                ", uI=" + uI +
                ", uF=" + uF +
                ", uC=" + uC +
                ", uO=" + uO +
                ", biasI=" + biasI +
                ", biasF=" + biasF +
                ", biasC=" + biasC +
                ", biasO=" + biasO +
                '}';
    }
}
