/*
 * Holds the "config" object of a Keras model description as Jackson deserializes it: the model
 * name, the ordered list of layer entries and the build input shape. Jackson builds it through the
 * private annotated constructor, and each getter hands back the stored reference unchanged.
 */
package bruker.bio.apps.ml.ann.keras;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class KerasConfig {
    private final String name;
    /**
     * Layer entries in file order; KerasModel walks this list front to back, so this is also the
     * order in which the layers run.
     */
    private final List<KerasLayer> kerasLayers;
    private final int[] buildInputShape;

    /**
     * KerasConfig class constructor
     */
    @JsonCreator
    private KerasConfig(
            @JsonProperty("name") String name,
            @JsonProperty("layers") List<KerasLayer> kerasLayers,
            @JsonProperty("build_input_shape") int[] buildInputShape
    ) {
        this.name = name;
        this.kerasLayers = kerasLayers;
        this.buildInputShape = buildInputShape;
    }
    /**
     * Get the config name
     */
    public String getName() {
        return name;
    }
    /**
     * Get a list of layers
     */
    public List<KerasLayer> getKerasLayers() {
        return kerasLayers;
    }
    /**
     * Get the config build_input_shape
     */
    public int[] getBuildInputShape() {
        return buildInputShape;
    }
    /**
     * representive method for KerasConfig object
     */
    @Override
    public String toString() {
        return "KerasConfig{" +
                "name='" + name + '\'' +
                ", kerasLayers=" + kerasLayers +
                ", buildInputShape=" + Arrays.toString(buildInputShape) +
                '}';
    }

}
