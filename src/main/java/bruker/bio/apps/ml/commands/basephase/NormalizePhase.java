/*
 * Shifts a left/right phase pair by one shared multiple of 360 degrees, so the left phase lands
 * within ±180 and the difference between the phases is kept. For example, 200 and 250 become -160
 * and -110.
 */
package bruker.bio.apps.ml.commands.basephase;

/**
 * Normalize phase correction to +- 180 deg
 */
public class NormalizePhase {
    private NormalizePhase() {
    }

    public static Double[] normalizePhase(double phaseLeft, double phaseRight) {
        int iShift = -(int) (phaseLeft < 0 ? (phaseLeft - 180.) / 360. : (phaseLeft + 180.) / 360.);
        return new Double[] {phaseLeft + iShift * 360., phaseRight + iShift * 360.};
    }
}
