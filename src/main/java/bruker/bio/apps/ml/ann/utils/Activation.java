/*
 * Applies a named activation to an NDData in place; "linear" leaves it unchanged and any name
 * other than the four listed throws ANNException.
 */
package bruker.bio.apps.ml.ann.utils;

import bruker.bio.apps.ml.ann.nddata.NDData;

public class Activation {
	private Activation() {

	}

	public static void apply(String activation, NDData ndData) {
		switch (activation) {
			case "linear" :
				break;
			case "sigmoid" :
				ndData.applySigmoid();
				break;
			case "relu" :
				ndData.applyReLU();
				break;
			case "tanh" :
				ndData.applyTanh();
				break;
			default:
				throw new ANNException("Activation function not known");
		}
	}
}
