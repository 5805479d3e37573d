package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters out signal with a proton number less or equal than the given value.
 * For regions with no proton number defined the filter case is not applied.
 */
public class ProtonNumberFilter implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    private final double minProtonNumber;

    /**
     * Constructor of the filter
     * @param minProtonNumber Filter value
     */
    public ProtonNumberFilter(double minProtonNumber){
        this.minProtonNumber = minProtonNumber;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum) {
        List<MLRegion> mlRegionList = new ArrayList<>();
        for(MLRegion mlRegion : mlSpectrum.getIntRng()) {
            // A region without a proton number counts as Double.MAX_VALUE, so it is kept for any
            // lower limit. The test is strict, so 0.06 against a limit of 0.06 is dropped.
            if( mlRegion.getProtonNumber().orElse(Double.MAX_VALUE) > minProtonNumber) {
                mlRegionList.add(mlRegion);
            }
        }
        // Surviving regions keep their order.
        return new MLSpectrum1dReal.Builder(mlSpectrum).setIntRng(mlRegionList).build();
    }
}
