/*
 * Phase- and baseline-corrects a 1D complex proton spectrum with a neural baseline model. execute
 * first validates the input and parses the options into fields. Unless -bo is given, it then
 * refines a phase pair over rounds: each round phases the smile-corrected spectrum, asks the
 * network for a baseline, finds signal regions and fits a phase increment. The final phase is
 * applied either alone (-po) or together with a smoothed baseline subtraction. The last signal
 * regions found are kept in a field and, unless -n is given, written as integral regions before
 * the integral scaling is recomputed.
 */
package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.commands.srd.ModelArrayToIntervals;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BasePhaseCorrector implements MLCommand {
    private static final MLLogger LOGGER = MLLogger.getLogger();
    private static final String DEFAULT_NETWORK_FILE = "aibs_lb_v3.avro";
    private static final double PTS_PER_PPM = 1024.0;
    private static final double DEFAULT_SMILEY_FRACTION = 0.025;
    private static final int DEFAULT_CORRECTION_ROUNDS = 3;
    private static final double DEFAULT_SIGNAL_THRESHOLD = 1.0;
    private static final double DEFAULT_SIGNAL_KERNEL = 0.375;
    private static final double DEFAULT_SMOOTHING_PARAMETER_PPM = 0.0;
    private static final int DEFAULT_WHITTAKER_ORDER = 0;
    private static final double DEFAULT_PSPLINE_PERPPM = 1.5;

    /**
     * checkParseInput resets these tuning fields to their defaults on every execute, and they only
     * take other values when -debug is given.
     */
    private String networkFile;
    private double smileFraction;
    private int correctionRounds;
    private double signalThreshold;
    private double smoothingParameterPpm;
    private int whittakerOrder;
    private double pSplinePerPpm;
    private double signalKernelWidth;
    /**
     * File logging needs -debug plus -log, and -logsig additionally dumps per-point signal tables.
     */
    private boolean optionLog;
    private boolean optionLogSig;
    private boolean optionIntRng;
    private boolean optionBaseOnly;
    private boolean optionPhaseOnly;
    private boolean optionPHC0Only;
    private boolean optionNoIntrngWrite;
    private boolean optionDebug;
    /**
     * This is created anew in each execute, and it caches its loaded network, so every round of
     * one execute reuses the same network.
     */
    private BaselineModel baselineModel;
    /**
     * Each setIntegralRegions call overwrites this, so it holds the regions from the last analysis
     * run; with -po, that is the final phase round.
     */
    List<MLRegion> signalRegions;

    public BasePhaseCorrector() {
    }

    @Override
    public List<MLReturnType> getReturnTypes() {
        // CHANGE_INTRNG and CHANGE_INTSCAL are listed even when -n suppresses writing the regions
        // and the scaling.
        return Arrays.asList(
                MLReturnType.CHANGE_PARAMETERS, //ncproc, phc0, phc1 changed phases must be reported back
                MLReturnType.CHANGE_AMPLITUDE_REAL, //amplitudes have been changed
                MLReturnType.CHANGE_INTRNG, //added intrng
                MLReturnType.CHANGE_INTSCAL //adjust intscl
        );
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.COMPLEX1D;
    }

    @Override
    public MLDataset execute(MLDataset mlDataset, MLOptions mlOptions) {
        // This must run first, because it fills the option fields that every later step reads and
        // rejects unsupported input.
        checkParseInput(mlDataset, mlOptions);

        MLSpectrum1dComplex mlSpectrum = (MLSpectrum1dComplex) mlDataset.getSpectrumData();
        baselineModel = new BaselineModel(networkFile);
        // With -bo the phase search is skipped and a zero phase pair is used, so only the baseline
        // is corrected.
        Double[] phase = {0.0, 0.0};
        if (!optionBaseOnly) {
            phase = phaseCorrection(mlSpectrum);
        }
        MLSpectrum1dComplex mlSpectrumCorrected =  correctSpectrum(mlSpectrum, phase);
        if (!optionNoIntrngWrite) {
            mlSpectrumCorrected = new MLSpectrum1dComplex.Builder(mlSpectrumCorrected).setIntRng(signalRegions).build();
            // AdjustProtonNumber sums the real amplitudes inside the regions just set and rescales
            // intscl so that sum maps to 100 times 2^ncproc, so it must follow setIntRng.
            mlSpectrumCorrected  = new AdjustProtonNumber().apply(mlSpectrumCorrected);
        }
        // The audit entry is the prefix apbk followed by whatever mlOptions.getCmd returns.
        String auditString = String.format("apbk %s", mlOptions.getCmd());
        // Ends the file logging that checkParseInput started when -log was set.
        LOGGER.deactivate();


        return new MLDataset.Builder(mlDataset)
                .setAuditMsg(Collections.singletonList(auditString))
                .setSpectrumData(mlSpectrumCorrected)
                .build();
    }

    private void checkParseInput(MLDataset mlDataset, MLOptions mlOptions) {
        //Make sure only supported arguments are given:
        mlOptions.checkArguments(Arrays.asList("-bo", "-po", "-intrng", "-apk0", "-n", "-debug",
                "-network", "-smilefraction", "-smoothingppm", "-correctionrounds", "-signalthreshold", "-signalwidth", "-whittaker", "-pspline", "-log", "-logsig", "-f"));

        optionBaseOnly = mlOptions.hasArgument("-bo");
        optionPhaseOnly = mlOptions.hasArgument("-po");
        optionIntRng = mlOptions.hasArgument("-intrng");
        optionPHC0Only = mlOptions.hasArgument("-apk0");
        optionNoIntrngWrite = mlOptions.hasArgument("-n");
        optionDebug = mlOptions.hasArgument("-debug");

        //fail if contradicting options
        if (mlOptions.hasArgument("-bo") && mlOptions.hasArgument("-po")) { // switching off phase and baseline not possible
            // -bo skips phasing and -po skips the baseline, so together they would leave nothing
            // to correct.
            throw new MLException(MLResources.msg("msg.baseInvalidOptions"));
        }

        // create defaults
        networkFile = DEFAULT_NETWORK_FILE;
        smileFraction = DEFAULT_SMILEY_FRACTION;
        correctionRounds = DEFAULT_CORRECTION_ROUNDS;
        signalThreshold = DEFAULT_SIGNAL_THRESHOLD;
        signalKernelWidth = DEFAULT_SIGNAL_KERNEL;
        smoothingParameterPpm = DEFAULT_SMOOTHING_PARAMETER_PPM;
        whittakerOrder = DEFAULT_WHITTAKER_ORDER;
        pSplinePerPpm = DEFAULT_PSPLINE_PERPPM;

        optionLog = false;
        optionLogSig = false;

        if (optionDebug) {
            // debug options to enable finetuning
            networkFile = mlOptions.getStringArgument("-network", DEFAULT_NETWORK_FILE);
            smileFraction = mlOptions.getDoubleArgument("-smilefraction", DEFAULT_SMILEY_FRACTION);
            // Counts are read as doubles and truncated, so -correctionrounds 2.9 gives 2 rounds,
            // and 0 skips the phase loop, leaving the initial phase.
            correctionRounds = (int) mlOptions.getDoubleArgument("-correctionrounds", DEFAULT_CORRECTION_ROUNDS);
            signalThreshold = mlOptions.getDoubleArgument("-signalthreshold", DEFAULT_SIGNAL_THRESHOLD);
            signalKernelWidth = mlOptions.getDoubleArgument("-signalwidth", DEFAULT_SIGNAL_KERNEL);
            smoothingParameterPpm = mlOptions.getDoubleArgument("-smoothingppm", DEFAULT_SMOOTHING_PARAMETER_PPM);
            whittakerOrder = (int) mlOptions.getDoubleArgument("-whittaker", DEFAULT_WHITTAKER_ORDER);
            pSplinePerPpm = mlOptions.getDoubleArgument("-pspline", DEFAULT_PSPLINE_PERPPM);

            // Without -debug, the tuning options and -log/-logsig still pass checkArguments but
            // are ignored.
            optionLog = mlOptions.hasArgument("-log");
            optionLogSig = mlOptions.hasArgument("-logsig");
        }

        // The dataset checks come after option parsing, so an option error is reported before a
        // wrong dimension, nucleus or data type.
        if (mlDataset.getDimension() != 1) {
            throw new MLException(MLResources.msg("msg.base1dRequired"));
        }

        // Only the first nucleus is compared, and it must be exactly the string 1H.
        if (!mlDataset.getNuclei()[0].equals("1H")) {
            throw new MLException(MLResources.msg("msg.base1HRequired"));
        }

        if (mlDataset.getSpectrumData().getDataType() != getDataType()) {
            throw new MLException(MLResources.msg("msg.invalidInputData"));
        }

        if (optionLog) {
            LOGGER.activate(mlDataset.getFilePath() + File.separator + "mlcommands.log");
            LOGGER.log("Options: %s", mlOptions.getCmd());
            LOGGER.log("Network file: %s", networkFile);
            LOGGER.log("Smile fraction: %f", smileFraction);
            LOGGER.log("Correction rounds: %d", correctionRounds);
            LOGGER.log("Signal threshold: %f", signalThreshold);
            LOGGER.log("Signal kernel width: %f", signalKernelWidth);
            LOGGER.log("Smoothing parameter ppm: %f", smoothingParameterPpm);
            LOGGER.log("Whittaker Order: %d", whittakerOrder);
            LOGGER.log("p-Spline per ppm: %f", pSplinePerPpm);
        }

    }

    /**
     * Refines the phase pair from a PhaseInitial start estimate through correctionRounds rounds,
     * applying the smile correction once up front and reusing it in every round.
     */
    private Double[] phaseCorrection(MLSpectrum1dComplex mlSpectrum) {
        MLSpectrum1dComplex mlSpectrumSmile = new SmileCorrectionBefore(smileFraction).apply(mlSpectrum);
        Double[] phase = new PhaseInitial(optionPHC0Only).analyse(mlSpectrumSmile);
        for (int round = 0; round < correctionRounds; round++) {
            LOGGER.log("------------ Round %d", round + 1);

            MLSpectrum1dComplex mlSpectrumPhaseScaled = new PhaseScaleSpectrum(phase).apply(mlSpectrumSmile);
            // The smoothing parameter is 0.0 here, because the configured smoothing is only used
            // in the final baseline pass.
            BaselineSubtraction baselineSubtraction = new BaselineSubtraction(baselineModel, PTS_PER_PPM, 0.0);
            MLSpectrum1dReal mlBaseline =
                    baselineSubtraction.apply(mlSpectrumPhaseScaled);
            Integer[] sigReg;
            if (optionIntRng) {
                sigReg = new SignalRegionsIntrng().analyse(mlBaseline);
            } else {
                sigReg = new SignalRegionsThreshold(signalThreshold, signalKernelWidth).analyse(mlBaseline);
            }
            // This also overwrites signalRegions, so after the loop the field holds the last
            // round's regions.
            setIntegralRegions(mlBaseline, sigReg);
            // The grid search runs only in round 0, and later rounds call PhaseFine without it.
            boolean gridOptimization = round == 0; // only in first iteration
            Double[] dPhase = new PhaseFine(sigReg, baselineSubtraction.getBaseline(), gridOptimization, optionPHC0Only).analyse(mlSpectrumPhaseScaled);

            // dPhase is an increment: for example, phase {10, -5} plus dPhase {2, 1} gives {12,
            // -4} before normalizing.
            phase[0] += dPhase[0];
            phase[1] += dPhase[1];

            phase = NormalizePhase.normalizePhase(phase[0], phase[1]);
            LOGGER.log("End round with phLeft = %f phRight = %f", phase[0], phase[1]);

            if (optionLog && optionLogSig) {
                logSignals(mlSpectrumPhaseScaled.getRealAmplitudes(), baselineSubtraction.getBaseline(), sigReg);
            }

            // With -intrng the loop ends after round index 1, so correctionRounds 3 runs two
            // rounds, while 1 still runs one.
            if (round == 1 && optionIntRng) {
                break;  // do no more than two steps with intrng
            }
        }
        return phase;
    }
    /**
     * With -po, the phase and smile fraction are applied to the original spectrum and no baseline
     * is subtracted; otherwise correctBaseline does both.
     */
    private MLSpectrum1dComplex correctSpectrum(MLSpectrum1dComplex mlSpectrum, Double[] phase) {
        LOGGER.log("------------ correct Spectrum");
        MLSpectrum1dComplex mlSpectrumFinal;
        if (optionPhaseOnly) {
            mlSpectrumFinal = new PhaseOnlyOriginalSpectrum(smileFraction, phase).apply(mlSpectrum);
        } else {
            mlSpectrumFinal =  correctBaseline(mlSpectrum, phase);
        }
        return mlSpectrumFinal;
    }

    /**
     * Rebuilds the phased spectrum from scratch with the final phase and subtracts a baseline,
     * optionally replacing the network baseline with a smoothed fit.
     */
    private MLSpectrum1dComplex correctBaseline(MLSpectrum1dComplex mlSpectrum, Double[] phase) {
        LOGGER.log("------------ correct Baseline");
        // we separate phase and baseline correction
        MLSpectrum1dComplex mlSpectrumSmile = new SmileCorrectionBefore(smileFraction).apply(mlSpectrum);

        // we need the phased spectrum for the baseline correction
        PhaseScaleSpectrum phaseScaleSpectrum = new PhaseScaleSpectrum(phase);
        // SmileCorrectionAfter needs the scaling chosen here, so this object is kept rather than
        // inlined.
        MLSpectrum1dComplex mlSpectrumPhaseScaled = phaseScaleSpectrum.apply(mlSpectrumSmile);

        // now baseline correct spectrum
        BaselineSubtraction baselineSubtraction =
                new BaselineSubtraction(baselineModel, PTS_PER_PPM, smoothingParameterPpm);
        MLSpectrum1dReal mlBaseline =
                baselineSubtraction.apply(mlSpectrumPhaseScaled);
        double[] baseline = baselineSubtraction.getBaseline();

        Integer[] sigReg;
        if (optionIntRng) {
            sigReg = new SignalRegionsIntrng().analyse(mlBaseline);
        } else {
            sigReg = new SignalRegionsThreshold(signalThreshold, signalKernelWidth).analyse(mlBaseline);
        }
        // This call sets the regions that execute writes when -n is absent.
        setIntegralRegions(mlBaseline, sigReg);
        // Whittaker smoothing is off by default (order 0) and P-spline smoothing is on (1.5 per
        // ppm). If both run, the P-spline result replaces the Whittaker one, since each smoother
        // starts from the network baseline.
        if (whittakerOrder > 0) {
            WhittakerSmoother whittakerSmoother = new WhittakerSmoother(whittakerOrder, baselineSubtraction.getBaseline(), sigReg);
            mlBaseline = whittakerSmoother.apply(mlSpectrumPhaseScaled);
            baseline = whittakerSmoother.getBaselineModelWhittaker();
        }
        if (pSplinePerPpm > 0) {
            PSplineSmoother pSplineSmoother = new PSplineSmoother(pSplinePerPpm, baselineSubtraction.getBaseline(), sigReg);
            mlBaseline = pSplineSmoother.apply(mlSpectrumPhaseScaled);
            baseline = pSplineSmoother.getBaselineModelPSpline();
        }
        if (optionLog && optionLogSig) {
            logSignals(mlSpectrumPhaseScaled.getRealAmplitudes(), baseline, sigReg);
        }

        // Maps the baseline-subtracted real data back through the smile correction, using the
        // original spectrum, the phase and the scaling from the phase step.
        return new SmileCorrectionAfter(mlSpectrum, smileFraction, phaseScaleSpectrum.getScaling(), phase).apply(mlBaseline);
    }

    private void setIntegralRegions(MLSpectrum1dReal mlBaseline, Integer[] sigReg) {
        // Unboxes the per-point region flags into an int array and lets ModelArrayToIntervals turn
        // them into regions, which are then read back through getIntRng.
        MLSpectrum1dReal mlRegions = new ModelArrayToIntervals(Arrays.stream(sigReg).mapToInt(i -> i).toArray()).apply(mlBaseline);
        signalRegions = mlRegions.getIntRng();
    }

    private void logSignals(double[] realAmplitudes, double[] baseline, Integer[] sigReg){
        // Writes one line per point with the real amplitude, the baseline value and the region
        // flag, so baseline and sigReg must be at least as long as the amplitudes.
        StringBuilder logSig = new StringBuilder("Real(Amplitude) Real(Baseline) Signalregion(1/0)%n@%n");
        for (int i = 0; i < realAmplitudes.length; i++) {
            logSig.append(String.format("%f %f %d%n", realAmplitudes[i], baseline[i], sigReg[i]));
        }
        logSig.append("@%n");
        LOGGER.log(logSig.toString());
    }
}
