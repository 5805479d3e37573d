/*
 * Contract for layers: evaluate maps data forward, setWeights loads indexed parameters.
 */
package bruker.bio.apps.ml.ann.layers;

import bruker.bio.apps.ml.ann.nddata.NDData;

public interface Layer {
    NDData evaluate(NDData input);
    void setWeights(int index, NDData weights);
}
