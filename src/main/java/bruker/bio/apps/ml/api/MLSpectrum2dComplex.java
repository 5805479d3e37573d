/*
 * Holds a two-dimensional complex spectrum as four matrices of the RR, RI, IR and II parts indexed
 * [f2][f1], plus ppm limits and a base frequency per axis, a 2D peak list and parameters. The
 * nested Builder fills a private instance and build returns it as is. setAmplitudes and
 * setUnrolledAmplitudes reject mismatched shapes with MLException, and the unrolled form is
 * reordered from f2-fastest order into rows. The ppm/index conversions, getSize and the amplitude
 * lookup take the shape from RR alone. deepCopy2d is shared with the real 2D container, so both
 * store and hand out independent copies.
 */
package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLArray2dDeserialize;
import bruker.bio.apps.ml.utils.MLArray2dSerialize;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Spectrum 2 dimensional data container
 */
public class MLSpectrum2dComplex implements MLSpectrumContainer {
    private double f2LeftPpm;
    private double f2RightPpm;
    private double f2BaseFrequencyMHz;
    private double f1LeftPpm;
    private double f1RightPpm;
    private double f1BaseFrequencyMHz;
    /**
     * Rows are f2 points and columns f1 points; the matrix is written and read through the custom
     * 2D array serializers.
     */
    @JsonSerialize(using = MLArray2dSerialize.class)
    @JsonDeserialize(using = MLArray2dDeserialize.class)
    private double[][] amplitudesRR;
    @JsonSerialize(using = MLArray2dSerialize.class)
    @JsonDeserialize(using = MLArray2dDeserialize.class)
    private double[][] amplitudesII;
    @JsonSerialize(using = MLArray2dSerialize.class)
    @JsonDeserialize(using = MLArray2dDeserialize.class)
    private double[][] amplitudesRI;
    @JsonSerialize(using = MLArray2dSerialize.class)
    @JsonDeserialize(using = MLArray2dDeserialize.class)
    private double[][] amplitudesIR;
    /**
     * getPpeakList wraps this in an unmodifiable view, which throws NullPointerException if
     * setPpPeaks was given null.
     */
    List<MLPPeak2d> ppeakList;
    private MLParameters parameters;

    private MLSpectrum2dComplex() {
    }

    public double getF2LeftPpm() {
        return f2LeftPpm;
    }

    public double getF2RightPpm() {
        return f2RightPpm;
    }

    public double getF2BaseFrequencyMHz() {
        return f2BaseFrequencyMHz;
    }

    public double getF1LeftPpm() {
        return f1LeftPpm;
    }

    public double getF1RightPpm() {
        return f1RightPpm;
    }

    public double getF1BaseFrequencyMHz() {
        return f1BaseFrequencyMHz;
    }

    /**
     * Each amplitude getter returns a deep copy, so a caller's changes never reach the stored
     * matrix. A null matrix comes back as a single empty row.
     */
    public double[][] getAmplitudesRR() {
        return deepCopy2d(amplitudesRR);
    }

    public double[][] getAmplitudesRI() {
        return deepCopy2d(amplitudesRI);
    }

    public double[][] getAmplitudesIR() {
        return deepCopy2d(amplitudesIR);
    }

    public double[][] getAmplitudesII() {
        return deepCopy2d(amplitudesII);
    }

    public List<MLPPeak2d> getPpeakList() {
        return Collections.unmodifiableList(ppeakList);
    }

    @JsonIgnore
    public int[] getSize() {
        // Returns rows, then the column count of row 0. The builder's default single empty row
        // gives [1, 0], and a matrix with no rows would throw here.
        return new int[]{amplitudesRR.length, amplitudesRR[0].length};
    }

    /**
     * The f2 axis runs along rows and f1 along columns, as the amplitudes are stored. For example,
     * with 101 rows and f2 from 10 to 0 ppm, f2Index 25 gives 7.5 ppm. A single column or row
     * makes the divisor zero.
     */
    public double[] getPpmFromIndex(double f2Index, double f1Index) {
        return new double[]{f2LeftPpm - f2Index * (f2LeftPpm - f2RightPpm) / (amplitudesRR.length - 1),
                f1LeftPpm - f1Index * (f1LeftPpm - f1RightPpm) / (amplitudesRR[0].length - 1)};
    }

