/*
 * Runs signal region detection. The request's real amplitudes and ppm range are wrapped in a real
 * spectrum dataset, and only the force flag is passed as an option. SignalRegionDetection then
 * runs, and the integral regions it finds on the result spectrum come back as a RegionDTO array in
 * list order.
 */
package bruker.bio.apps.ml.minterface.commands;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.srd.SignalRegionDetection;
import bruker.bio.apps.ml.minterface.MinterfaceCommand;
import bruker.bio.apps.ml.minterface.dto.InterfaceDTO;
import bruker.bio.apps.ml.minterface.dto.RegionDTO;

import java.util.List;

public class RunSigreg implements MinterfaceCommand {

    @Override
    public InterfaceDTO runCommand(InterfaceDTO inputData) {

        /* DTO to API */
        MLSpectrum1dReal mlSpectrum1dReal = new MLSpectrum1dReal.Builder().setSpectrum(inputData.getLeftPpm(), inputData.getRightPpm(), inputData.getBaseFrequency(), inputData.getRealAmplitudes()).setParameters(new MLParameters(0, 1.0, 0.0, 0.0)).build();

        MLDataset mlDatasetInput = new MLDataset.Builder()
                .setParameters("", new String[]{inputData.getNucleus()}, 1)
                .setSpectrumData(mlSpectrum1dReal)
                .build();

        /* Convert options */
        String options = "";
        // Force is the only option this command reads. When it is null or false the option string
        // stays empty.
        if (Boolean.TRUE.equals(inputData.getParameters().getForce())) {
            options += " -f";
        }

        MLOptions mlOptions = new MLOptions(options);
        // The detected regions are read from the result dataset, not the input one. Its spectrum
        // data must be an MLSpectrum1dReal, or the cast below throws.
        MLDataset mlDatasetResult = new SignalRegionDetection().execute(mlDatasetInput, mlOptions);

        /* API to DTO */
        List<MLRegion> mlRegionList = ((MLSpectrum1dReal) mlDatasetResult.getSpectrumData()).getIntRng();
        // Each region gives one RegionDTO made of its left and right ppm. If no region is found,
        // the reply holds an empty array.
        RegionDTO[] regionDTOS = new RegionDTO[mlRegionList.size()];
        for (int i = 0; i < regionDTOS.length; i++) {
            regionDTOS[i] = new RegionDTO(mlRegionList.get(i).getLeftPpm(), mlRegionList.get(i).getRightPpm());
        }

        return InterfaceDTO.getSigregDTO(regionDTOS);

    }
}
