/*
 * Describes one peak by its frequency, intensity, width and line shape. It is used as input and
 * output of the mldcon command, through InterfaceDTO's peakList. checkFieldsPeak rejects a peak
 * that lacks any of the four values. InterfaceDTO.checkFields does not call it, so each peak has
 * to be checked separately.
 */
package bruker.bio.apps.ml.minterface.dto;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines the format of a detected peak sent back from ML.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PeakDTO {
  /**
   * Same resource key InterfaceDTO uses; the field name is formatted into its text.
   */
  private static final String MSG_FIELD = "msg.interfaceMissingField";

  /**
   * Boxed so that values missing from the JSON stay null and checkFieldsPeak can detect them.
   */
  private Double frequency;
  private Double intensity;
  private Double width;
  private Double lineshape;

  /**
   * The no-argument constructor lets Jackson create an instance before filling fields through the
   * setters.
   */
  public PeakDTO() {
  }

  /**
   * Null arguments are accepted here and are caught only by checkFieldsPeak.
   */
  public PeakDTO(Double frequency, Double intensity, Double width, Double lineshape) {
    this.frequency = frequency;
    this.intensity = intensity;
    this.width = width;
    this.lineshape = lineshape;
  }

  public Double getFrequency() {
    return frequency;
  }

  public void setFrequency(Double frequency) {
    this.frequency = frequency;
  }

  public Double getIntensity() {
    return intensity;
  }

  public void setIntensity(Double intensity) {
    this.intensity = intensity;
  }

  public Double getWidth() {
    return width;
  }

  public void setWidth(Double width) {
    this.width = width;
  }

  public Double getLineshape() {
    return lineshape;
  }

  public void setLineshape(Double lineshape) {
    this.lineshape = lineshape;
  }

  /**
   * Checks the fields in declaration order and throws for the first null one only. The message
   * names just the bare field, such as "width", without its position in peakList.
   */
  @JsonIgnore
  public void checkFieldsPeak() {
    if (frequency == null) {
      throw new MLException(String.format(MLResources.msg(MSG_FIELD), "frequency"));
    }

    if (intensity == null) {
      throw new MLException(String.format(MLResources.msg(MSG_FIELD), "intensity"));
    }

    if (width == null) {
      throw new MLException(String.format(MLResources.msg(MSG_FIELD), "width"));
    }

    if (lineshape == null) {
      throw new MLException(String.format(MLResources.msg(MSG_FIELD), "lineshape"));
    }
  }

}
