/*
 * Keeps only regions whose integral reaches snrThreshold × noise × √(points). The integral is
 * measured against a straight baseline drawn between the points just outside the region. Each
 * region is tested on its own, and the spectrum is returned with the survivors.
 */
package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the signal regions by checking if the area of the integration region is larger than
 * the given signal to noise ratio.
 */
public class SmallIntegralFilter implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    /**
     * Edges that fall half-way between points need this nudge because Math.round rounds .5 up. An
     * edge at index 10.5 becomes 11 on the left (+ε) and 10 on the right (−ε), which keeps the
     * outer neighbours out of the summed range.
     */
    private static final double RANGE_EPS = 1e-6;

    private final double snrThreshold;
    private final double noise;

    public SmallIntegralFilter(double snrThreshold, double noise) {
        this.snrThreshold = snrThreshold;
        this.noise = noise;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum1dReal) {
        List<MLRegion> filteredRegion = new ArrayList<>();
        for( MLRegion r : mlSpectrum1dReal.getIntRng()) {

            int indexLeft = (int) Math.round(mlSpectrum1dReal.getIndexFromPpm(r.getLeftPpm()) + RANGE_EPS);
            int indexRight = (int) Math.round(mlSpectrum1dReal.getIndexFromPpm(r.getRightPpm()) - RANGE_EPS);
            double amplitudeLeft = mlSpectrum1dReal.getAmplitude(indexLeft-1);
            double amplitudeRight = mlSpectrum1dReal.getAmplitude(indexRight+1);

            double integral = 0.0;
            for( int i = indexLeft; i <= indexRight; i++) {
                // For n points, alpha runs from 1/(n+1) to n/(n+1), so the baseline never touches
                // the two outer points. For indices 10 to 12, alpha is 0.25, 0.5 and 0.75.
                double alpha = (i + 1.0 - indexLeft) / (indexRight - indexLeft + 2);
                double baseline = (1.0 - alpha) * amplitudeLeft + alpha * amplitudeRight;
                // Absolute deviations are summed, so parts below the baseline add to the integral
                // instead of cancelling.
                integral += Math.abs(mlSpectrum1dReal.getAmplitude(i) - baseline);
            }
            // The bar grows with √n. For example, with snr 100, noise 0.01 and 4 points, a region
            // needs an integral of at least 2.
            if( integral >= snrThreshold * noise * Math.sqrt(indexRight - indexLeft + 1)) {
                filteredRegion.add(r);
            }
        }
        return new MLSpectrum1dReal.Builder(mlSpectrum1dReal).setIntRng(filteredRegion).build();
    }
}
