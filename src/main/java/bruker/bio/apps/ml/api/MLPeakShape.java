/*
 * Names the two line-shape models a peak can carry in MLPeak.
 */
package bruker.bio.apps.ml.api;

public enum MLPeakShape {
    PVOIGT, GLORENTZ
}
