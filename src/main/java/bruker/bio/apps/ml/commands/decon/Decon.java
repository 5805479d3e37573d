package bruker.bio.apps.ml.commands.decon;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.commands.decon.optimizer.PeakFitter;
import bruker.bio.apps.ml.commands.decon.peakpicker.PeakPicker;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/* Implements decon command as a MLCommand
   This class has various fields corresponding to options
   for deconvolution and handles these options in checkParseInput
   Peak picking and fitting are handled by helper classes PeakPicker and PeakFitter
*/

/**
 * Implements decon command as an MLCommand
 */
public class Decon implements MLCommand {
    private static final MLLogger LOGGER = MLLogger.getLogger();

    // Assign peaks to the same multiplet if their shifts differ less than this (ppm).
    private static final double ASSIGNMENT_DIFF_PPM = 0.01;

    // Option sigma factor for filtering small peaks.
    private static final double SINOFILTER_DEFAULT = 5.0;

    // Option number for selecting the neural network.
    private static final int DEFAULT_NETWORK_SETTING = 2;

    // Factor applied to the number of fit iterations.
    private static final int SCALE_ITERATIONS = 2;

    // Options
    private boolean optionDisplay;
    private boolean optionSilent;
    private boolean optionRange;
    private boolean optionExclude;
    private boolean optionIntrng;
    private boolean optionCSV;
    private boolean optionPP;
    private boolean optionStore;
    private boolean optionStoreCSV;
    private double sinoFilter;
    private int fitIteration;
    private double tolerancePpm;
    private double toleranceAmpRel;
    private double toleranceWidthRel;
    private double toleranceLs;
    private boolean optionForce;
    private boolean optionLogging;
    private boolean optionLogNet;
    private boolean optionNoFit;

    // Parameters (could be accessed through options)
    private int networkSetting;
    private double thresholdNarrow;
    private double thresholdBroad;
    private double resampleScaling;

    // Auxiliary and return containers
    private double[][] ranges;
    private List<MLReturnType> returnTypeList = new ArrayList<>();
    /**
     * Only written when a fit runs. While it is 0, the metric line is left out of the audit
     * message.
     */
    private double metric;


    @Override
    public List<MLReturnType> getReturnTypes() {
        return returnTypeList;
    }


    @Override
    public MLDataType getDataType() {
        // checkDataset compares the spectrum's type against this, so only complex 1D input is
        // accepted.
        return MLDataType.COMPLEX1D;
    }


    /**
     * Run on MLDataset and returns MLDataset
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     * @return MLDataset
     */
    @Override
    public MLDataset execute(MLDataset mlDataset, MLOptions mlOptions){
        // Report the version string on request
        if (mlOptions.hasArgument("-version"))
            throw new MLException("Version: August 19th 14:40");

        // Parse and check input
        checkParseInput(mlDataset, mlOptions);

        // Extract mlSpectrum
        MLSpectrum1dComplex inputSpectrum = (MLSpectrum1dComplex) mlDataset.getSpectrumData();

        // Deconvolution algorithm is not used when options -display/-d/-storecsv/-srcsv are used.
        MLSpectrum1dComplex outputSpectrum = (optionDisplay || optionStoreCSV) ? inputSpectrum : deconAlgorithm(inputSpectrum);

        // Add metric on reconstruction in audit message, if fitting was performed
        // Format: "mldcon <Command-string>"
        // f.a. "mldcon -f
        // or f.a. "mldcon -f" + "Metric = 66.6 % reconstructed"
        String auditString = "mldcon " + mlOptions.getCmd() + (metric != 0 ?
                                                               String.format("%nMetric = %.2f %% reconstructed", metric) : "");

        // Build and return mlDataset with outputSpectrum
        MLDataset mlDatasetOutput = new MLDataset.Builder(mlDataset)
                        .setAuditMsg(Collections.singletonList(auditString))
                        .setSpectrumData(outputSpectrum)
                        .build();
        // Logging is only switched on by setupLogger with -logging, and is switched off again at
        // the end of a successful run.
        LOGGER.log("Finish mldcon");
        LOGGER.deactivate();
        return mlDatasetOutput;
    }


