/*
 * Names the four spectrum kinds: real or complex, one- or two-dimensional.
 */
package bruker.bio.apps.ml.api;

public enum MLDataType {
    REAL1D, COMPLEX1D, REAL2D, COMPLEX2D
}
