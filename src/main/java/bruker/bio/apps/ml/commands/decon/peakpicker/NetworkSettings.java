/*
 * Looks up network settings in a resource bundle, keyed by a name joined with a setting number,
 * and returns them as int, double or string. A missing key raises MLException.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.api.MLException;

import java.util.ResourceBundle;

public class NetworkSettings
{

    /**
     * Example: name network and setting 2 form the key network_2.
     */
    private static final String KEY_SETTING_FORMAT = "%s_%d";

    private NetworkSettings()
    {
    }

    public static String msg(String key)
    {
        // The bundle is fetched on every call, and containsKey is checked first so that a missing
        // key gives an MLException rather than the bundle's own exception.
        ResourceBundle rb = ResourceBundle.getBundle("bruker.bio.apps.ml.decon.decon-network-settings");

        if (!rb.containsKey(key)) {
            throw new MLException(String.format("Resource key %s not found", key));
        }

        return rb.getString(key);
    }

    public static int intParameter(String key, int setting) {
        // A value that is not a valid number throws NumberFormatException.
        return Integer.parseInt(msg(String.format(KEY_SETTING_FORMAT, key, setting)));
    }

    public static double doubleParameter(String key, int setting) {
        return Double.parseDouble(msg(String.format(KEY_SETTING_FORMAT, key, setting)));
    }

    public static String stringParameter(String key, int setting) {
        return msg(String.format(KEY_SETTING_FORMAT, key, setting));
    }

}
