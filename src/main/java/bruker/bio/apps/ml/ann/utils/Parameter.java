/*
 * Precondition helper that throws ANNException with the given message when false.
 */
package bruker.bio.apps.ml.ann.utils;

public class Parameter {
	private Parameter() {

	}

	public static void assume(boolean expression, String errorMessage) {
		if (!expression) {
			throw new ANNException(errorMessage);
		}
	}
}
