/*
 * Replaces the peak list of a real 1D spectrum with a single peak at the centre of its ppm range.
 * It returns a copy of the dataset with that list and a one-line audit entry. Input that is not
 * REAL1D raises an MLException before anything is read.
 */
package bruker.bio.apps.ml.commands.dummy;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PeaklistCorrector implements MLCommand {
    @Override
    public List<MLReturnType> getReturnTypes() {
        return Collections.singletonList(MLReturnType.CHANGE_PEAKLIST);
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.REAL1D;
    }

    @Override
    public MLDataset execute(MLDataset mlDataset, MLOptions mlOptions) {
        if( mlDataset.getSpectrumData().getDataType() != getDataType()) {
            throw new MLException(MLResources.msg("msg.invalidInputData"));
        }
        MLSpectrum1dReal rawSpectrum = (MLSpectrum1dReal)mlDataset.getSpectrumData();
        // getAsDouble throws NoSuchElementException on an empty amplitude array, so the spectrum
        // needs at least one point for either stream.
        double maxAmplitude = Arrays.stream(rawSpectrum.getAmplitudes()).max().getAsDouble();
        double minAmplitude = Arrays.stream(rawSpectrum.getAmplitudes()).min().getAsDouble();
        double leftPpm = rawSpectrum.getLeftPpm();
        double rightPpm = rawSpectrum.getRightPpm();
        // Position and height are midpoints. For example, left 10 and right 0 ppm with max 80 and
        // min −20 gives a peak at 5 ppm with amplitude 30. The remaining arguments are fixed
        // constants.
        List<MLPeak> peakList = Collections.singletonList(
                new MLPeak((leftPpm + rightPpm)/2.0, 0.1, (maxAmplitude + minAmplitude)/2.0, 0.0,
                        new double[] {0.1, 0.314}, MLPeakShape.GLORENTZ)
        );
        MLSpectrum1dReal returnSpectrum = new MLSpectrum1dReal.Builder(rawSpectrum).setPeaks(peakList).build();
        String auditString = "peaklistcorrection " + mlOptions.getCmd();
        return new MLDataset.Builder(mlDataset).setAuditMsg(Collections.singletonList(auditString)).
                setSpectrumData(returnSpectrum).build();
    }
}
