/*
 * Holds a two-dimensional real spectrum as one amplitude matrix indexed [f2][f1], plus ppm limits
 * and a base frequency per axis, a 2D peak list and parameters. It converts between ppm and
 * fractional index along each axis by linear interpolation over the matrix shape. The nested
 * Builder fills a private instance and build returns that same object. It reuses
 * MLSpectrum2dComplex.deepCopy2d, so stored and returned matrices are independent copies and a
 * null matrix becomes one empty row.
 */
package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLArray2dDeserialize;
import bruker.bio.apps.ml.utils.MLArray2dSerialize;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.List;

/**
 * Spectrum 2 dimensional data container with real values only
 */
public class MLSpectrum2dReal implements MLSpectrumContainer {
    private double f2LeftPpm;
    private double f2RightPpm;
    private double f2BaseFrequencyMHz;
    private double f1LeftPpm;
    private double f1RightPpm;
    private double f1BaseFrequencyMHz;
    @JsonSerialize(using = MLArray2dSerialize.class)
    @JsonDeserialize(using = MLArray2dDeserialize.class)
    private double[][] amplitudes;
    List<MLPPeak2d> ppeakList;
    private MLParameters parameters;

    private MLSpectrum2dReal() {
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
     * Returns a deep copy on each call; a null matrix comes back as a single empty row.
     */
    public double[][] getAmplitudes() {
        return MLSpectrum2dComplex.deepCopy2d(amplitudes);
    }

    public List<MLPPeak2d> getPpeakList() {
        return Collections.unmodifiableList(ppeakList);
    }

    @JsonIgnore
    public int[] getSize() {
        // Returns rows, then the column count of row 0, giving [1, 0] for the builder default.
        return new int[]{amplitudes.length, amplitudes[0].length};
    }

    public double[] getPpmFromIndex(double f2Index, double f1Index) {
        // The f2 axis runs along rows and f1 along columns, as the amplitudes are stored. For
        // example, with 11 columns and f1 from 100 to 0 ppm, f1Index 5 gives 50 ppm.
        return new double[]{f2LeftPpm - f2Index * (f2LeftPpm - f2RightPpm) / (amplitudes.length - 1),
                f1LeftPpm - f1Index * (f1LeftPpm - f1RightPpm) / (amplitudes[0].length - 1)};
    }

    /**
     * Inverse of getPpmFromIndex, with unrounded results. With 101 rows and f2 from 10 to 0 ppm,
     * 2.5 ppm gives (10 - 2.5) / 10 * 100 = 75. Equal left and right limits make the divisor zero
     * and give NaN or infinity.
     */
    public double[] getIndexFromPpm(double f2ChemicalShiftPpm, double f1ChemicalShiftPpm) {
        return new double[]{(f2LeftPpm - f2ChemicalShiftPpm) / (f2LeftPpm - f2RightPpm) * (amplitudes.length - 1),
                (f1LeftPpm - f1ChemicalShiftPpm) / (f1LeftPpm - f1RightPpm) * (amplitudes[0].length - 1)};
    }

    public double getAmplitude(int f2Index, int f1Index) {
        // The column bound comes from row 0 and applies to every row. Outside the matrix the value
        // reads as 0 instead of throwing.
        if (f2Index >= 0 && f2Index <= amplitudes.length - 1 &&
                f1Index >= 0 && f1Index <= amplitudes[0].length - 1) {
            return amplitudes[f2Index][f1Index];
        }
        return 0;
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.REAL2D;
    }

    @Override
    public MLParameters getParameters() {
        return parameters;
    }

    /**
     * Spectrum2dReal builder
     */
    public static class Builder {
        private final MLSpectrum2dReal mlSpectrum2dReal;

        public Builder() {
            mlSpectrum2dReal = new MLSpectrum2dReal();
            mlSpectrum2dReal.parameters = new MLParameters(0, 0, 0, 0);
            // One empty row keeps getSize working before amplitudes are set. ppeakList starts empty.
            mlSpectrum2dReal.amplitudes = new double[][]{{}};
            mlSpectrum2dReal.ppeakList = Collections.emptyList();
        }

        public Builder(MLSpectrum2dReal mlSpectrum2dReal) {
            this.mlSpectrum2dReal = new MLSpectrum2dReal();
            this.mlSpectrum2dReal.f1LeftPpm = mlSpectrum2dReal.getF1LeftPpm();
            this.mlSpectrum2dReal.f1RightPpm = mlSpectrum2dReal.getF1RightPpm();
            this.mlSpectrum2dReal.f1BaseFrequencyMHz = mlSpectrum2dReal.getF1BaseFrequencyMHz();

            this.mlSpectrum2dReal.f2LeftPpm = mlSpectrum2dReal.getF2LeftPpm();
            this.mlSpectrum2dReal.f2RightPpm = mlSpectrum2dReal.getF2RightPpm();
            this.mlSpectrum2dReal.f2BaseFrequencyMHz = mlSpectrum2dReal.getF2BaseFrequencyMHz();

            // getAmplitudes returns a deep copy and getPpeakList an unmodifiable view, so the new
            // spectrum shares no amplitude storage with the source.
            this.mlSpectrum2dReal.amplitudes = mlSpectrum2dReal.getAmplitudes();

            this.mlSpectrum2dReal.ppeakList = mlSpectrum2dReal.getPpeakList();

            this.mlSpectrum2dReal.parameters = mlSpectrum2dReal.getParameters();
        }

        public Builder setBaseParameters(double f2LeftPpm, double f2RightPpm, double f2BaseFrequencyMHz,
                                         double f1LeftPpm, double f1RightPpm, double f1BaseFrequencyMHz) {
            mlSpectrum2dReal.f2LeftPpm = f2LeftPpm;
            mlSpectrum2dReal.f2RightPpm = f2RightPpm;
            mlSpectrum2dReal.f2BaseFrequencyMHz = f2BaseFrequencyMHz;

            mlSpectrum2dReal.f1LeftPpm = f1LeftPpm;
            mlSpectrum2dReal.f1RightPpm = f1RightPpm;
            mlSpectrum2dReal.f1BaseFrequencyMHz = f1BaseFrequencyMHz;
            return this;
        }

        public Builder setUnrolledAmplitudes(double[] amplitudesUnroll,
                                             int f2Size, int f1Size) {
            // Only the product of the sizes is checked. On mismatch, MLException is thrown before
            // the stored matrix is replaced.
            if (f1Size * f2Size != amplitudesUnroll.length) {
                throw new MLException(MLResources.msg("msg.wrongImagRealLength"));
            }

            mlSpectrum2dReal.amplitudes = new double[f2Size][f1Size];

            for (int iF2 = 0; iF2 < f2Size; iF2++) {
                for (int iF1 = 0; iF1 < f1Size; iF1++) {
                    // The flat input has f2 varying fastest: with f2Size 4 and f1Size 3, [2][1] is
                    // read from 1 * 4 + 2 = 6.
                    mlSpectrum2dReal.amplitudes[iF2][iF1] = amplitudesUnroll[iF1 * f2Size + iF2];
                }
            }
            return this;
        }

        public Builder setAmplitudes(double[][] amplitudes) {
            // Stored as a deep copy, so the caller's matrix can change later without effect. No
            // shape is checked here, and null becomes one empty row.
            mlSpectrum2dReal.amplitudes = MLSpectrum2dComplex.deepCopy2d(amplitudes);
            return this;
        }

        public Builder setParameters(MLParameters parameters) {
            mlSpectrum2dReal.parameters = parameters;
            return this;
        }

        public Builder setPpPeaks(List<MLPPeak2d> ppeakList) {
            mlSpectrum2dReal.ppeakList = ppeakList;
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called afterwards still change it.
         */
        public MLSpectrum2dReal build() {
            return mlSpectrum2dReal;
        }
    }
}
