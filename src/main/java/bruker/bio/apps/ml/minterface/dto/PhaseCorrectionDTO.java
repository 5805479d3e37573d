/*
 * Holds the two phase correction values, phc0 and phc1, that apbk returns inside InterfaceDTO. Its
 * fields are boxed, so an instance Jackson reads from JSON may lack either value.
 */
package bruker.bio.apps.ml.minterface.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Object within {@link InterfaceDTO} to provide phase correction values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PhaseCorrectionDTO {

    /**
     * Stays null when it is missing from JSON, because no check is applied to this object.
     */
    private Double phc0;

    private Double phc1;

    /**
     * Used by Jackson when it deserializes.
     */
    public PhaseCorrectionDTO() {
    }

    /**
     * Taking primitives guarantees both values are non-null; getApbkDTO builds its result through
     * this constructor.
     */
    public PhaseCorrectionDTO(double phc0, double phc1) {
        this.phc0 = phc0;
        this.phc1 = phc1;
    }

    public Double getPhc0() {
        return phc0;
    }

    public void setPhc0(Double phc0) {
        this.phc0 = phc0;
    }

    public Double getPhc1() {
        return phc1;
    }

    public void setPhc1(Double phc1) {
        this.phc1 = phc1;
    }

}
