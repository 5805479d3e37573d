package bruker.bio.apps.ml.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/*
 * The class MLDataset contains as attributes: An owner {@link MLSpectrumContainer} determining the spectrum type which holds the 
 * spectrum data and information, list of {@link MLSolventImpurity}, the spectrum dimension, the nucleus,
 * the file path and the audit trail message.
 *  */
public class MLDataset {

    private String[] nuclei;
    private int dimension;
    private String filePath;
    private List<String> auditMsg;
    /**
     * Jackson writes the spectrum class name as the sibling property "spectrumDataType" next to
     * spectrumData, and reads it back to choose the class to create. A container class must be
     * listed below under a matching name to be read back.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "spectrumDataType",
            // property to be included externally outside of the spectrum data object
            include = JsonTypeInfo.As.EXTERNAL_PROPERTY)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = MLSpectrum1dReal.class, name = "MLSpectrum1dReal"),
            @JsonSubTypes.Type(value = MLSpectrum1dComplex.class, name = "MLSpectrum1dComplex"),
            @JsonSubTypes.Type(value = MLSpectrum2dReal.class, name = "MLSpectrum2dReal"),
            @JsonSubTypes.Type(value = MLSpectrum2dComplex.class, name = "MLSpectrum2dComplex"),
    })
    private MLSpectrumContainer spectrumData;
    private List<MLSolventImpurity> solventImpurityList;

    /**
     * Private no-argument constructor, used by the Builder and by Jackson when reading JSON.
     */
    private MLDataset() {}

    public MLSpectrumContainer getSpectrumData() {
        return spectrumData;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Returns a copy, so callers cannot change the stored array. The Builder never leaves nuclei
     * null.
     */
    public String[] getNuclei() {
        String[] copyNuclei = new String[nuclei.length];
        System.arraycopy(nuclei, 0, copyNuclei, 0, nuclei.length);
        return copyNuclei;
    }

    public int getDimension() {
        return dimension;
    }

    /**
     * Get the list of solvents and their impurities that need to be fitted
     * @return list of MLSolventImpurity
     */
    public List<MLSolventImpurity> getSolventImpurityList() {
        // Read-only view of the stored list. The list must not be null, because unlike auditMsg
        // there is no null check here.
        return Collections.unmodifiableList(solventImpurityList);
    }

    /**
     * A null audit list, for example after setAuditMsg(null), reads as an empty list.
     */
    public List<String> getAuditMsg() {
        if (auditMsg == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(auditMsg);
    }

    /**
     * build() hands out the one instance this builder keeps changing, so setter calls made after
     * build() also change the dataset already returned.
     */
    public static class Builder {
        // the inner container class, which needs to be build
        private final MLDataset mlDataset = new MLDataset();

        /**
         * Initialize new MLDataset with empty dataset
         */
        public Builder() {
            // Empty defaults keep the list and nuclei getters working when the matching setters
            // are never called. spectrumData and filePath stay null until set.
            mlDataset.solventImpurityList = Collections.emptyList();
            mlDataset.auditMsg = Collections.emptyList();
            mlDataset.nuclei = new String[0];
        }

        /**
         * Creates a Builder for MLDatasets based on another MLDataset
         *
         * @param mlDataset oldMLDataset, which should be modified
         */
        public Builder(MLDataset mlDataset) {
            // nuclei arrives as a copy and the lists as read-only views of the source lists.
            // spectrumData is shared with the source dataset.
            this.mlDataset.spectrumData = mlDataset.getSpectrumData();
            this.mlDataset.filePath = mlDataset.getFilePath();
            this.mlDataset.nuclei = mlDataset.getNuclei();
            this.mlDataset.dimension = mlDataset.getDimension();
            this.mlDataset.auditMsg = mlDataset.getAuditMsg();
            this.mlDataset.solventImpurityList = mlDataset.getSolventImpurityList();
        }

        /**
         * Set the spectrum data
         * @param spectrumData the spectrum container
         * @return this builder
         */
        public Builder setSpectrumData(MLSpectrumContainer spectrumData) {
            mlDataset.spectrumData = spectrumData;
            return this;
        }

        /**
         * Set filePath, nucleus and dimension parameters.
         * @param filePath : path to the file, which has been read into Java.
         * @param nucleus : Array containing the nuclei.
         * @param dimensions Number of dimensions that the dataset has.
         * @return this builder
         */
        public Builder setParameters(String filePath, String[] nucleus, int dimensions) {
            // A null path is stored as an empty string. The nucleus array is stored without
            // copying, and dimensions is not checked against its length.
            mlDataset.filePath = filePath != null ?
                    filePath : "";
            mlDataset.nuclei = nucleus != null ?
                    nucleus : new String[]{""}; // Replacing null with an array holding one empty string
            mlDataset.dimension = dimensions;
            return this;
        }

        /**
         * Set the list of solvents and impurities to be fitted.
         * @param solventImpurityList list of MLSolventImpurity
         * @return this builder
         */
        public Builder setSolventImpurityList(List<MLSolventImpurity> solventImpurityList) {
            mlDataset.solventImpurityList = solventImpurityList;
            return this;
        }

        public Builder setAuditMsg(List<String> auditMsg) {
            mlDataset.auditMsg = auditMsg;
            return this;
        }

        public MLDataset build() {
            return mlDataset;
        }
    }

    /**
     * Each call makes a new ObjectMapper. The spectrum class name goes into "spectrumDataType" as
     * set up on the spectrumData field.
     */
    public static String serialized(MLDataset mlDataset) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(mlDataset);
    }

    /**
     * The "spectrumDataType" value decides which spectrum class is created for spectrumData.
     */
    public static MLDataset deserialize(String serializedJSON) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.readValue(serializedJSON, MLDataset.class);
    }

}