    /**
     * Handle the options from the command line up front,
     * throw exception if options are invalid <br/>
     * The parsing and checking of input is organized as follows:<br/>
     * (A) Check all options after command<br/>
     * (B) Set all boolean and numerical options based on input and default<br/>
     * (C) Run various tests to check options actually correspond to allowed combinations<br/>
     * (D) Set auxiliary arrays (e.g. ranges)<br/>
     * (E) Setup logger (optional)<br/>
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     */
    private void checkParseInput(MLDataset mlDataset, MLOptions mlOptions) {
        // Some strings needed multiple times
        String argRange = "-range";
        String argExclude = "-exclude";

        // (A) Check all provided options, otherwise throw
        mlOptions.checkArguments(Arrays.asList("-display", "-d", "-silent", "-s",
                                               argRange, "-r", argExclude, "-e",
                                               "-intrng", "-csv", "-pp", "-store",
                                               "-sr", "-storecsv", "-srcsv", "-procno", "-o",
                                               "-sino", "-fit", "-tolppm", "-tolamp", "-tolwidth", "-tolls", "-f",
                                               "-logging", "-lognet", "-nofit", "-network", "-thresholdnarrow", "-thresholdbroad",
                                               "-resamplescaling"));
        // (B) Set boolean and numerical options from mlOptions

        // Boolean options:
        optionDisplay   = mlOptions.hasArgument("-display") || mlOptions.hasArgument("-d");
        // The long and short spellings are interchangeable, and either one sets the flag.
        optionSilent    = mlOptions.hasArgument("-silent") || mlOptions.hasArgument("-s");
        optionRange     = mlOptions.hasArgument("-range") || mlOptions.hasArgument("-r");
        optionExclude   = mlOptions.hasArgument("-exclude") || mlOptions.hasArgument("-e");
        optionIntrng    = mlOptions.hasArgument("-intrng");
        optionCSV       = mlOptions.hasArgument("-csv");
        optionPP        = mlOptions.hasArgument("-pp");
        optionStore     = mlOptions.hasArgument("-store") || mlOptions.hasArgument("-sr");
        optionStoreCSV  = mlOptions.hasArgument("-storecsv") || mlOptions.hasArgument("-srcsv");
        sinoFilter      = mlOptions.getDoubleArgument("-sino", SINOFILTER_DEFAULT);
        // The value is truncated to int: -fit 2.7 gives 2, and -fit 0.5 gives 0, which
        // checkArguments rejects.
        fitIteration    = (int) mlOptions.getDoubleArgument("-fit", 1);
        // Double.MAX_VALUE marks "not given" for the tolerances and thresholds. checkArguments
        // relies on it to tell whether an option was set.
        tolerancePpm    = mlOptions.getDoubleArgument("-tolppm", Double.MAX_VALUE);
        toleranceAmpRel = mlOptions.getDoubleArgument("-tolamp", Double.MAX_VALUE);
        toleranceWidthRel  = mlOptions.getDoubleArgument("-tolwidth", Double.MAX_VALUE);
        toleranceLs     = mlOptions.getDoubleArgument("-tolls", Double.MAX_VALUE);
        optionForce     = mlOptions.hasArgument("-f");

        optionLogging   = mlOptions.hasArgument("-logging");
        optionLogNet    = mlOptions.hasArgument("-lognet");

        optionNoFit     = mlOptions.hasArgument("-nofit");

        // Development options
        networkSetting  = (int) mlOptions.getDoubleArgument("-network", DEFAULT_NETWORK_SETTING);
        thresholdNarrow = mlOptions.getDoubleArgument("-thresholdnarrow", Double.MAX_VALUE);
        thresholdBroad = mlOptions.getDoubleArgument("-thresholdbroad", Double.MAX_VALUE);
        // 1.0 is only a placeholder. setResampleScaling replaces it with a per-nucleus value
        // unless -resamplescaling was given.
        resampleScaling = mlOptions.getDoubleArgument("-resamplescaling", 1.0);

        // Range dependent on option, add when using options range / exclude
        String rangeArgumentString = mlOptions.getStringArgument(argRange, "")
                                     + mlOptions.getStringArgument("-r", "")
                                     + mlOptions.getStringArgument(argExclude, "")
                                     + mlOptions.getStringArgument("-e", "");

        // (C) Various sanity checks on the arguments
        // Related to return types:
        // All commands return MLDataset, and sometimes visualization
        returnTypeList = new ArrayList<>();
        // The list is rebuilt on every call, so the return types reflect only this run's options.
        if (!optionSilent)
            returnTypeList.add(MLReturnType.SHOW_VISUALIZATION);

        // Peak lists change unless only displaying or storing CSV
        if (!optionDisplay && !optionStoreCSV) {
            // -display and -storecsv leave the spectrum untouched, because execute skips
            // deconAlgorithm, so no peak list change is reported.
            returnTypeList.add(MLReturnType.CHANGE_PEAKLIST);
            returnTypeList.add(MLReturnType.CHANGE_PPLIST);
        }
        // Store the reconstruction when -store or -storecsv is given
        if (optionStore || optionStoreCSV)
            returnTypeList.add(MLReturnType.STORE_RECONSTRUCTION);

        // Additional checks on input
        checkDataset(mlDataset);
        // This runs before the nucleus defaults below, so the resampleScaling > 0 check sees only
        // a user-given value. Every per-nucleus default is positive.
        checkArguments();

        // (D) Setup range for constraint on frequency
        setRanges(mlDataset, rangeArgumentString);
        setResampleScaling(mlDataset, mlOptions);

        // Set default network, depending on nucleus
        setNetwork(mlDataset, mlOptions);

        // (E) Setup logger
        if (optionLogging)
            setupLogger(mlDataset, mlOptions);
    }


