package bruker.bio.apps.ml.ann.keras;

import bruker.bio.apps.ml.ann.layers.Layer;
import bruker.bio.apps.ml.ann.nddata.NDData;
import bruker.bio.apps.ml.ann.utils.Parameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level model description. Only Sequential models are accepted, and layers run strictly one
 * after another.
 */
public class KerasModel {
    private final String className;
    private final String kerasVersion;
    private final String backend;
    private final KerasConfig kerasConfig;

    /**
     * KerasModel class constructor
     */
    @JsonCreator
    private KerasModel(
            @JsonProperty("class_name") String className,
            @JsonProperty("keras_version") String kerasVersion,
            @JsonProperty("backend") String backend,
            @JsonProperty("config") KerasConfig kerasConfig) {
        // Rejects other model classes while the file is being deserialized. A missing class_name
        // throws NullPointerException here.
        Parameter.assume(className.equals("Sequential"),
                "Non-Sequential models not supported");

        this.className = className;
        this.kerasVersion = kerasVersion;
        this.backend = backend;
        this.kerasConfig = kerasConfig;
    }
    /**
     * Get the model class name
     */
    public String getClassName() {
        return className;
    }
    /**
     * Get the model keras version
     */
    public String getKerasVersion() {
        return kerasVersion;
    }
    /**
     * Get the model backend
     */
    public String getBackend() {
        return backend;
    }
    /**
     * Get the model keras configuration
     */
    public KerasConfig getKerasConfig() {
        return kerasConfig;
    }
    /**
     * representative method for KerasModel object
     */
    @Override
    public String toString() {
        return "KerasModel{" +
                "className='" + className + '\'' +
                ", kerasVersion='" + kerasVersion + '\'' +
                ", backend='" + backend + '\'' +
                ", kerasConfig=" + kerasConfig +
                '}';
    }
    /**
     * look at each kerasLayer in kerasConfig and add kerasLayer to List<layers>
     * */
    @JsonIgnore
    public List<Layer> getLayers() {
        // A new list is built on each call, but the Layer objects are shared, so weights set on
        // them persist across calls.
        List<Layer> layers = new ArrayList<>();
        for (KerasLayer kerasLayer : this.kerasConfig.getKerasLayers()) {
            layers.add(kerasLayer.getConfig());
        }

        return layers;
    }
    /**
     * Run the input through all layers of the model
     */
    @JsonIgnore
    public NDData predict(NDData ndDataInput) {
        // Every layer assumes a leading batch axis.
        Parameter.assume(ndDataInput.getDimension() > 1, "Input for prediction must be in the form (batch, ...) thus at least 2d");
        Parameter.assume(ndDataInput.getShape()[0] == 1, "Batch size must be 1");

        // copy input data so we don't manipulate original data
        NDData ndData = new NDData(ndDataInput);

        // call evaluate for each layer
        for (Layer layer : this.getLayers()) {
            // Layers may modify and return the array they receive, which is why the input is
            // copied first. Order follows the config list.
            ndData = layer.evaluate(ndData);
        }

        return ndData;
    }

}
