/*
 * Runs baseline and phase correction through BasePhaseCorrector. The request's integral regions
 * and complex spectrum are copied into an ML API dataset, and the boolean request parameters
 * become an option string. After the corrector runs, the corrected real and imaginary amplitudes
 * and the phc0 and phc1 values from the result parameters are packed into the reply DTO. The
 * request's suppressed flag is checked against the force flag before correction starts.
 */
package bruker.bio.apps.ml.minterface.commands;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.commands.basephase.BasePhaseCorrector;
import bruker.bio.apps.ml.minterface.MinterfaceCommand;
import bruker.bio.apps.ml.minterface.dto.InterfaceDTO;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.List;

public class RunApbk implements MinterfaceCommand {

    @Override
    public InterfaceDTO runCommand(InterfaceDTO inputData) {

        List<MLRegion> mlRegionList = new ArrayList<>();
        // Each request region becomes an MLRegion with the same from/to bounds. An empty array
        // gives an empty list. A null array throws, and MInterface reports that as an error reply.
        for (int i = 0; i < inputData.getIntegralRegion().length; i++) {
            mlRegionList.add(new MLRegion(inputData.getIntegralRegion()[i].getFrom(), inputData.getIntegralRegion()[i].getTo()));
        }

        /* DTO to API */
        MLSpectrum1dComplex mlSpectrum1dComplex = new MLSpectrum1dComplex.Builder()
                .setSpectrum(inputData.getLeftPpm(), inputData.getRightPpm(), inputData.getBaseFrequency(), inputData.getRealAmplitudes(), inputData.getImagAmplitudes())
                .setParameters(new MLParameters(0, 1.0, 0.0, 0.0))
                .setIntRng(mlRegionList)
                .build();

        MLDataset mlDatasetInput = new MLDataset.Builder()
                .setParameters("", new String[]{inputData.getNucleus()}, 1)
                .setSpectrumData(mlSpectrum1dComplex)
                .build();

        /* Convert options */
        String options = "";
        // Boolean.TRUE.equals treats null as false, so an absent flag adds nothing. Each true flag
        // appends a token that starts with a space. For example, force plus phaseOnly gives " -f
        // -po".
        if (Boolean.TRUE.equals(inputData.getParameters().getForce())) {
            options += " -f";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getBaselineOnly())) {
            options += " -bo";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getPhaseOnly())) {
            options += " -po";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getUseIntegralRegion())) {
            options += " -intrng";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getCorrectOnlyPhc0())) {
            options += " -apk0";
        }

        //ensure that force is set if the spectrum is suppressed
        if (Boolean.TRUE.equals(inputData.getSuppressed()) && !Boolean.TRUE.equals(inputData.getParameters().getForce())) {
            // A false or null force raises this, before any correction.
            throw new MLException(MLResources.msg("msg.interfaceSuppressedForce"));
        }

        MLOptions mlOptions = new MLOptions(options);
        MLDataset mlDatasetResult = new BasePhaseCorrector().execute(mlDatasetInput, mlOptions);

        /* API to DTO */
        MLSpectrum1dComplex mlSpectrum1dComplexOutput = (MLSpectrum1dComplex) mlDatasetResult.getSpectrumData();
        // The cast expects the corrector's result to hold a complex spectrum. Any other type
        // throws ClassCastException, which becomes an error reply.
        InterfaceDTO outputData = InterfaceDTO.getApbkDTO(mlSpectrum1dComplexOutput.getRealAmplitudes(), mlSpectrum1dComplexOutput.getImagAmplitudes(), mlSpectrum1dComplexOutput.getParameters().getPhc0(), mlSpectrum1dComplexOutput.getParameters().getPhc1());

        // The two amplitude arrays must stay the same length in the reply. A mismatch raises
        // MLException, which MInterface turns into an error reply.
        if (outputData.getRealAmplitudes().length != outputData.getImagAmplitudes().length) {
            throw new MLException(String.format(MLResources.msg("msg.interfaceInternalError"), "Real and Imaginary part have different lengths"));
        }

        return outputData;
    }
}
