/*
 * Holds a one-dimensional complex spectrum: paired real and imaginary amplitude arrays spread
 * evenly from a left to a right ppm bound. Alongside them it keeps the base frequency, processing
 * parameters, integration regions, fitted peaks and the ppPeaks array. Builder fills a private
 * instance and returns it from build. Its amplitude setters reject arrays of unequal length, which
 * getAmplitude relies on when it reads both arrays at one index. The ppm/index conversions map
 * leftPpm to index 0 and rightPpm to the last index, and the array getters return copies.
 */
package bruker.bio.apps.ml.api;

import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

public class MLSpectrum1dComplex implements MLSpectrumContainer {

    private double leftPpm;
    private double rightPpm;
    private double baseFrequencyMHz;
    /**
     * Must match imagAmplitudes in length; getSize and both ppm conversions use only this array's
     * length.
     */
    private double[] realAmplitudes;
    private double[] imagAmplitudes;
    private List<MLRegion> intRng;
    private MLParameters parameters;
    private List<MLPeak> peaks;
    private double[] ppPeaks;

    private MLSpectrum1dComplex() {
    }

    public double getLeftPpm() {
        return leftPpm;
    }

    public double getRightPpm() {
        return rightPpm;
    }

    public double getBaseFrequencyMHz() {
        return baseFrequencyMHz;
    }

    public double[] getRealAmplitudes() {
        double[] copyAmplitudes = new double[realAmplitudes.length];
        System.arraycopy(realAmplitudes, 0, copyAmplitudes, 0, realAmplitudes.length);
        return copyAmplitudes;
    }


    public double[] getImagAmplitudes() {
        double[] copyAmplitudes = new double[imagAmplitudes.length];
        System.arraycopy(imagAmplitudes, 0, copyAmplitudes, 0, imagAmplitudes.length);
        return copyAmplitudes;
    }

    /**
     * The size is derived from realAmplitudes and is kept out of JSON.
     */
    @JsonIgnore
    public int getSize() {
        return realAmplitudes.length;
    }


    public List<MLRegion> getIntRng() {
        return Collections.unmodifiableList(intRng);
    }

    @Override
    public MLParameters getParameters() {
        return parameters;
    }

    public List<MLPeak> getPeaks() {
        return Collections.unmodifiableList(peaks);
    }

    public double[] getPpPeaks() {
        double[] copyPpPeaks = new double[ppPeaks.length];
        System.arraycopy(ppPeaks, 0, copyPpPeaks, 0, ppPeaks.length);
        return copyPpPeaks;
    }


    /**
     * Spectral index corresponding to a chemical shift in ppm
     *
     * @param chemicalShiftPpm the chemical shift in ppm
     * @return the index
     */
    public double getIndexFromPpm(double chemicalShiftPpm) {
        // Linear map with a fractional result. Example: leftPpm 10, rightPpm 0 and 11 points give
        // index (10 - 5) / 10 * 10 = 5 for 5 ppm. Shifts beyond the bounds give indices below 0 or
        // above the last index, and equal bounds divide by zero.
        return (leftPpm - chemicalShiftPpm) / (leftPpm - rightPpm) * (realAmplitudes.length - 1);
    }

    /**
     * Chemical shift in ppm corresponding to a spectral index
     *
     * @param index the spectral index
     * @return the chemical shift in ppm
     */
    public double getPpmFromIndex(double index) {
        // Inverse of getIndexFromPpm: with leftPpm 10, rightPpm 0 and 11 points, index 5 gives 10
        // - 5 * 10 / 10 = 5 ppm. A single-point spectrum divides by zero, giving an infinite or
        // NaN result.
        return leftPpm - index * (leftPpm - rightPpm) / (realAmplitudes.length - 1);
    }


    /**
     * Retrieve the amplitude of the spectrum
     *
     * @param index the spectral index
     * @return real and imaginary amplitude, or zeros if the index is out of range
     */
    public double[] getAmplitude(int index) {
        // Out-of-range indices yield {0, 0} instead of throwing, so callers may probe past either
        // end; an index equal to the length counts as out of range.
        if (index < 0 || index > realAmplitudes.length - 1) {
            return new double[]{0, 0};
        }
        return new double[]{realAmplitudes[index], imagAmplitudes[index]};
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.COMPLEX1D;
    }

