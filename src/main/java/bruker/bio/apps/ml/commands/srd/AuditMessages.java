/*
 * Builds the audit-trail text for the region command. The text is a header line (command name plus
 * the option string) followed by one line per defined region, or one line per region whose edges
 * moved. Name, options and regions are fixed at construction, so each getter only formats them.
 */
package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLRegion;

import java.util.List;

/**
 * This class is responsible for creating audit messages for sigreg
 */
public class AuditMessages {

    /**
     * Smallest edge shift in ppm that gets reported, matching the three decimals printed. For
     * example, a move from 7.2501 to 7.2505 is 0.0004 and produces no line.
     */
    private final static double DISPLAY_THRESHOLD = 0.001;

    private final String cmdName;
    private final MLOptions mlOptions;
    private final List<MLRegion> mlRegionList;

    public AuditMessages(String cmdName, MLOptions mlOptions, List<MLRegion> mlRegionList) {
        this.cmdName = cmdName;
        this.mlOptions = mlOptions;
        this.mlRegionList = mlRegionList;
    }

    /**
     * Returns the audit string for default sigreg
     */
    public String getSigregAudit() {
        StringBuilder auditMsg = new StringBuilder(this.cmdName);
        // %n writes the platform line separator, so the header and every region line end with it.
        auditMsg.append(String.format(" %s%n", this.mlOptions.getCmd()));
        for (MLRegion mlRegion : this.mlRegionList) {
            auditMsg.append(String.format("DEFINE [%.3f;%.3f]%n",
                    mlRegion.getLeftPpm(),
                    mlRegion.getRightPpm()));
        }
        return auditMsg.toString();
    }

    /**
     * Returns the audit string for sigreg with modified regions
     * @param oldMlRegionList List of old int regions
     */
    public String getSigregModAudit(List<MLRegion> oldMlRegionList) {
        StringBuilder auditMsg = new StringBuilder(this.cmdName);
        auditMsg.append(String.format(" %s%n", this.mlOptions.getCmd()));

        // Regions are paired by list position, so both lists must be in the same order. When the
        // counts differ, nothing is compared and only the header line is returned.
        if(oldMlRegionList.size() == mlRegionList.size()) {
            for (int i = 0; i < this.mlRegionList.size(); i++) {
                double oldLeftPpm = oldMlRegionList.get(i).getLeftPpm();
                double oldRightPpm = oldMlRegionList.get(i).getRightPpm();
                double newLeftPpm = this.mlRegionList.get(i).getLeftPpm();
                double newRightPpm = this.mlRegionList.get(i).getRightPpm();
                if (Math.abs(oldLeftPpm - newLeftPpm) > DISPLAY_THRESHOLD ||
                Math.abs(oldRightPpm - newRightPpm) > DISPLAY_THRESHOLD) {
                    auditMsg.append(String.format("CHANGE [%.3f;%.3f] --> [%.3f;%.3f]%n",
                            oldLeftPpm,
                            oldRightPpm,
                            newLeftPpm,
                            newRightPpm));
                }
            }
        }
        return auditMsg.toString();
    }
}
