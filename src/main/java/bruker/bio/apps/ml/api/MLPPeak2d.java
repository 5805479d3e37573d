package bruker.bio.apps.ml.api;

/**
 * MLPPeak2d contains information about a single 2d peak.
 * Contains the following three attributes:
 * <ul>
 * <li> The f2 frequency. </li>
 * <li> The f1 frequency. </li>
 * <li> The intensity </li>
 * </ul>
 */
public class MLPPeak2d {
    private final double f2Ppm;
    private final double f1Ppm;
    private final double intensity;

    /**
     * Final fields must be assigned in every constructor, so this no-argument one sets them to
     * zero.
     */
    private MLPPeak2d() {
        f1Ppm = 0.0;
        f2Ppm = 0.0;
        intensity = 0.0;
    }

    /**
     * Argument order is f2 before f1.
     */
    public MLPPeak2d(double f2Ppm, double f1Ppm, double intensity) {
        this.f2Ppm = f2Ppm;
        this.f1Ppm = f1Ppm;
        this.intensity = intensity;
    }

    public double getF2Ppm() {
        return f2Ppm;
    }

    public double getF1Ppm() {
        return f1Ppm;
    }

    public double getIntensity() {
        return intensity;
    }
}