    /**
     * Inverse of getPpmFromIndex, returning unrounded fractional indices. With 11 columns and f1
     * from 100 to 0 ppm, 30 ppm gives (100 - 30) / 100 * 10 = 7. Round the result before passing
     * it to getAmplitudes.
     */
    public double[] getIndexFromPpm(double f2ChemicalShiftPpm, double f1ChemicalShiftPpm) {
        return new double[]{(f2LeftPpm - f2ChemicalShiftPpm) / (f2LeftPpm - f2RightPpm) * (amplitudesRR.length - 1),
                (f1LeftPpm - f1ChemicalShiftPpm) / (f1LeftPpm - f1RightPpm) * (amplitudesRR[0].length - 1)};
    }

    /**
     * Returns the values in the order RR, RI, IR, II. The first index is checked against the row
     * count and the second against the column count. Out of range gives four zeros.
     */
    public double[] getAmplitudes(int f2Index, int f1Index) {
        if (f2Index >= 0 && f2Index <= amplitudesRR.length - 1 &&
                f1Index >= 0 && f1Index <= amplitudesRR[0].length - 1) {
            return new double[]{amplitudesRR[f2Index][f1Index], amplitudesRI[f2Index][f1Index],
                    amplitudesIR[f2Index][f1Index], amplitudesII[f2Index][f1Index]};
        }
        return new double[]{0, 0, 0, 0};
    }

    /**
     * Copies each row separately, so neither the outer array nor any row is shared with the
     * source, and rows of different lengths keep their lengths. A null source becomes one empty
     * row rather than null, matching the builder defaults.
     */
    public static double[][] deepCopy2d(double[][] source) {
        if (source == null) {
            return new double[][]{{}};
        }
        double[][] copy = new double[source.length][];
        for (int i = 0; i < source.length; i++) {
            copy[i] = Arrays.copyOf(source[i], source[i].length);
        }
        return copy;
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.COMPLEX2D;
    }

    @Override
    public MLParameters getParameters() {
        return parameters;
    }

    /**
     * Spectrum2dComplex builder
     */
    public static class Builder {
        /**
         * The instance is created at field initialization, so both constructors fill the same
         * fresh object.
         */
        private final MLSpectrum2dComplex mlSpectrum2dComplex = new MLSpectrum2dComplex();

        public Builder() {
            // Each default array is one empty row, so getSize works. ppeakList starts empty.
            mlSpectrum2dComplex.parameters = new MLParameters(0, 0, 0, 0);
            mlSpectrum2dComplex.ppeakList = Collections.emptyList();
            mlSpectrum2dComplex.amplitudesRR = new double[][]{{}};
            mlSpectrum2dComplex.amplitudesRI = new double[][]{{}};
            mlSpectrum2dComplex.amplitudesIR = new double[][]{{}};
            mlSpectrum2dComplex.amplitudesII = new double[][]{{}};
        }

        public Builder(MLSpectrum2dComplex mlSpectrum2dComplex) {
            this.mlSpectrum2dComplex.f1LeftPpm = mlSpectrum2dComplex.getF1LeftPpm();
            this.mlSpectrum2dComplex.f1RightPpm = mlSpectrum2dComplex.getF1RightPpm();
            this.mlSpectrum2dComplex.f1BaseFrequencyMHz = mlSpectrum2dComplex.getF1BaseFrequencyMHz();

            this.mlSpectrum2dComplex.f2LeftPpm = mlSpectrum2dComplex.getF2LeftPpm();
            this.mlSpectrum2dComplex.f2RightPpm = mlSpectrum2dComplex.getF2RightPpm();
            this.mlSpectrum2dComplex.f2BaseFrequencyMHz = mlSpectrum2dComplex.getF2BaseFrequencyMHz();

            // These getters return deep copies and an unmodifiable list view, so changes to the
            // new spectrum's amplitudes cannot alter the source.
            this.mlSpectrum2dComplex.amplitudesRR = mlSpectrum2dComplex.getAmplitudesRR();
            this.mlSpectrum2dComplex.amplitudesRI = mlSpectrum2dComplex.getAmplitudesRI();
            this.mlSpectrum2dComplex.amplitudesIR = mlSpectrum2dComplex.getAmplitudesIR();
            this.mlSpectrum2dComplex.amplitudesII = mlSpectrum2dComplex.getAmplitudesII();

            this.mlSpectrum2dComplex.ppeakList = mlSpectrum2dComplex.getPpeakList();

            this.mlSpectrum2dComplex.parameters = mlSpectrum2dComplex.getParameters();
        }

