/*
 * Overwrites the first half of a real 1D spectrum's amplitudes with random values that grow with
 * the point index. It then returns a copy of the dataset that carries the new amplitudes and a
 * one-line audit entry. Input that is not REAL1D is rejected with an MLException before any data
 * is read.
 */
package bruker.bio.apps.ml.commands.dummy;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BaselineCorrector implements MLCommand {

    /**
     * Unseeded, so each run draws a different sequence; one generator serves all calls on this
     * instance.
     */
    private final Random random = new Random();

    @Override
    public List<MLReturnType> getReturnTypes() {
        return Collections.singletonList(MLReturnType.CHANGE_AMPLITUDE_REAL);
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
        double[] ampl = rawSpectrum.getAmplitudes();
        // Integer division limits the loop to the lower half: with 9 points, indices 0 to 3 are
        // replaced and 4 to 8 keep their values. Each value lies in [0, 100·i), so point 0 always
        // becomes 0.
        for (int i = 0; i < rawSpectrum.getSize()/2; i++) {
            ampl[i] = random.nextDouble() * 100.0 * i;
        }
        MLSpectrum1dReal returnSpectrum = new MLSpectrum1dReal.Builder(rawSpectrum).setAmplitudes(ampl).build();
        // The audit line is a fixed command name followed by the command string from the options.
        String auditString = "baselinecorrection " + mlOptions.getCmd();
        return new MLDataset.Builder(mlDataset).setAuditMsg(Collections.singletonList(auditString)).
                setSpectrumData(returnSpectrum).build();
    }
}
