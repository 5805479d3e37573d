/*
 * Computes one simple recurrent step, activation(xt·w + ht·u, plus bias when useBias is set), and
 * returns a new NDData built from xt.
 */
package bruker.bio.apps.ml.ann.utils;

import bruker.bio.apps.ml.ann.nddata.NDData;

public class RnnEquation {
	private RnnEquation() {

	}

	public static NDData step(NDData xt, NDData ht, NDData w, NDData u, NDData bias, String stepActivation, boolean useBias) {
		NDData value = new NDData(xt);
		NDData htCopy = new NDData(ht);
		value.vectorMatrixMultiplication(w);
		htCopy.vectorMatrixMultiplication(u);
		value.add(htCopy);
		if (useBias) {
			value.add(bias);
		}
		Activation.apply(stepActivation, value);
		return value;
	}
}
