/*
 * Unchecked exception thrown by these utilities for invalid input and failed operations.
 */
package bruker.bio.apps.ml.ann.utils;

public class ANNException extends RuntimeException {
	public ANNException(String message) {
		super(message);
	}
}
