package bruker.bio.apps.ml.api;

/**
 * The class MLSolventImpurity contains the following information about a single solvent impurity:
 * <ul>
 * <li> The name of the impurity </li>
 * <li> The coupling of the impurity </li>
 * <li> The intensities of the impurity peaks </li>
 * <li> The shift of the impurity </li>
 * <li> The type of the impurity </li>
 * </ul>
 * */
public class MLSolventImpurity {

    /** Coupling of the impurity */
    private double coupling;

    /** Array of intensities of the impurity peaks */
    private double[] intensities;

    /** Shift of the impurity */
    private double shift;

    /** Impurity name */
    private String name;

    /** Impurity type*/
    private String type;

    /**
     * Fields stay null here, unlike in the public constructor. getIntensities needs the
     * intensities filled, for example by deserialization.
     */
    private MLSolventImpurity() { }

    /**
     * Constructor; null arguments are replaced by empty values
     * @param coupling Coupling of the impurity
     * @param intensities Array of intensities of the impurity peaks
     * @param shift Shift of the impurity
     * @param name Impurity name
     * @param type Impurity type
     */
    public MLSolventImpurity(double coupling, double[] intensities, double shift, String name, String type) {
        // Coupling and shift are taken as given, with no range check.
        this.coupling = coupling;
        this.intensities = intensities != null ?
                intensities : new double[0];
        this.shift = shift;
        this.name = name != null ?
                name : "";
        this.type = type != null ?
                type : "";
    }

    public double getCoupling() {
        return coupling;
    }

    /**
     * Returns a copy, so callers cannot change the stored intensities.
     */
    public double[] getIntensities() {
        double[] copyIntensities = new double[intensities.length];
        System.arraycopy(intensities, 0, copyIntensities, 0, intensities.length);
        return copyIntensities;
    }

    public double getShift() {
        return shift;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
