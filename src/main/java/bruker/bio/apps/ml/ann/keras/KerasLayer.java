/*
 * Binds one entry of the model's "layers" list to a concrete Layer object. Jackson reads the
 * entry's "class_name" string and uses it as a type id to choose which Layer class to build from
 * the sibling "config" object, so the config's fields go to that class's own creator. The getters
 * return whatever Jackson stored.
 */
package bruker.bio.apps.ml.ann.keras;

import bruker.bio.apps.ml.ann.layers.BatchNormalizationLayer;
import bruker.bio.apps.ml.ann.layers.BidirectionalLayer;
import bruker.bio.apps.ml.ann.layers.Conv1dLayer;
import bruker.bio.apps.ml.ann.layers.DenseLayer;
import bruker.bio.apps.ml.ann.layers.DropoutLayer;
import bruker.bio.apps.ml.ann.layers.FlattenLayer;
import bruker.bio.apps.ml.ann.layers.GaussianNoiseLayer;
import bruker.bio.apps.ml.ann.layers.GruLayer;
import bruker.bio.apps.ml.ann.layers.IdentityLayer;
import bruker.bio.apps.ml.ann.layers.Layer;
import bruker.bio.apps.ml.ann.layers.LeakyReLULayer;
import bruker.bio.apps.ml.ann.layers.LstmLayer;
import bruker.bio.apps.ml.ann.layers.MaxPooling1dLayer;
import bruker.bio.apps.ml.ann.layers.ReLULayer;
import bruker.bio.apps.ml.ann.layers.SimpleRnnLayer;
import bruker.bio.apps.ml.ann.layers.SoftmaxLayer;
import bruker.bio.apps.ml.ann.layers.StackLayer;
import bruker.bio.apps.ml.ann.layers.TimeDistributedLayer;
import bruker.bio.apps.ml.ann.layers.UpSampling1dLayer;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class KerasLayer {
    /**
     * Because the type id is an external property, "class_name" sits beside "config" in the same
     * entry rather than inside it, e.g. {"class_name": "Dense", "config": {...}} yields a
     * DenseLayer built from the inner object.
     */
    @JsonTypeInfo( //indicting that there is more than one layer type
            use = JsonTypeInfo.Id.NAME, //id type specifying symbolic names on the matching of layer type
            property = "class_name", //supply classname as info for the layer type id
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY //type id is a sibling property of the config
    )
    @JsonSubTypes({
            // Each name must match the class_name text exactly, case included; a layer type not
            // listed here has no Layer class to map to.
            @JsonSubTypes.Type(value = BatchNormalizationLayer.class, name = "BatchNormalization"),
            @JsonSubTypes.Type(value = Conv1dLayer.class, name = "Conv1D"),
            @JsonSubTypes.Type(value = DenseLayer.class, name = "Dense"),
            @JsonSubTypes.Type(value = DropoutLayer.class, name = "Dropout"),
            @JsonSubTypes.Type(value = FlattenLayer.class, name = "Flatten"),
            @JsonSubTypes.Type(value = GaussianNoiseLayer.class, name = "GaussianNoise"),
            @JsonSubTypes.Type(value = IdentityLayer.class, name = "Identity"),
            @JsonSubTypes.Type(value = LeakyReLULayer.class, name = "LeakyReLU"),
            @JsonSubTypes.Type(value = MaxPooling1dLayer.class, name = "MaxPooling1D"),
            @JsonSubTypes.Type(value = ReLULayer.class, name = "ReLU"),
            @JsonSubTypes.Type(value = SoftmaxLayer.class, name = "Softmax"),
            @JsonSubTypes.Type(value = UpSampling1dLayer.class, name = "UpSampling1D"),
            @JsonSubTypes.Type(value = SimpleRnnLayer.class, name = "SimpleRNN"),
            @JsonSubTypes.Type(value = GruLayer.class, name = "GRU"),
            @JsonSubTypes.Type(value = LstmLayer.class, name = "LSTM"),
            @JsonSubTypes.Type(value = TimeDistributedLayer.class, name = "TimeDistributed"),
            @JsonSubTypes.Type(value = BidirectionalLayer.class, name = "Bidirectional"),
            @JsonSubTypes.Type(value = StackLayer.class, name = "Stacklayer"),
    })
    @JsonProperty("config") // the layer is read from the "config" property
    private final Layer config = null;

    /**
     * Mapped to the same "class_name" key that serves as the type id above.
     */
    @JsonProperty("class_name")
    private final String className = null;

    /**
     * Both fields start as null and the only constructor is private with no arguments; Jackson
     * creates the object through it and fills the fields from the JSON by reflection.
     */
    private KerasLayer() {}

    /**
     * Get the config
     */
    public Layer getConfig() {
        return config;
    }
    /**
     * Get the class_name
     */
    public String getClassName() {
        return className;
    }
    /**
     * representative method for KerasLayer object
     */
    @Override
    public String toString() {
        return "KerasLayer{" +
                "config=" + config +
                ", className='" + className + '\'' +
                '}';
    }
}
