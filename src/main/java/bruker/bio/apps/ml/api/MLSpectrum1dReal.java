/*
 * Holds a one-dimensional real spectrum: amplitudes between a left and a right ppm limit, plus
 * regions, peaks, parameters and a peak-position array. It converts between ppm and fractional
 * point index by linear interpolation. Instances come only from the nested Builder, which fills a
 * private instance field by field, and build returns that same instance. Getters hand out array
 * copies and unmodifiable list views, while the Builder setters store the caller's arrays and
 * lists as passed.
 */
package bruker.bio.apps.ml.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Spectrum 1 dimensional data container
 */
public class MLSpectrum1dReal implements MLSpectrumContainer {
    /**
     * leftPpm belongs to point 0 and rightPpm to the last point; both conversions treat the points
     * between them as evenly spaced.
     */
    private double leftPpm;
    private double rightPpm;
    private double baseFrequencyMHz;
    private double[] amplitudes;
    private List<MLRegion> intRng;
    private MLParameters parameters;
    private List<MLPeak> peaks;
    private double[] ppPeaks;

    private MLSpectrum1dReal() {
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

    /**
     * Each call returns a fresh copy, so callers may change it without affecting the spectrum.
     */
    public double[] getAmplitudes() {
        double[] copyAmplitudes = new double[amplitudes.length];
        System.arraycopy(amplitudes, 0, copyAmplitudes, 0, amplitudes.length);
        return copyAmplitudes;
    }

    @JsonIgnore
    public int getSize() {
        return amplitudes.length;
    }

    public List<MLRegion> getIntRng() {
        return Collections.unmodifiableList(intRng);
    }

    public List<MLPeak> getPeaks() {
        return Collections.unmodifiableList(peaks);
    }

    public double[] getPpPeaks() {
        double[] copyPpPeaks = new double[ppPeaks.length];
        System.arraycopy(ppPeaks, 0, copyPpPeaks, 0, ppPeaks.length);
        return copyPpPeaks;
    }

    @Override
    public MLParameters getParameters() {
        return parameters;
    }

    /**
     * Returns a fractional index, neither rounded nor clamped. With leftPpm 10, rightPpm 0 and 101
     * points, 2.5 ppm gives (10 - 2.5) / 10 * 100 = 75. Equal limits make the divisor zero, which
     * in double arithmetic yields NaN or infinity rather than an exception.
     */
    public double getIndexFromPpm(double chemicalShiftPpm) {
        return (leftPpm - chemicalShiftPpm) / (leftPpm - rightPpm) * (amplitudes.length - 1);
    }

    /**
     * Inverse of getIndexFromPpm: index 75 with 10 to 0 ppm and 101 points gives 10 - 75 * 10 /
     * 100 = 2.5. A single point makes the divisor zero.
     */
    public double getPpmFromIndex(double index) {
        return leftPpm - index * (leftPpm - rightPpm) / (amplitudes.length - 1);
    }

    public double getAmplitude(int index) {
        // Indices outside the array read as 0 instead of throwing.
        if (index >= 0 && index <= amplitudes.length - 1) {
            return amplitudes[index];
        }
        return 0;
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.REAL1D;
    }

    /**
     * Spectrum1dReal builder
     */
    public static class Builder {
        private final MLSpectrum1dReal mlSpectrum1dReal;

        public Builder() {
            mlSpectrum1dReal = new MLSpectrum1dReal();
            // Lists and the peak array start empty because the getters wrap or copy them and would
            // fail on null. Amplitudes stay null until setSpectrum or setAmplitudes is called.
            mlSpectrum1dReal.intRng = Collections.emptyList();
            mlSpectrum1dReal.parameters = new MLParameters(0, 0, 0, 0);
            mlSpectrum1dReal.peaks = Collections.emptyList();
            mlSpectrum1dReal.ppPeaks = new double[]{};
        }

        public Builder(MLSpectrum1dReal mlSpectrum1dReal) {
            this.mlSpectrum1dReal = new MLSpectrum1dReal();
            this.mlSpectrum1dReal.leftPpm = mlSpectrum1dReal.getLeftPpm();
            this.mlSpectrum1dReal.rightPpm = mlSpectrum1dReal.getRightPpm();
            this.mlSpectrum1dReal.baseFrequencyMHz = mlSpectrum1dReal.getBaseFrequencyMHz();
            // getAmplitudes returns a copy, so the new amplitude array is independent of the
            // source. intRng becomes an unmodifiable view over the source's list, and peaks and
            // ppPeaks are the source's own references.
            this.mlSpectrum1dReal.amplitudes = mlSpectrum1dReal.getAmplitudes();
            this.mlSpectrum1dReal.parameters = mlSpectrum1dReal.getParameters();
            this.mlSpectrum1dReal.intRng = mlSpectrum1dReal.getIntRng();
            this.mlSpectrum1dReal.peaks = mlSpectrum1dReal.peaks;
            this.mlSpectrum1dReal.ppPeaks = mlSpectrum1dReal.ppPeaks;
        }

        public Builder setSpectrum(double leftPpm, double rightPpm, double baseFrequency, double[] amplitudes) {
            mlSpectrum1dReal.leftPpm = leftPpm;
            mlSpectrum1dReal.rightPpm = rightPpm;
            mlSpectrum1dReal.baseFrequencyMHz = baseFrequency;
            mlSpectrum1dReal.amplitudes = amplitudes;
            return this;
        }

        public Builder setAmplitudes(double[] amplitudes) {
            mlSpectrum1dReal.amplitudes = amplitudes;
            return this;
        }

        public Builder setParameters(MLParameters parameters) {
            mlSpectrum1dReal.parameters = parameters;
            return this;
        }

        public Builder setIntRng(List<MLRegion> mlRegionList) {
            mlSpectrum1dReal.intRng = mlRegionList;
            return this;
        }

        public Builder setPeaks(List<MLPeak> peakList) {
            mlSpectrum1dReal.peaks = peakList;
            return this;
        }

        public Builder setPpPeaks(double[] ppPeaks) {
            mlSpectrum1dReal.ppPeaks = ppPeaks;
            return this;
        }

        public MLSpectrum1dReal build() {
            return mlSpectrum1dReal;
        }
    }
}