    /**
     * Check if MLDataset is proper
     * @param mlDataset MLDataset
     */
    private void checkDataset(MLDataset mlDataset) {
        // Check base1d
        if (mlDataset.getDimension() != 1)
            throw new MLException(MLResources.msg("msg.base1dRequired"));

        // Check for 1H nucleus
        if (!mlDataset.getNuclei()[0].equals("1H") && !optionForce)
            throw new MLException(MLResources.msg("msg.decon1HRequired"));

        // Check for complex data
        if (mlDataset.getSpectrumData().getDataType() != getDataType())
            throw new MLException(MLResources.msg("msg.invalidInputData"));
    }


    /**
     * Check arguments and proper combination of arguments <br/>
     * -csv and -pp cannot both be active <br/>
     * Only one of -range/-exclude/-intrng can be active <br/>
     * fitIteration should be >= 1 <br/>
     * tolerancePpm should be >= 1e-6 <br/>
     * toleranceAmp should be > 0 <br/>
     * toleranceWidth should be > 0 <br/>
     * toleranceLs should be within (0,1] <br/>
     * tolerancePpm requires -csv or -pp<br/>
     * toleranceAmp, toleranceWidth and toleranceLs require -csv<br/>
     * sinoFilter should be >= 0 <br/>
     * sinoFilter should not be used when -csv or -pp is used<br/>
     * resampleScaling should be within (0, inf]
     */
    private void checkArguments() {
        if (optionCSV && optionPP)
            throw new MLException(MLResources.msg("msg.deconCannotBothCSVPP"));

        // Range dependent on option, test if all active options are consistent
        if ((optionRange ? 1 : 0)
            + (optionExclude ? 1 : 0)
            + (optionIntrng ? 1 : 0) > 1)
            throw new MLException(MLResources.msg("msg.deconCannotCombineRanges"));

        if (fitIteration < 1)
            throw new MLException(MLResources.msg("msg.deconFitIterationOne"));

        if (tolerancePpm < 1e-6)
            throw new MLException(MLResources.msg("msg.deconTolerancePpm0"));

        if (toleranceAmpRel <= 0)
            throw new MLException(MLResources.msg("msg.deconToleranceAmp0"));

        if (toleranceWidthRel <= 0)
            throw new MLException(MLResources.msg("msg.deconToleranceWidth0"));

        // The MAX_VALUE default means "not given" and is exempt from the (0,1] check. For example,
        // 0.5 and 1 pass, while 0 and 1.5 fail.
        if ((toleranceLs <= 0 || toleranceLs > 1) && toleranceLs < Double.MAX_VALUE)
            throw new MLException(MLResources.msg("msg.deconToleranceLs01"));

        // Any explicit -tolppm value is below MAX_VALUE and so counts as given, which then
        // requires -csv or -pp.
        if (tolerancePpm < Double.MAX_VALUE && !optionCSV && !optionPP)
            throw new MLException(MLResources.msg("msg.deconTolerancePpmCSVPP"));

        if ((toleranceAmpRel < Double.MAX_VALUE || toleranceWidthRel < Double.MAX_VALUE || toleranceLs < Double.MAX_VALUE) && !optionCSV)
            throw new MLException(MLResources.msg("msg.deconToleranceAmpWidthLsCSV"));

        if (sinoFilter < 0)
            throw new MLException(MLResources.msg("msg.deconSino0"));

        // This compares against the default rather than checking presence. -sino 5 with -csv
        // passes, but -sino 4 with -csv fails.
        if (sinoFilter != SINOFILTER_DEFAULT && (optionCSV || optionPP))
            throw new MLException(MLResources.msg("msg.deconSinoCSVPP"));

        // Development
        if (resampleScaling <= 0)
            throw new MLException(MLResources.msg("msg.deconResampleScaling0"));
    }