        public Builder setBaseParameters(double f2LeftPpm, double f2RightPpm, double f2BaseFrequencyMHz,
                                         double f1LeftPpm, double f1RightPpm, double f1BaseFrequencyMHz) {
            mlSpectrum2dComplex.f2LeftPpm = f2LeftPpm;
            mlSpectrum2dComplex.f2RightPpm = f2RightPpm;
            mlSpectrum2dComplex.f2BaseFrequencyMHz = f2BaseFrequencyMHz;

            mlSpectrum2dComplex.f1LeftPpm = f1LeftPpm;
            mlSpectrum2dComplex.f1RightPpm = f1RightPpm;
            mlSpectrum2dComplex.f1BaseFrequencyMHz = f1BaseFrequencyMHz;
            return this;
        }

        public Builder setUnrolledAmplitudes(double[] amplitudesRRUnroll,
                                             double[] amplitudesRIUnroll,
                                             double[] amplitudesIRUnroll,
                                             double[] amplitudesIIUnroll,
                                             int f2Size, int f1Size) {
            // All four flat arrays must share one length equal to f2Size * f1Size. Otherwise
            // nothing is changed and MLException is thrown.
            if (amplitudesRRUnroll.length == amplitudesRIUnroll.length &&
                    amplitudesRRUnroll.length == amplitudesIRUnroll.length &&
                    amplitudesRRUnroll.length == amplitudesIIUnroll.length &&
                    f1Size * f2Size == amplitudesRRUnroll.length) {
                mlSpectrum2dComplex.amplitudesRR = new double[f2Size][f1Size];
                mlSpectrum2dComplex.amplitudesRI = new double[f2Size][f1Size];
                mlSpectrum2dComplex.amplitudesIR = new double[f2Size][f1Size];
                mlSpectrum2dComplex.amplitudesII = new double[f2Size][f1Size];

                for (int iF2 = 0; iF2 < f2Size; iF2++) {
                    for (int iF1 = 0; iF1 < f1Size; iF1++) {
                        // The flat input has f2 varying fastest, so element [iF2][iF1] comes from
                        // iF1 * f2Size + iF2. With f2Size 3 and f1Size 2, [1][1] is read from 1 *
                        // 3 + 1 = 4 and [2][0] from 2.
                        mlSpectrum2dComplex.amplitudesRR[iF2][iF1] = amplitudesRRUnroll[iF1 * f2Size + iF2];
                        mlSpectrum2dComplex.amplitudesRI[iF2][iF1] = amplitudesRIUnroll[iF1 * f2Size + iF2];
                        mlSpectrum2dComplex.amplitudesIR[iF2][iF1] = amplitudesIRUnroll[iF1 * f2Size + iF2];
                        mlSpectrum2dComplex.amplitudesII[iF2][iF1] = amplitudesIIUnroll[iF1 * f2Size + iF2];
                    }
                }
                return this;
            } else {
                throw new MLException(MLResources.msg("msg.wrongImagRealLength"));
            }
        }

        public Builder setAmplitudes(double[][] amplitudesRR, double[][] amplitudesRI,
                                     double[][] amplitudesIR, double[][] amplitudesII) {
            // Only row counts and the length of row 0 are compared, so each matrix needs at least
            // one row. The later rows are copied as they are.
            if (amplitudesRR.length == amplitudesRI.length && amplitudesRR[0].length == amplitudesRI[0].length &&
                    amplitudesRR.length == amplitudesIR.length && amplitudesRR[0].length == amplitudesIR[0].length &&
                    amplitudesRR.length == amplitudesII.length && amplitudesRR[0].length == amplitudesII[0].length) {
                // Stored as deep copies, so the caller may keep changing its arrays after this
                // call.
                mlSpectrum2dComplex.amplitudesRR = deepCopy2d(amplitudesRR);
                mlSpectrum2dComplex.amplitudesRI = deepCopy2d(amplitudesRI);
                mlSpectrum2dComplex.amplitudesIR = deepCopy2d(amplitudesIR);
                mlSpectrum2dComplex.amplitudesII = deepCopy2d(amplitudesII);
            } else {
                throw new MLException(MLResources.msg("msg.wrongImagRealLength"));
            }
            return this;
        }

        public Builder setParameters(MLParameters parameters) {
            mlSpectrum2dComplex.parameters = parameters;
            return this;
        }

        public Builder setPpPeaks(List<MLPPeak2d> ppeakList) {
            mlSpectrum2dComplex.ppeakList = ppeakList;
            return this;
        }

        /**
         * Returns the builder's own instance each time, so setters called after build still change
         * it, and two builds give the same object.
         */
        public MLSpectrum2dComplex build() {
            return mlSpectrum2dComplex;
        }
    }
}
