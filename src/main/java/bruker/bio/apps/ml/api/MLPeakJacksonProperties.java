/*
 * Declares JSON names with units for peak getters whose names match those of MLPeak, and fixes the
 * order in which they are written. The creator constructor names the same six fields and marks
 * each as required when reading.
 */
package bruker.bio.apps.ml.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * This annotation, not the declaration order of the getters below, decides the written order, so
 * frequency and intensity come before width.
 */
@JsonPropertyOrder({"Frequency [ppm]", "Intensity [abs]", "Width [Hz]", "Lineshape Parameter", "Lineshape", "Area [abs*Hz]"})
public abstract class MLPeakJacksonProperties {

    @JsonProperty("Frequency [ppm]")
    abstract double getShift();
    @JsonProperty("Width [Hz]")
    abstract double getWidth();
    @JsonProperty("Intensity [abs]")
    abstract double getAmplitude();
    @JsonProperty("Area [abs*Hz]")
    abstract double getArea();
    @JsonProperty("Lineshape Parameter")
    abstract double[] getLineShapeParameter();
    @JsonProperty("Lineshape")
    abstract MLPeakShape getShape();

    // With required = true, reading JSON that lacks any of the six names fails instead of falling
    // back to defaults; the empty body only carries the names.
    @JsonCreator
    public MLPeakJacksonProperties(@JsonProperty(value = "Frequency [ppm]", required = true) double shift,
                                   @JsonProperty(value = "Width [Hz]", required = true) double width,
                                   @JsonProperty(value = "Intensity [abs]", required = true) double amplitude,
                                   @JsonProperty(value = "Area [abs*Hz]", required = true) double area,
                                   @JsonProperty(value = "Lineshape Parameter", required = true) double[] lineShapeParameter,
                                   @JsonProperty(value = "Lineshape", required = true) MLPeakShape shape) {}

}
