/*
 * Resizes the integration regions of a real 1D spectrum according to one option. -add moves every
 * edge outward by a fixed amount, -setsize gives every region the same width, and -expand widens
 * only regions narrower than a target width. apply rejects more than one of these options,
 * converts their values to ppm with convertParameterToPPM, sorts the regions by descending left
 * ppm and rejects overlaps. The chosen method's edge proposals then pass through createNewRegions,
 * which keeps neighbours a minimum distance apart, recentres regions on their old centres under
 * -symm, and enforces a minimum width.
 */
package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public class ModifyRegions implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    // Minimum width and distance of regions in Hz:
    private static final double MINIMUM_WIDTH_HZ = 2;
    /**
     * Converted to ppm by dividing by the base frequency in MHz: at 400 MHz this gives 0.0025 ppm
     * distance and 0.005 ppm width.
     */
    private static final double MINIMUM_DISTANCE_HZ = 1;

    // Separate modification of each region:
    private static final String PARAMETER_ADD = "-add";

    // Joint modification of all regions with minimum width:
    private static final String PARAMETER_EXPAND = "-expand";
    private static final String PARAMETER_SETSIZE = "-setsize";

    // Additional parameters for joint modification of regions:
    private static final String PARAMETER_SYMMETRIC = "-symm";

    /**
     * Supplies both whether each option is present and its value string.
     */
    private final MLOptions mlOptions;

    public ModifyRegions(MLOptions mlOptions) {
        this.mlOptions = mlOptions;
    }

    /**
     * Accepts a number with a case-insensitive "ppm" or "Hz" suffix. Hz values are divided by the
     * base frequency in MHz, so "5Hz" at 500 MHz gives 0.01 ppm, while "0.01ppm" is returned as it
     * is.
     */
    public static double convertParameterToPPM(String parameter, double baseFrequencyMHz) {
        double value;
        if (parameter.toLowerCase().endsWith("ppm")) {
            try {
                value = Double.parseDouble(parameter.substring(0, parameter.length() - 3));
            } catch (NumberFormatException e) {
                throw new MLException(String.format(MLResources.msg("msg.invalidDouble"), parameter.substring(0, parameter.length() - 3)));
            }
        } else if (parameter.toLowerCase().endsWith("hz")) {
            try {
                value = Double.parseDouble(parameter.substring(0, parameter.length() - 2));
            } catch (NumberFormatException e) {
                throw new MLException(String.format(MLResources.msg("msg.invalidDouble"), parameter.substring(0, parameter.length() - 2)));
            }
            if (baseFrequencyMHz == 0) {
                throw new MLException(MLResources.msg("msg.modRegionNoBaseFreq"));
            }
            value = value / baseFrequencyMHz;
        } else
            if (parameter.matches("^-[a-z].*")) {
                throw new MLException(MLResources.msg("msg.modRegionsParamWrong"));
            } else {
                throw new MLException(MLResources.msg("msg.modRegionsParamFormat"));
            }
        return value;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum) {
        int optionsCount = 0;
        if (mlOptions.hasArgument(PARAMETER_ADD)) {
            optionsCount++;
        }
        if (mlOptions.hasArgument(PARAMETER_EXPAND)) {
            optionsCount++;
        }
        if (mlOptions.hasArgument(PARAMETER_SETSIZE)) {
            optionsCount++;
        }
        if (optionsCount > 1) {
            throw new MLException(MLResources.msg("msg.modRegionsMultipleParam"));
        }

        // Absent options default to "0Hz" and go through the same conversion.
        double parameterAdd = convertParameterToPPM(mlOptions.getStringArgument(PARAMETER_ADD, "0Hz"), mlSpectrum.getBaseFrequencyMHz());
        double parameterExpand = convertParameterToPPM(mlOptions.getStringArgument(PARAMETER_EXPAND, "0Hz"), mlSpectrum.getBaseFrequencyMHz());
        double parameterSetSize = convertParameterToPPM(mlOptions.getStringArgument(PARAMETER_SETSIZE, "0Hz"), mlSpectrum.getBaseFrequencyMHz());

        // -add may be negative to shrink regions, but -expand and -setsize must not be.
        if (parameterExpand < 0) {
            throw new MLException(MLResources.msg("msg.modRegionsExpandPositive"));
        }
        if (parameterSetSize < 0) {
            throw new MLException(MLResources.msg("msg.modRegionsSetSizePositive"));
        }

        double minDistancePpm = (MINIMUM_DISTANCE_HZ / mlSpectrum.getBaseFrequencyMHz());
        double minWidthPpm = (MINIMUM_WIDTH_HZ / mlSpectrum.getBaseFrequencyMHz());

        List<MLRegion> mlRegions = new ArrayList<>(mlSpectrum.getIntRng());
        // Puts the highest-ppm region first; the index-neighbour steps in regionExpand and
        // createNewRegions rely on this order.
        mlRegions.sort(Comparator.comparingDouble(r -> -r.getLeftPpm()));
        // Each region has its left edge above its right, so neighbours overlap when the earlier
        // region's right edge lies below the next one's left edge; edges that touch are allowed.
        for (int i = 0; i < mlRegions.size() - 1; i++)
        if (mlRegions.get(i).getRightPpm() < mlRegions.get(i + 1).getLeftPpm()) {
            throw new MLException(MLResources.msg("msg.modRegionsOverlapRegions"));
        }

        boolean paramSymm = mlOptions.hasArgument(PARAMETER_SYMMETRIC);

        // At most one of these three branches runs, because combinations were rejected above.
        if (mlOptions.hasArgument(PARAMETER_ADD)) {
            mlRegions = regionAdd(mlRegions, parameterAdd, minDistancePpm, minWidthPpm, paramSymm);
        }
        if (mlOptions.hasArgument(PARAMETER_EXPAND)) {
            mlRegions = regionExpand(mlRegions, parameterExpand, minDistancePpm, minWidthPpm, paramSymm);
        }
        if (mlOptions.hasArgument(PARAMETER_SETSIZE)) {
            mlRegions = regionSet(mlRegions, parameterSetSize, minDistancePpm, minWidthPpm, paramSymm);
        }

        return new MLSpectrum1dReal.Builder(mlSpectrum).setIntRng(mlRegions).build();
    }

    private List<MLRegion> regionAdd(List<MLRegion> mlRegions, double widthPpm, double minDistancePpm, double minWidthPpm, boolean symmetric) {
        // Create new regions proposal
        double[] leftPpmProposal = new double[mlRegions.size()];
        double[] rightPpmProposal = new double[mlRegions.size()];
        for (int i = 0; i < mlRegions.size(); i++) {
            // Left is the higher edge, so adding here and subtracting on the right widens the
            // region by twice the value: 2.00..1.90 with 0.01 becomes 2.01..1.89. A negative value
            // narrows it.
            leftPpmProposal[i] = mlRegions.get(i).getLeftPpm() + widthPpm;
            rightPpmProposal[i] = mlRegions.get(i).getRightPpm() - widthPpm;
        }

        return createNewRegions(mlRegions, leftPpmProposal, rightPpmProposal, minWidthPpm, minDistancePpm, symmetric);
    }

    private List<MLRegion> regionSet(List<MLRegion> mlRegions, double widthPpm, double minDistancePpm, double minWidthPpm, boolean symmetric) {
        double[] leftPpmProposal = new double[mlRegions.size()];
        double[] rightPpmProposal = new double[mlRegions.size()];

        for (int i = 0; i < mlRegions.size(); i++) {
            // Each region keeps its centre and gets the requested total width: centre 1.95 with
            // 0.02 ppm gives 1.96..1.94.
            double center = 0.5 * (mlRegions.get(i).getLeftPpm() + mlRegions.get(i).getRightPpm());
            leftPpmProposal[i] = center + 0.5 * widthPpm;
            rightPpmProposal[i] = center - 0.5 * widthPpm;
        }

        return createNewRegions(mlRegions, leftPpmProposal, rightPpmProposal, minWidthPpm, minDistancePpm, symmetric);
    }

    public List<MLRegion> regionExpand(List<MLRegion> mlRegions, double widthPpm, double minDistancePpm, double minWidthPpm, boolean symmetric) {

        // Create new regions proposal
        double[] leftPpmProposal = new double[mlRegions.size()];
        double[] rightPpmProposal = new double[mlRegions.size()];

        for (int i = 0; i < mlRegions.size(); i++) {
            double leftPpm = mlRegions.get(i).getLeftPpm();
            double rightPpm = mlRegions.get(i).getRightPpm();
            // Only the missing width is added, half on each side: 2.00..1.99 with a target of 0.03
            // gets expand 0.02 and becomes 2.01..1.98. A region already at least as wide gets 0
            // and stays.
            double expand = Math.max(0.0, widthPpm - leftPpm + rightPpm);
            leftPpmProposal[i] = leftPpm + 0.5 * expand;
            rightPpmProposal[i] = rightPpm - 0.5 * expand;
        }

        // Pull neighbouring regions back if they fall into the extended region
        for (int i = 0; i < mlRegions.size(); i++) {
            double leftPpm = mlRegions.get(i).getLeftPpm();
            double rightPpm = mlRegions.get(i).getRightPpm();

            // Minimize right proposal in case there is overlap with left region
            if (leftPpm - rightPpm > widthPpm && i > 0) {
                // A region wider than the target was left as it was, so its proposals equal its
                // old edges. The higher-ppm neighbour must end at least minDistancePpm above this
                // region's left edge.
                rightPpmProposal[i - 1] = Math.max(rightPpmProposal[i - 1], leftPpmProposal[i] + minDistancePpm);
            }

            // Maximize left proposal in case there is overlap with right region
            if (leftPpm - rightPpm > widthPpm && i < mlRegions.size() - 1) {
                // Likewise, the lower-ppm neighbour must start at least minDistancePpm below this
                // region's right edge.
                leftPpmProposal[i + 1] = Math.min(leftPpmProposal[i + 1], rightPpmProposal[i] - minDistancePpm);
            }
        }

        return createNewRegions(mlRegions, leftPpmProposal, rightPpmProposal, minWidthPpm, minDistancePpm, symmetric);
    }

    private List<MLRegion> createNewRegions(List<MLRegion> mlRegions, double[] leftPpmProposal, double[] rightPpmProposal, double minWidthPpm, double minDistancePpm, boolean symmetric) {

        // Make sure that neighboring regions keep minimum distance
        for (int i = 1; i < mlRegions.size(); i++) {
            // A gap below the minimum, overlaps included, is replaced by exactly minDistancePpm
            // around its midpoint: edges 1.500 and 1.510 with 0.0025 become 1.50625 and 1.50375.
            if (rightPpmProposal[i - 1] - leftPpmProposal[i] < minDistancePpm) {
                double center = 0.5 * (rightPpmProposal[i - 1] + leftPpmProposal[i]);
                rightPpmProposal[i - 1] = center + 0.5 * minDistancePpm;
                leftPpmProposal[i] = center - 0.5 * minDistancePpm;
            }
        }

        List<MLRegion> newMlRegions = new ArrayList<>();
        for (int i = 0; i < mlRegions.size(); i++) {

            if (symmetric) {
                double oldCenterPpm = 0.5 * (mlRegions.get(i).getLeftPpm() + mlRegions.get(i).getRightPpm());
                // The old centre must still lie inside the proposal; otherwise it cannot be
                // recentred and an MLException is raised.
                if (leftPpmProposal[i] < oldCenterPpm || rightPpmProposal[i] > oldCenterPpm) {
                    throw new MLException(MLResources.msg("msg.modRegionsInconsistentNewRegs"));
                }

                // The shorter half-width is mirrored around the old centre: proposal 2.02..1.99
                // around centre 2.00 has half-widths 0.02 and 0.01, which gives 2.01..1.99.
                double minExtend = Math.min(leftPpmProposal[i] - oldCenterPpm, oldCenterPpm - rightPpmProposal[i]);
                leftPpmProposal[i] = oldCenterPpm + minExtend;
                rightPpmProposal[i] = oldCenterPpm - minExtend;
            }

            // Make sure the min width of the regions is respected

            if ((leftPpmProposal[i] - rightPpmProposal[i] < minWidthPpm)) {
                // This runs after the distance step, so a region that is too narrow is widened to
                // minWidthPpm about its own centre.
                double center = 0.5 * (leftPpmProposal[i] + rightPpmProposal[i]);
                leftPpmProposal[i] = center + 0.5 * minWidthPpm;
                rightPpmProposal[i] = center - 0.5 * minWidthPpm;
            }

            // The proton number is carried over as it was, whatever the new width.
            Optional<Double> protonNumber = mlRegions.get(i).getProtonNumber();
            if (protonNumber.isPresent()) {
                newMlRegions.add(new MLRegion(leftPpmProposal[i], rightPpmProposal[i], protonNumber.get()));
            } else {
                newMlRegions.add(new MLRegion(leftPpmProposal[i], rightPpmProposal[i]));
            }
        }
        return newMlRegions;
    }

}
