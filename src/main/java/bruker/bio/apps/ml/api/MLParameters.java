/*
 * Holds four fixed processing values set at construction, plus an ordered map of named extra
 * parameters. Each extra parameter holds either a string or a double, depending on which
 * setParameter overload stored it. The typed getters throw MLException with the unknown-parameter
 * message when a name is absent.
 */
package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLResources;

import java.util.LinkedHashMap;
import java.util.Map;

public class MLParameters {
    private final int ncproc;
    private final double intscl;
    private final double phc0;
    private final double phc1;
    /**
     * LinkedHashMap keeps insertion order, so getParameters iterates names in the order they were
     * first set; setting an existing name again keeps its original position.
     */
    private final LinkedHashMap<String, Object> parameters;

    /**
     * Zero-valued no-argument constructor; it is private, so outside code must use the four-value
     * constructor.
     */
    private MLParameters() {
        ncproc = 0;
        intscl = 0.0;
        phc0 = 0.0;
        phc1 = 0.0;
        parameters = new LinkedHashMap<>();
    }

    public MLParameters(int ncproc, double intscl, double phc0, double phc1) {
        this.ncproc = ncproc;
        this.intscl = intscl;
        this.phc0 = phc0;
        this.phc1 = phc1;
        parameters = new LinkedHashMap<>();
    }

    public int getNcproc() {
        return ncproc;
    }

    public double getIntscl() {
        return intscl;
    }

    public double getPhc0() {
        return phc0;
    }

    public double getPhc1() {
        return phc1;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setParameter(String name, double value) {
        parameters.put(name, value);
    }

    public double getDoubleParameter(String name) {
        if (!parameters.containsKey(name)) {
            throw new MLException(String.format(MLResources.msg("msg.paramNotKnown"), name));
        }
        // The cast throws ClassCastException if the name was last stored with the String overload.
        return (Double) parameters.get(name);
    }

    public String getStringParameter(String name) {
        if (!parameters.containsKey(name)) {
            throw new MLException(String.format(MLResources.msg("msg.paramNotKnown"), name));
        }
        return (String) parameters.get(name);
    }

    /**
     * The map itself is returned, not a copy, so changes made through it alter this object.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
