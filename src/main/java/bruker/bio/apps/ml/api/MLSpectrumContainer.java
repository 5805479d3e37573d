package bruker.bio.apps.ml.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Interface for different data-containers with spectrum
 */
public interface MLSpectrumContainer {

    /**
     * @return spectrum data type, not written to JSON
     */
    @JsonIgnore
    MLDataType getDataType();

    /**
     * Every builder shown defaults this to new MLParameters(0, 0, 0, 0).
     */
    MLParameters getParameters();
}
