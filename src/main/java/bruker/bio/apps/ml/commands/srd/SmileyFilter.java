/*
 * Drops every region that does not lie at least smileyFilterPpm inside both spectrum borders. The
 * spectrum is returned with the remaining regions.
 */
package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter out all regions closer to the spectrum borders than a specified distance. The distance is given in PPM
 */
public class SmileyFilter implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    private final double smileyFilterPpm;

    public SmileyFilter(double smileyFilterPpm) {
        this.smileyFilterPpm = smileyFilterPpm;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum1dReal) {
        List<MLRegion> filteredRegion = new ArrayList<>();
        for( MLRegion r : mlSpectrum1dReal.getIntRng()) {
            // The ppm axis runs from the larger left value to the smaller right one. For a
            // spectrum from 12 to −1 ppm with a distance of 0.5, only regions with left ≤ 11.5 and
            // right ≥ −0.5 survive. A region that crosses the limit is dropped whole, not clipped.
            if( r.getLeftPpm() <= mlSpectrum1dReal.getLeftPpm() - smileyFilterPpm &&
                    r.getRightPpm() >= mlSpectrum1dReal.getRightPpm() + smileyFilterPpm) {
                filteredRegion.add(r);
            }
        }
        return new MLSpectrum1dReal.Builder(mlSpectrum1dReal).setIntRng(filteredRegion).build();
    }
}
