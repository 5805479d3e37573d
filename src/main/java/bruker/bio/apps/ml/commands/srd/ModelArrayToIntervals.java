/*
 * Turns the model's per-point 0/1 array into ppm regions. Each maximal run of non-zero entries
 * becomes one MLRegion, and the spectrum is returned with these regions replacing its integral
 * ranges. The array is indexed like the spectrum points.
 */
package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.List;

/**
 * Transforms the result of the network model to a list of signal regions.
 */
public class ModelArrayToIntervals implements MLSpectrumOperator<MLSpectrum1dReal, MLSpectrum1dReal> {

    /**
     * Marks that no run is open; real indices start at 0, so the value cannot collide with one.
     */
    private final static int NOT_DEFINED = -1;

    private final int[] signalRegionsRaw;

    public ModelArrayToIntervals(int[] signalRegionsRaw) {
        this.signalRegionsRaw = signalRegionsRaw;
    }

    @Override
    public MLSpectrum1dReal apply(MLSpectrum1dReal mlSpectrum1dReal) {

        List<MLRegion> rawRegions = new ArrayList<>();
        int indexLeft = NOT_DEFINED;
        for(int i=0; i<signalRegionsRaw.length; i++) {
            if( signalRegionsRaw[i] == 0) {
                if( indexLeft != NOT_DEFINED) {
                    // Edges sit half a point outside the run. For example, [0,1,1,0] gives a
                    // region from index 0.5 to 2.5, which encloses points 1 and 2.
                    double leftPpm = mlSpectrum1dReal.getPpmFromIndex(indexLeft - 0.5);
                    double rightPpm = mlSpectrum1dReal.getPpmFromIndex(i- 0.5);
                    rawRegions.add(new MLRegion(leftPpm, rightPpm));
                    indexLeft = NOT_DEFINED;
                }
            } else {
                if( indexLeft == NOT_DEFINED ) {
                    indexLeft = i;
                }
            }
        }
        // A run that reaches the last point has no closing zero, so it is closed here at length −
        // 0.5.
        if( indexLeft != NOT_DEFINED ) {
            double leftPpm = mlSpectrum1dReal.getPpmFromIndex(indexLeft - 0.5);
            double rightPpm = mlSpectrum1dReal.getPpmFromIndex(signalRegionsRaw.length - 0.5);
            rawRegions.add(new MLRegion(leftPpm, rightPpm));
        }
        return new MLSpectrum1dReal.Builder(mlSpectrum1dReal).setIntRng(rawRegions).build();
    }
}
