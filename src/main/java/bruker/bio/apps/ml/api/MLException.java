/*
 * Unchecked exception for failed checks; assume throws it with the given message when its
 * condition is false.
 */
package bruker.bio.apps.ml.api;

public class MLException extends RuntimeException {
    public MLException(String s) {
        super(s);
    }

    public MLException(Throwable cause) {
        super(cause);
    }

    public static void assume(boolean expression, String errorMessage) {
        if (!expression)
            throw new MLException(errorMessage);
    }
}