    /**
     * Initialize (frequency) ranges array with option
     * -range, -exclude or using frequency ranges in
     * the dataset. Of course default is all shifts.
     * @param mlDataset MLDataset
     * @param rangeArgumentString String of the given frequency range to be set
     */
    private void setRanges(MLDataset mlDataset, String rangeArgumentString) {
        double rangeFrom = -Double.MAX_VALUE;
        double rangeTo = Double.MAX_VALUE;

        // The default is one range spanning all shifts, used when no range option is active.
        ranges = new double[][]{{rangeFrom, rangeTo}};

        if (rangeArgumentString.length() > 0) {
            String[] rangeSplit = rangeArgumentString.split(",");

            if (rangeSplit.length != 2)
                throw new MLException(MLResources.msg("msg.deconRangeIncorrect"));

            try {
                double range0 = Double.parseDouble(rangeSplit[0]);
                double range1 = Double.parseDouble(rangeSplit[1]);
                // The order of the two numbers doesn't matter: "8.2,1.5" and "1.5,8.2" both give
                // the range 1.5 to 8.2.
                rangeFrom = Math.min(range0, range1);
                rangeTo = Math.max(range0, range1);
            } catch (NumberFormatException e) {
                throw new MLException(String.format(MLResources.msg("msg.invalidDouble"), rangeSplit[0] + "," + rangeSplit[1]));
            }

        }
        if (optionRange) {
            ranges = new double[][]{{rangeFrom, rangeTo}};
        }

        if (optionExclude) {
            ranges = new double[][]{{-Double.MAX_VALUE, rangeFrom}, {rangeTo, Double.MAX_VALUE}};
        }

        // Integration regions replace any range string. An empty region list leaves no ranges, so
        // rangeFilter drops every peak.
        if (optionIntrng) {
            List<MLRegion> mlRegionList = ((MLSpectrum1dComplex) mlDataset.getSpectrumData()).getIntRng();
            ranges = new double[mlRegionList.size()][2];
            for (int i = 0; i < mlRegionList.size(); i++) {
                // Right ppm is taken as the lower bound and left ppm as the upper, because
                // rangeFilter keeps a peak only when range[0] < shift < range[1].
                ranges[i][0] = mlRegionList.get(i).getRightPpm();
                ranges[i][1] = mlRegionList.get(i).getLeftPpm();
            }
        }
    }


    /**
     * Sets the default resamplescaling which
     * depends on the type of nucleus,
     * only if the argument resampleScaling
     * is not explicitly given as an option.
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     */
    private void setResampleScaling(MLDataset mlDataset, MLOptions mlOptions) {
        // Only needs to be set if value is not given explicitly
        if (mlOptions.hasArgument("-resamplescaling"))
            return;

        HashMap<String, Double> nucleusScaling = new HashMap<>();
        nucleusScaling.put("1H", 1.0);
        nucleusScaling.put("10B", 0.2);
        nucleusScaling.put("11B", 0.33);
        nucleusScaling.put("13C", 1.0);
        nucleusScaling.put("15N", 1.0);
        nucleusScaling.put("19F", 0.25);
        nucleusScaling.put("29Si", 0.25);
        nucleusScaling.put("31P", 0.2);
        nucleusScaling.put("119Sn", 0.25);

        // Nuclei not listed above, including an unknown label, fall back to 1.0. For example, 31P
        // gives 0.2.
        resampleScaling = nucleusScaling.getOrDefault(mlDataset.getNuclei()[0], 1.0);
    }


