package bruker.bio.apps.ml.processing.spectrum1dreal;

import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

/**
 * This class implements resampling of a 1d spectrum onto a given number of equidistant points
 * between a left and a right ppm value. Each new point is the average of the original amplitudes
 * inside a window of one step width in ppm centred on that point.
 */
public class Resample implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {
    private final double leftPpm;
    private final double rightPpm;
    private final int points;

    public Resample(double leftPpm, double rightPpm, int points) {
        this.leftPpm = leftPpm;
        this.rightPpm = rightPpm;
        this.points = points;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum1dReal) {
        double[] newAmplitudes = new double[points];
        // Needs at least two points. With one point the divisor is zero and the step is not
        // finite. Example: 10 to 0 ppm over 11 points gives a step of 1.0 ppm.
        double stepPpm = (leftPpm - rightPpm) / (points - 1);

        for (int i = 0; i < points; i++) {
            // Points run from leftPpm down to rightPpm. Each window spans half a step on either
            // side of its point.
            double shiftPpm = leftPpm - stepPpm*i;
            double startWindowIndex = mlSpectrum1dReal.getIndexFromPpm(shiftPpm + stepPpm/2.0);
            double endWindowIndex = mlSpectrum1dReal.getIndexFromPpm(shiftPpm - stepPpm/2.0);
            newAmplitudes[i] = subSampleAverage(mlSpectrum1dReal.getAmplitudes(), startWindowIndex, endWindowIndex);
        }

        return new MLSpectrum1dReal.Builder(mlSpectrum1dReal)
                .setSpectrum(leftPpm, rightPpm, mlSpectrum1dReal.getBaseFrequencyMHz(), newAmplitudes)
                .build();
    }

    private double subSampleAverage(double[] data, double startIndex, double endIndex) {
        // Window bounds are rounded to whole indices and clamped to the array. Both ends are
        // included.
        int start = Math.max((int)Math.round(startIndex), 0);
        int end = Math.min((int)Math.round(endIndex), data.length - 1);

        double sum = 0.0;
        for (int i = start; i <= end; i++) {
            sum += data[i];
        }

        // Divides by the number of samples summed, counting both ends.
        return sum / (end - start + 1);
    }
}
