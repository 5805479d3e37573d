/*
 * Assigns random zero- and first-order phase values to a real 1D spectrum's parameters and leaves
 * its amplitudes alone. It returns a copy of the dataset with those parameters and a one-line
 * audit entry. Input that is not REAL1D is rejected with an MLException first.
 */
package bruker.bio.apps.ml.commands.dummy;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PhaseCorrector implements MLCommand {

    private final Random random = new Random();

    @Override
    public List<MLReturnType> getReturnTypes() {
        return Collections.singletonList(MLReturnType.CHANGE_PHASE);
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
        // nextDouble lies in [0, 1), so phc0 falls in [0, 360) and phc1 in [−2, 2). For example,
        // draws of 0.25 and 0.75 give 90 and 1.0.
        double phc0 = random.nextDouble() * 360;
        double phc1 = (random.nextDouble() - 0.5) * 4;
        // Only the two phase values change; ncproc and intscl are carried over from the input
        // parameters.
        MLParameters parameters = new MLParameters(rawSpectrum.getParameters().getNcproc(),
                rawSpectrum.getParameters().getIntscl(), phc0, phc1);
        MLSpectrum1dReal returnSpectrum = new MLSpectrum1dReal.Builder(rawSpectrum).setParameters(parameters).build();
        String auditString = "phasecorrection " + mlOptions.getCmd();
        return new MLDataset.Builder(mlDataset).setAuditMsg(Collections.singletonList(auditString)).
                setSpectrumData(returnSpectrum).build();
    }
}
