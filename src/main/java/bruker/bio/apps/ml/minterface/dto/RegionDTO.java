package bruker.bio.apps.ml.minterface.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines the format of an integral region within {@link InterfaceDTO}: from is the left, higher
 * ppm edge and to the right one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RegionDTO {

    private Double from;
    private Double to;

    public RegionDTO() {
    }

    public RegionDTO(Double from, Double to) {
        this.from = from;
        this.to = to;
    }

    public Double getFrom() {
        return from;
    }

    public void setFrom(Double from) {
        this.from = from;
    }

    public Double getTo() {
        return to;
    }

    public void setTo(Double to) {
        this.to = to;
    }
}
