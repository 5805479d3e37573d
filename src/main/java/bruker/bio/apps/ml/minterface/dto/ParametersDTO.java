/*
 * Holds the per-command options nested under "parameters" in the JSON, with boxed types so that
 * any value absent from the JSON stays null. InterfaceDTO.checkFields decides which of these
 * options must be present for each command. The numeric tolerances and the iteration count are
 * never checked there. Unset fields are left out when the object is serialized.
 */
package bruker.bio.apps.ml.minterface.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Parameter object within {@link InterfaceDTO}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParametersDTO {

    /**
     * Required by sigreg, apbk and mldcon alike.
     */
    private Boolean force;

    /**
     * baselineOnly, phaseOnly and correctOnlyPhc0 are required only by apbk.
     */
    private Boolean baselineOnly;
    private Boolean phaseOnly;
    /**
     * Required by both apbk and mldcon.
     */
    private Boolean useIntegralRegion;
    private Boolean correctOnlyPhc0;

    /**
     * fit and returnReconstruction are required only by mldcon.
     */
    private Boolean fit;
    private Boolean returnReconstruction;

    /**
     * None of these tolerances is checked by InterfaceDTO.checkFields, so code that reads them
     * must handle null.
     */
    private Double sino;
    private Double tolppm;
    private Double tolamp;
    private Double tolwidth;
    private Double tolls;

    /**
     * Also unchecked on input, so it may be null.
     */
    private Integer fitIterations;

    public Boolean getForce() {
        return force;
    }

    public void setForce(Boolean force) {
        this.force = force;
    }

    public Boolean getBaselineOnly() {
        return baselineOnly;
    }

    public void setBaselineOnly(Boolean baselineOnly) {
        this.baselineOnly = baselineOnly;
    }

    public Boolean getPhaseOnly() {
        return phaseOnly;
    }

    public void setPhaseOnly(Boolean phaseOnly) {
        this.phaseOnly = phaseOnly;
    }

    public Boolean getUseIntegralRegion() {
        return useIntegralRegion;
    }

    public void setUseIntegralRegion(Boolean useIntegralRegion) {
        this.useIntegralRegion = useIntegralRegion;
    }

    public Boolean getCorrectOnlyPhc0() {
        return correctOnlyPhc0;
    }

    public void setCorrectOnlyPhc0(Boolean correctOnlyPhc0) {
        this.correctOnlyPhc0 = correctOnlyPhc0;
    }

    public Boolean getFit() {
        return fit;
    }

    public void setFit(Boolean fit) {
        this.fit = fit;
    }

    public Boolean getReturnReconstruction() {
        return returnReconstruction;
    }

    public void setReturnReconstruction(Boolean returnReconstruction) {
        this.returnReconstruction = returnReconstruction;
    }

    public Double getSino() {
        return sino;
    }

    public void setSino(Double sino) {
        this.sino = sino;
    }

    public Double getTolppm() {
        return tolppm;
    }

    public void setTolppm(Double tolppm) {
        this.tolppm = tolppm;
    }

    public Double getTolamp() {
        return tolamp;
    }

    public void setTolamp(Double tolamp) {
        this.tolamp = tolamp;
    }

    public Double getTolwidth() {
        return tolwidth;
    }

    public void setTolwidth(Double tolwidth) {
        this.tolwidth = tolwidth;
    }

    public Double getTolls() {
        return tolls;
    }

    public void setTolls(Double tolls) {
        this.tolls = tolls;
    }

    public Integer getFitIterations() {
        return fitIterations;
    }

    public void setFitIterations(Integer fitIterations) {
        this.fitIterations = fitIterations;
    }
}
