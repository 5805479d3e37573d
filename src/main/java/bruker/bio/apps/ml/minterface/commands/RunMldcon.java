/*
 * Runs peak deconvolution through Decon. The request's regions and starting peaks are copied into
 * a complex spectrum whose imaginary part is an all-zero array the same length as the real
 * amplitudes. Each peak is given the PVOIGT shape. Request parameters become an option string.
 * After Decon runs, the fitted peaks come back as PeakDTOs and are also used to rebuild the
 * spectrum. The rebuilt real amplitudes are included only when returnReconstruction is true.
 */
package bruker.bio.apps.ml.minterface.commands;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLParameters;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.commands.decon.Decon;
import bruker.bio.apps.ml.commands.decon.MLPeaksReconstruction;
import bruker.bio.apps.ml.minterface.MinterfaceCommand;
import bruker.bio.apps.ml.minterface.dto.InterfaceDTO;
import bruker.bio.apps.ml.minterface.dto.PeakDTO;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RunMldcon implements MinterfaceCommand {

    @Override
    public InterfaceDTO runCommand(InterfaceDTO inputData) {

        List<MLRegion> mlRegionList = new ArrayList<>();
        // Regions map one to one onto MLRegion. Both this loop and the peak loop below need
        // non-null arrays, or they throw before any work is done.
        for (int i = 0; i < inputData.getIntegralRegion().length; i++) {
            mlRegionList.add(new MLRegion(inputData.getIntegralRegion()[i].getFrom(), inputData.getIntegralRegion()[i].getTo()));
        }

        List<MLPeak> mlPeakList = new ArrayList<>();
        for (int i = 0; i < inputData.getPeakList().length; i++) {
            PeakDTO peakDTO = inputData.getPeakList()[i];
            // The request's lineshape becomes the only entry of the shape-parameter array, and
            // every input peak is given the PVOIGT shape whatever it was before.
            mlPeakList.add(new MLPeak(peakDTO.getFrequency(), peakDTO.getWidth(), peakDTO.getIntensity(), 0.0, new double[]{peakDTO.getLineshape()}, MLPeakShape.PVOIGT));
        }

        /* DTO to API */
        MLSpectrum1dComplex mlSpectrum1dComplex = new MLSpectrum1dComplex.Builder()
                .setSpectrum(inputData.getLeftPpm(), inputData.getRightPpm(), inputData.getBaseFrequency(), inputData.getRealAmplitudes(), new double[inputData.getRealAmplitudes().length])
                .setParameters(new MLParameters(0, 1.0, 0.0, 0.0))
                .setIntRng(mlRegionList)
                .setPeaks(mlPeakList)
                .build();

        MLDataset mlDatasetInput = new MLDataset.Builder()
                .setParameters("", new String[]{inputData.getNucleus()}, 1)
                .setSpectrumData(mlSpectrum1dComplex)
                .build();

        /* Convert options */
        String options = "";
        // Null or false flags add nothing. Note that the fit flag appends " -csv", not a fit
        // token; the fit token comes from fitIterations below.
        if (Boolean.TRUE.equals(inputData.getParameters().getForce())) {
            options += " -f";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getUseIntegralRegion())) {
            options += " -intrng";
        }
        if (Boolean.TRUE.equals(inputData.getParameters().getFit())) {
            options += " -csv";
        }
        // Numeric options are added only when present. Locale.US keeps a dot as the decimal
        // separator whatever the default locale is. %d turns 50 iterations into " -fit=50", and %f
        // writes six decimals, so a sino of 3.5 becomes " -sino=3.500000".
        if (inputData.getParameters().getFitIterations() != null) {
            options += String.format(Locale.US, " -fit=%d", inputData.getParameters().getFitIterations());
        }
        if (inputData.getParameters().getSino() != null) {
            options += String.format(Locale.US, " -sino=%f", inputData.getParameters().getSino());
        }
        if (inputData.getParameters().getTolppm() != null) {
            options += String.format(Locale.US, " -tolppm=%f", inputData.getParameters().getTolppm());
        }
        if (inputData.getParameters().getTolamp() != null) {
            options += String.format(Locale.US, " -tolamp=%f", inputData.getParameters().getTolamp());
        }
        if (inputData.getParameters().getTolwidth() != null) {
            options += String.format(Locale.US, " -tolwidth=%f", inputData.getParameters().getTolwidth());
        }
        if (inputData.getParameters().getTolls() != null) {
            options += String.format(Locale.US, " -tolls=%f", inputData.getParameters().getTolls());
        }

        MLOptions mlOptions = new MLOptions(options);
        MLDataset mlDatasetResult = new Decon().execute(mlDatasetInput, mlOptions);

        /* API to DTO */
        MLSpectrum1dComplex mlSpectrum1dComplexOutput = (MLSpectrum1dComplex) mlDatasetResult.getSpectrumData();
        // The list now holds Decon's fitted peaks. It feeds both the reply DTOs and the
        // reconstruction, and the input peaks are no longer used.
        mlPeakList = mlSpectrum1dComplexOutput.getPeaks();

        PeakDTO[] peakDTOS = new PeakDTO[mlPeakList.size()];
        for (int i = 0; i < peakDTOS.length; i++) {
            MLPeak mlPeak = mlPeakList.get(i);
            // Only the first shape parameter of each fitted peak goes into the reply.
            peakDTOS[i] = new PeakDTO(mlPeak.getShift(), mlPeak.getAmplitude(), mlPeak.getWidth(), mlPeak.getLineShapeParameter()[0]);
        }

        //reconstruct all peaks and spectrum
        MLPeaksReconstruction peaksReconstruction = new MLPeaksReconstruction(inputData.getLeftPpm(), inputData.getRightPpm(), inputData.getBaseFrequency(), inputData.getRealAmplitudes(), mlPeakList).reconstructAllPeaksAndSpectrum();

        // The reconstruction above runs in every case, but its spectrum is returned only on
        // request. Otherwise the reply carries null amplitudes.
        double[] reconstructedRealAmplitudes = null;
        if (Boolean.TRUE.equals(inputData.getParameters().getReturnReconstruction())) {
            // With no fitted peaks, an all-zero array the length of the input spectrum is returned
            // instead of the reconstruction result.
            if (peakDTOS.length != 0) {
                reconstructedRealAmplitudes = peaksReconstruction.getReconstructedSpectrum();
            } else {
                reconstructedRealAmplitudes = new double[inputData.getRealAmplitudes().length];
            }

            // This length check runs only when a reconstruction is returned, and a mismatch
            // becomes an error reply.
            if (inputData.getRealAmplitudes().length != reconstructedRealAmplitudes.length) {
                throw new MLException(String.format(MLResources.msg("msg.interfaceInternalError"), "Input and reconstructed spectrum have different length"));
            }
        }

        return InterfaceDTO.getMldconDTO(reconstructedRealAmplitudes, peakDTOS);
    }
}
