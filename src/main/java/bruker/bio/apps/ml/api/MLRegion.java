/*
 * Integration region between two ppm bounds, with an optional proton count. A negative stored
 * count stands for "no count" and is exposed as an empty Optional.
 */
package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

public class MLRegion {

    private double leftPpm;
    private double rightPpm;
    @JsonProperty("protonNumber")
    private double protonNumber;

    public MLRegion(double leftPpm, double rightPpm, double protonNumber) {
        // Negative counts are rejected because a negative stored value is how the two-argument
        // constructor marks a missing count; zero is accepted.
        if (protonNumber < 0) {
            throw new MLException(MLResources.msg("msg.onlyPosProton"));
        }
        this.leftPpm = leftPpm;
        this.rightPpm = rightPpm;
        this.protonNumber = protonNumber;
    }

    private MLRegion() {

    }

    /**
     * Constructs a region which does not have an associated protonNumber
     * @param leftPpm left bound of integration region
     * @param rightPpm right bound of integration region
     */
    public MLRegion(double leftPpm, double rightPpm) {
        this.leftPpm = leftPpm;
        this.rightPpm = rightPpm;
        // -1 marks an absent count; getProtonNumber turns any negative value into an empty
        // Optional.
        this.protonNumber = -1;
    }

    
    public double getLeftPpm() {
        return leftPpm;
    }

    
    public double getRightPpm() {
        return rightPpm;
    }

    /**
     * JsonIgnore keeps the Optional out of JSON; the annotated field carries the raw number
     * instead, -1 included.
     */
    @JsonIgnore
    public Optional<Double> getProtonNumber() {
        if (protonNumber < 0) {
            return Optional.empty();
        }
        return Optional.of(protonNumber);
    }
}
