/*
 * Finds peaks in a complex spectrum in four passes that feed one another. PreProcessing resamples
 * the spectrum and estimates its noise, and ModelInference runs the network chosen by the setting
 * number on the resampled data. PostProcessing turns the network output into a peak list using the
 * narrow and broad thresholds. AmplitudeFitting then refits each peak's amplitude and Gaussian
 * fraction against the resampled real part scaled by the noise, and a text table comparing network
 * output, data and reconstruction can optionally be logged.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.commands.decon.MLPeaksReconstruction;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;

public class PeakPicker implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex>
{
    private static final MLLogger LOGGER = MLLogger.getLogger();

    /**
     * Set by apply; stays 0 until the first call.
     */
    private double noiseEstimate;

    private final int networkSetting;
    private final boolean logNet;
    private final double thresholdNarrow;
    private final double thresholdBroad;

    private final double resampleScaling;

    public PeakPicker(int networkSetting, boolean logNet, double thresholdNarrow, double thresholdBroad,
            double resampleScaling)
    {
        this.networkSetting = networkSetting;
        this.logNet = logNet;
        this.thresholdNarrow = thresholdNarrow;
        this.thresholdBroad = thresholdBroad;
        this.resampleScaling = resampleScaling;

    }

    @Override
    public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum)
    {
        LOGGER.log("Step 1: Peak picking");
        LOGGER.log("    Network setting: %d", networkSetting);

        //preprocess input spectrum for model inference
        PreProcessing preProcessing = new PreProcessing(resampleScaling);
        double[][] preProcessedAmplitudes = preProcessing.analyse(mlSpectrum);
        noiseEstimate = preProcessing.getNoise();

        //model inference
        ModelInference modelInference = new ModelInference(
                NetworkSettings.stringParameter("network", networkSetting));
        double[][] modelResult = modelInference.inferenceRun(preProcessedAmplitudes);

        //postprocess model result and construct mlSpectrum with peaks
        PostProcessing postProcessing = new PostProcessing(modelResult, networkSetting, thresholdNarrow, thresholdBroad);
        MLSpectrum1dComplex mlSpectrumPeaks = postProcessing.apply(mlSpectrum);

        //further processing: amplitude fitting
        double noise = preProcessing.getNoise();
        // Multiplying the resampled real part by the noise estimate gives the target that
        // AmplitudeFitting fits; the same noise also sets its window threshold.
        double[] fitAmplitude = Arrays.stream(preProcessing.getRealResampled()).map(x -> x * noise).toArray();
        AmplitudeFitting amplitudeFitting = new AmplitudeFitting(noise, fitAmplitude);
        mlSpectrumPeaks = amplitudeFitting.apply(mlSpectrumPeaks);

        LOGGER.log("Finished Step 1");

        if (logNet)
        {
            // The table's data column is the same noise-scaled target that was fitted.
            writeLogNet(modelResult, Arrays.stream(preProcessing.getRealResampled()).map(x -> x * noise).toArray(),
                    mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm(), mlSpectrumPeaks);
        }

        return mlSpectrumPeaks;
    }

    public double getNoiseEstimate()
    {
        return noiseEstimate;
    }

    /**
     * Logs one table row per sample: ppm, the five network outputs, the scaled data, the
     * reconstruction of the fitted peaks, and a 1 where a peak lies. modelResult needs at least as
     * many rows as spectrum.
     */
    public void writeLogNet(double[][] modelResult, double[] spectrum, double leftPpm, double rightPpm,
            MLSpectrum1dComplex mlSpectrum1dComplex)
    {
        MLPeaksReconstruction mlPeaksReconstruction = new MLPeaksReconstruction(mlSpectrum1dComplex.getLeftPpm(),
                mlSpectrum1dComplex.getRightPpm(), mlSpectrum1dComplex.getBaseFrequencyMHz(),
                new double[spectrum.length], mlSpectrum1dComplex.getPeaks());

        double[] reconstructed = mlPeaksReconstruction.reconstructAllPeaksAndSpectrum().getReconstructedSpectrum();

        int[] peakPosition = new int[spectrum.length];
        for (MLPeak mlPeak : mlSpectrum1dComplex.getPeaks())
        {
            // Rounds each shift to the nearest sample; shifts outside the range are left unmarked,
            // and two peaks in one sample give a single mark.
            int index = (int) Math.round((mlPeak.getShift() - leftPpm) / (rightPpm - leftPpm)
                    * (spectrum.length - 1));
            if (index >= 0 && index < spectrum.length){
                peakPosition[index] = 1;
            }
        }

        StringBuilder logNetString = new StringBuilder(
                "ppm net_1 net_2 net_3 net_4 net_5 real_spectrum reconstructed peak%n@%n");

        for (int i = 0; i < spectrum.length; i++)
        {
            // The ppm column steps evenly from leftPpm to rightPpm across the samples.
            logNetString.append(String.format("%.5e %.5e %.5e %.5e %.5e %.5e %.5e %.5e %d%n", leftPpm
                    + i * (rightPpm - leftPpm) / (spectrum.length - 1.0), modelResult[i][0], modelResult[i][1],
                    modelResult[i][2], modelResult[i][3], modelResult[i][4], spectrum[i], reconstructed[i],
                    peakPosition[i]));
        }
        logNetString.append("@%n");

        LOGGER.log(logNetString.toString());
    }
}