    public static class Builder {

        private final MLSpectrum1dComplex mlSpectrum1dComplex = new MLSpectrum1dComplex();

        /**
         * The defaults leave both amplitude arrays null, so setSpectrum or setAmplitudes must be
         * called before getSize, the conversions or the array getters are used.
         */
        public Builder() {
            mlSpectrum1dComplex.intRng = Collections.emptyList();
            mlSpectrum1dComplex.peaks = Collections.emptyList();
            mlSpectrum1dComplex.ppPeaks = new double[0];
            mlSpectrum1dComplex.parameters = new MLParameters(0, 0.0, 0.0, 0.0);
        }

        /**
         * Amplitudes are copied through the getters, so the new spectrum owns its arrays. Peaks
         * and ppPeaks are read from the fields directly and shared with the source. Parameters is
         * shared as well, and intRng becomes an unmodifiable view over the source list.
         */
        public Builder(MLSpectrum1dComplex mlSpectrum1dComplex) {
            this.mlSpectrum1dComplex.leftPpm = mlSpectrum1dComplex.getLeftPpm();
            this.mlSpectrum1dComplex.rightPpm = mlSpectrum1dComplex.getRightPpm();
            this.mlSpectrum1dComplex.baseFrequencyMHz = mlSpectrum1dComplex.getBaseFrequencyMHz();
            this.mlSpectrum1dComplex.realAmplitudes = mlSpectrum1dComplex.getRealAmplitudes();
            this.mlSpectrum1dComplex.imagAmplitudes = mlSpectrum1dComplex.getImagAmplitudes();
            this.mlSpectrum1dComplex.parameters = mlSpectrum1dComplex.getParameters();
            this.mlSpectrum1dComplex.intRng = mlSpectrum1dComplex.getIntRng();
            this.mlSpectrum1dComplex.peaks = mlSpectrum1dComplex.peaks;
            this.mlSpectrum1dComplex.ppPeaks = mlSpectrum1dComplex.ppPeaks;
        }

        public Builder setSpectrum(double leftPpm, double rightPpm, double baseFrequency, double[] realAmplitudes, double[] imagAmplitudes) {
            mlSpectrum1dComplex.leftPpm = leftPpm;
            mlSpectrum1dComplex.rightPpm = rightPpm;
            mlSpectrum1dComplex.baseFrequencyMHz = baseFrequency;
            // The length check runs after the bounds and frequency are assigned, so a failing call
            // still leaves the new bounds in the builder.
            if (realAmplitudes.length != imagAmplitudes.length) {
                throw new MLException(MLResources.msg("msg.wrongImagRealLength"));
            }
            mlSpectrum1dComplex.realAmplitudes = realAmplitudes;
            mlSpectrum1dComplex.imagAmplitudes = imagAmplitudes;
            return this;
        }

        public Builder setAmplitudes(double[] realAmplitudes, double[] imagAmplitudes) {
            if (realAmplitudes.length != imagAmplitudes.length) {
                throw new MLException(MLResources.msg("msg.wrongImagRealLength"));
            }
            // Arrays are stored without copying, so later changes by the caller appear in the
            // built spectrum.
            mlSpectrum1dComplex.realAmplitudes = realAmplitudes;
            mlSpectrum1dComplex.imagAmplitudes = imagAmplitudes;
            return this;
        }

        public Builder setParameters(MLParameters parameters) {
            mlSpectrum1dComplex.parameters = parameters;
            return this;
        }

        public Builder setIntRng(List<MLRegion> mlRegionList) {
            mlSpectrum1dComplex.intRng = mlRegionList;
            return this;
        }

        public Builder setPeaks(List<MLPeak> peakList) {
            mlSpectrum1dComplex.peaks = peakList;
            return this;
        }

        public Builder setPpPeaks(double[] ppPeaks) {
            mlSpectrum1dComplex.ppPeaks = ppPeaks;
            return this;
        }

        /**
         * Returns the builder's single instance; further setter calls modify that same object.
         */
        public MLSpectrum1dComplex build() {
            return mlSpectrum1dComplex;
        }
    }
}