    /**
     * Sets the default network, which depends on the
     * type of nucleus, but only if the argument network
     * is not explicitly given as an option.
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     */
    private void setNetwork(MLDataset mlDataset, MLOptions mlOptions) {
        // Only set network if value is not given explicitly
        if (mlOptions.hasArgument("-network"))
            return;

        // Non-1H data only reaches this point with -f, because checkDataset rejects it otherwise.
        String nucleus = mlDataset.getNuclei()[0];
        if (nucleus.equals("1H")) {
            // 1H spectra use network 13
            networkSetting = 13;
        } else {
            // Other nuclei use the default network
            networkSetting = DEFAULT_NETWORK_SETTING;
        }
    }


    /**
     * Setup the logger based on the options using within mldcon
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     */
    private void setupLogger(MLDataset mlDataset, MLOptions mlOptions) {
        // The log file is written to the dataset's file path. This runs last in checkParseInput,
        // so every value logged below is final, including nucleus defaults and ranges.
        LOGGER.activate(mlDataset.getFilePath() + File.separator + "mlcommands.log");
        LOGGER.log("Options: %s", mlOptions.getCmd());

        LOGGER.log("optionDisplay: %s", optionDisplay);
        LOGGER.log("optionSilent: %s", optionSilent);
        LOGGER.log("optionRange: %s", optionRange);
        LOGGER.log("optionExclude: %s", optionExclude);
        LOGGER.log("optionIntrng: %s", optionIntrng);
        LOGGER.log("optionCSV: %s", optionCSV);
        LOGGER.log("optionPP: %s", optionPP);
        LOGGER.log("optionStore: %s", optionStore);
        LOGGER.log("optionStoreCSV: %s", optionStoreCSV);
        LOGGER.log("sinoFilter: %f", sinoFilter);
        LOGGER.log("fitIteration: %d", fitIteration);
        LOGGER.log("tolerancePpm: %e", tolerancePpm);
        LOGGER.log("toleranceAmpRel: %e", toleranceAmpRel);
        LOGGER.log("toleranceWidthRel: %e", toleranceWidthRel);
        LOGGER.log("toleranceLs: %e", toleranceLs);
        LOGGER.log("optionForce: %s", optionForce);
        LOGGER.log("optionLogging: %s", optionLogging);
        LOGGER.log("optionLogNet: %s", optionLogNet);
        LOGGER.log("optionNoFit: %s", optionNoFit);

        LOGGER.log("networkSetting: %d", networkSetting);
        LOGGER.log("thresholdNarrow (parameter):  %e", thresholdNarrow);
        LOGGER.log("thresholdBroad (parameter): %e", thresholdBroad);
        LOGGER.log("resampleScaling (parameter): %e", resampleScaling);

        LOGGER.log("Ranges: %s", Arrays.deepToString(ranges));
        LOGGER.log("Return types: %s", returnTypeList);
        LOGGER.log("---------------------------------");
        LOGGER.log("Start mldcon:");
    }


