package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

public class AdjustProtonNumber implements MLSpectrumOperator<MLSpectrum1dComplex,MLSpectrum1dComplex> {
    private static final MLLogger LOGGER = MLLogger.getLogger();
    // eps assuring we do not integrate on the interval actually containing the edges
    private static final double RANGE_EPS = 1e-6;
    // target integral value used for the scaling
    private static final double NORM = 100;

    public AdjustProtonNumber() {
    }

    @Override
    public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum) {
        LOGGER.log("Estimate proton number scaling");
        MLParameters mlParameters = mlSpectrum.getParameters();
        double integral = 0.0;
        // we have to loop over the relevant integrating regions
        for (MLRegion region : mlSpectrum.getIntRng()) {
            // We move the integral margins slightly to the inside, to assure we do not integrate on the edge values.
            int indexLeft = (int) Math.round( mlSpectrum.getIndexFromPpm(region.getLeftPpm()) + RANGE_EPS);
            int indexRight = (int) Math.round(mlSpectrum.getIndexFromPpm(region.getRightPpm()) - RANGE_EPS);
            for (int i = indexLeft; i <= indexRight; i++) {
                integral += mlSpectrum.getAmplitude(i)[0];
            }
        }
        // keep the current scaling in case the integral is equal to zero.
        double newIntScl = mlParameters.getIntscl();
        if (integral != 0) {
            newIntScl = (NORM * Math.pow(2, mlParameters.getNcproc())) / integral;
        }
        return new MLSpectrum1dComplex.Builder(mlSpectrum)
                .setParameters(new MLParameters(mlParameters.getNcproc(), newIntScl, mlParameters.getPhc0(), mlParameters.getPhc1()))
                .build();
    }
}
