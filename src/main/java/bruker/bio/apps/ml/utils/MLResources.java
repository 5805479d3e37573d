package bruker.bio.apps.ml.utils;

import bruker.bio.apps.ml.api.MLException;

import java.util.ResourceBundle;

/**
 * Utility class to centralize access to the message resource bundle for internationalization.
 */
public class MLResources {

    private MLResources() {}

    /**
     * Get message with given identifier from resource properties
     *
     * @param key = message identifier
     * @return the message
     */
    public static String msg(String key) {
        final ResourceBundle rb = ResourceBundle.getBundle("bruker.bio.apps.ml.ml-commands");
        // A missing key raises MLException naming the key, not the bundle's own exception.
        if (!rb.containsKey(key)) {
            throw new MLException(String.format("Resource key %s not found", key));
        }
        return rb.getString(key);
    }

}