    /**
     * Performs the deconvolution algorithm
     * (A) Peaks are picked, unless -csv is set or -pp is set with a non-empty peak list
     * (C) When the -pp flag is set, peaks are assigned to multiplets
     * (D) Unless -nofit is set, peaks are fitted
     * Small peaks are removed when neither -pp nor -csv nor -nofit is set
     * @param mlSpectrumInput original MLSpectrum1dComplex
     * @return deconvolved MLSpectrum1dComplex
     */
    private MLSpectrum1dComplex deconAlgorithm(MLSpectrum1dComplex mlSpectrumInput) {
        MLSpectrum1dComplex mlSpectrum = mlSpectrumInput;

        // Peak picker also provides the noise estimate for filtering
        PeakPicker peakPicker = new PeakPicker(networkSetting, optionLogNet, thresholdNarrow, thresholdBroad, resampleScaling);

        // (A) Pick peaks; with -pp only if the peak list is empty
        if (optionPP) {
            if (mlSpectrumInput.getPeaks().isEmpty()) {
                mlSpectrum = peakPicker.apply(mlSpectrumInput);
            }
            // Otherwise the existing peak list is used
        } else if (!optionCSV) {
            // With -csv the picker is never applied. That is also why the noise filtering further
            // down is skipped for -csv.
            mlSpectrum = peakPicker.apply(mlSpectrumInput);
        }

        // (C) Only if the -pp flag is set:
        // assign groups of peaks which should likely be fit together,
        // based on chemical shift
        if (optionPP) {
            PPAssignment ppAssignment = new PPAssignment(ASSIGNMENT_DIFF_PPM);
            mlSpectrum = ppAssignment.apply(mlSpectrum);
        }

        // Range filtering is always applied
        List<MLPeak> filteredPeakList = rangeFilter(mlSpectrum.getPeaks());
        // Peaks outside the ranges are removed before fitting, so they are neither fitted nor
        // returned.
        mlSpectrum = new MLSpectrum1dComplex.Builder(mlSpectrum).setPeaks(filteredPeakList).build();

        // (D) Do a PeakFit
        // Also start PeakFit when the option -pp is used!
        if (!optionNoFit) {
            // Iteration count is scaled by SCALE_ITERATIONS
            PeakFitter peakFitter = new PeakFitter(SCALE_ITERATIONS*fitIteration, tolerancePpm, toleranceAmpRel, toleranceWidthRel, toleranceLs);
            // The fitter was built with SCALE_ITERATIONS*fitIteration, so -fit 3 gives 6
            // iterations.
            mlSpectrum = peakFitter.apply(mlSpectrum);
            // With -nofit the metric is not set here.
            metric = peakFitter.getMetric();
        }

        // Peaks to return
        List<MLPeak> returnPeakList = mlSpectrum.getPeaks();
        // Small peaks are removed when peaks were picked and fitted
        if (!optionPP && !optionCSV && !optionNoFit) {
            // This condition implies the picker was applied above, so its noise estimate belongs
            // to this spectrum. With noise 0.02 and sino 5, only amplitudes above 0.1 are kept;
            // sino 0 keeps every positive amplitude.
            double noiseEstimate = peakPicker.getNoiseEstimate();
            returnPeakList = returnPeakList.stream().filter(p -> p.getAmplitude() > noiseEstimate * sinoFilter).collect(Collectors.toList());
        }

        // calculate correct peak area for return peaks
        returnPeakList = returnPeakList.stream().map(this::calculatePeakArea).collect(Collectors.toList());
        // Peaks are sorted ascending by shift after the area calculation, whatever order the
        // picker or fitter produced.
        returnPeakList.sort(Comparator.comparingDouble(MLPeak::getShift));
        return new MLSpectrum1dComplex.Builder(mlSpectrum).setPeaks(returnPeakList).build();
    }


    /**
     * Generates a new MLPeak object with the
     * correct peak area, based on peak width and amplitude
     * @param mlPeak MLPeak object
     * @return new MLPeak object with correct peak area
     */
    private MLPeak calculatePeakArea(MLPeak mlPeak) {
        // Line-shape parameter index 0, called m here, blends two terms. m=0 gives
        // amplitude*width*π, and m=1 gives amplitude*width*√(π/ln2), about 2.129 per unit. With
        // amplitude 10 and width 0.5, m=0 gives 15.71 and m=1 gives 10.64. The array needs at
        // least one element.
        double area = mlPeak.getAmplitude() * mlPeak.getWidth()
                      * ((1-mlPeak.getLineShapeParameter()[0]) * Math.PI
                         + mlPeak.getLineShapeParameter()[0] * Math.sqrt(Math.PI / Math.log(2)));

        return new MLPeak.Builder(mlPeak).setArea(area).build();
    }


    /**
     * Return peaks list which satisfy range check
     * @param peakList list of MLPeak objects without range filtering
     * @return filtered list of MLPeak objects
     */
    private List<MLPeak> rangeFilter(List<MLPeak> peakList) {
        List<MLPeak> filteredPeakList = new ArrayList<>();

        for (MLPeak mlPeak : peakList) {
            boolean contained = false;

            for (double[] range : ranges) {
                // Bounds are exclusive, so a peak exactly on a range edge is dropped. A peak is
                // kept if it lies in any one range; with no ranges, none is kept.
                if (mlPeak.getShift() > range[0] && mlPeak.getShift() < range[1]) {
                    contained = true;
                    break;
                }
            }

            if (contained) {
                filteredPeakList.add(mlPeak);
            }
        }

        return filteredPeakList;
    }
}
