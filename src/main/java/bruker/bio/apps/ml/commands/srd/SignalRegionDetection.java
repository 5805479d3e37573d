/*
 * Detects signal regions in a 1H real 1D spectrum, or adjusts regions it already has. execute
 * checks the option names and then picks a path. With -mod, the present regions are only changed
 * by ModifyRegions. Otherwise the spectrum is resampled to the model's point density and
 * normalized, the model marks signal points, and runs of points become regions. Filters then drop
 * regions near the borders, with too small an integral, or with too few protons. Both paths return
 * a copy of the dataset with the new regions and an audit entry built by AuditMessages.
 */
package bruker.bio.apps.ml.commands.srd;

import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.processing.spectrum1dreal.EstimateNoise;
import bruker.bio.apps.ml.processing.spectrum1dreal.EstimateProtonNumber;
import bruker.bio.apps.ml.processing.spectrum1dreal.ModifyRegions;
import bruker.bio.apps.ml.processing.spectrum1dreal.Normalize;
import bruker.bio.apps.ml.processing.spectrum1dreal.Resample;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Signal region detection
 */
public class SignalRegionDetection implements MLCommand {

    /**
     * These defaults are used unless -debug is given.
     */
    private final static double DEFAULT_THRESHOLD = 0.5;
    private final static String DEFAULT_NETWORK = "srd_1h_1.0.avro";
    private final static double DEFAULT_SMILEY_FILTER = 0.5;
    private final static double DEFAULT_SNRTHRESHOLD= 100.0;
    private final static double DEFAULT_MINPROTONNUMBER = 0.06;

    @Override
    public List<MLReturnType> getReturnTypes() {
        // Both the integral ranges and the integral scaling are reported as changed.
        return Arrays.asList(MLReturnType.CHANGE_INTRNG, MLReturnType.CHANGE_INTSCAL);
    }

    @Override
    public MLDataType getDataType() {
        return MLDataType.REAL1D;
    }

    @Override
    public MLDataset execute(MLDataset mlDataset, MLOptions mlOptions) {
        mlOptions.checkArguments(Arrays.asList("-mod", "-add", "-expand", "-setsize", "-symm", "-f",
                "-debug", "-threshold", "-network", "-smileyfilter", "-snr", "-minproton"));
        if (mlOptions.hasArgument("-mod")) {
            return executeModRegion(mlDataset, mlOptions);
        }
        return executeSigreg(mlDataset, mlOptions);
    }

    private MLDataset executeSigreg(MLDataset mlDataset, MLOptions mlOptions) {
        double threshold = DEFAULT_THRESHOLD;
        String networkFile = DEFAULT_NETWORK;
        double smileyFilter = DEFAULT_SMILEY_FILTER;
        double snrThreshold = DEFAULT_SNRTHRESHOLD;
        double minProtonNumber = DEFAULT_MINPROTONNUMBER;

        // Without -debug, values passed for -threshold, -network, -smileyfilter, -snr or
        // -minproton pass checkArguments but have no effect.
        if( mlOptions.hasArgument("-debug") ) {
             threshold = mlOptions.getDoubleArgument("-threshold", DEFAULT_THRESHOLD);
             networkFile = mlOptions.getStringArgument("-network", DEFAULT_NETWORK);
             smileyFilter = mlOptions.getDoubleArgument("-smileyfilter", DEFAULT_SMILEY_FILTER);
             snrThreshold = mlOptions.getDoubleArgument("-snr", DEFAULT_SNRTHRESHOLD);
             minProtonNumber = mlOptions.getDoubleArgument("-minproton", DEFAULT_MINPROTONNUMBER);
        }

        // Both bounds are exclusive, so 0 and 1 are rejected; the default 0.5 passes.
        if( threshold <= 0.0 || threshold >= 1.0) {
            throw new MLException(MLResources.msg("msg.srdInvalidThreshold"));
        }
        if( mlDataset.getDimension() != 1) {
            throw new MLException(MLResources.msg("msg.srd1dRequired"));
        }
        // -f skips only the nucleus check; the dimension and data-type checks still apply.
        if( !mlDataset.getNuclei()[0].equals("1H") && !mlOptions.hasArgument("-f")) {
            throw new MLException(MLResources.msg("msg.srd1HRequired"));
        }
        if( mlDataset.getSpectrumData().getDataType() != getDataType()) {
            throw new MLException(MLResources.msg("msg.invalidInputData"));
        }
        MLSpectrum1dReal mlSpectrum = (MLSpectrum1dReal)mlDataset.getSpectrumData();
        // The point count gives the resampled spectrum the density that Model accepts within ±10%.
        // With EXPECTED_DENSITY = 16383/15.5 ≈ 1057 points/ppm, a spectrum 13 ppm wide gets
        // (int)(13 × 1057) ≈ 13740 points; the cast truncates.
        int nPointsResample = (int)((mlSpectrum.getLeftPpm() - mlSpectrum.getRightPpm()) *
                Model.EXPECTED_DENSITY);
        mlSpectrum = new Resample(mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm(), nPointsResample).apply(mlSpectrum);
        mlSpectrum = new Normalize(mlDataset.getSolventImpurityList(), true).apply(mlSpectrum);

        Model model = new Model(networkFile);
        int[] signalRegionsRaw = model.provideSignalRegions(threshold, mlSpectrum.getAmplitudes(),
                mlSpectrum.getLeftPpm(), mlSpectrum.getRightPpm());

        // Regions are found on the resampled, normalized copy. The border filter, the noise
        // estimate and the integral filter also work on this copy.
        mlSpectrum = new ModelArrayToIntervals(signalRegionsRaw).apply(mlSpectrum);
        mlSpectrum = new SmileyFilter(smileyFilter).apply(mlSpectrum);
        double estimateNoise = new EstimateNoise().analyse(mlSpectrum);
        mlSpectrum = new SmallIntegralFilter(snrThreshold, estimateNoise).apply(mlSpectrum);
        // Regions are in ppm, so they can be moved back onto the dataset's original spectrum. The
        // proton-number estimate and all later steps work on the original amplitudes, not the
        // resampled ones.
        mlSpectrum = new MLSpectrum1dReal.Builder((MLSpectrum1dReal) mlDataset.getSpectrumData()).
                setIntRng(mlSpectrum.getIntRng()).build();
        mlSpectrum = new EstimateProtonNumber().apply(mlSpectrum);
        mlSpectrum = new ProtonNumberFilter(minProtonNumber).apply(mlSpectrum);
        // The remaining region options are applied to the filtered list before the audit records
        // it.
        mlSpectrum = new ModifyRegions(mlOptions).apply(mlSpectrum);

        String auditString = new AuditMessages("sigreg", mlOptions,
                mlSpectrum.getIntRng()).getSigregAudit();
        return new MLDataset.Builder(mlDataset).setAuditMsg(Collections.singletonList(auditString)).
                setSpectrumData(mlSpectrum).build();

    }

    private MLDataset executeModRegion(MLDataset mlDataset, MLOptions mlOptions) {

        // This path skips the threshold and nucleus checks that the detection path makes.
        if( mlDataset.getDimension() != 1) {
            throw new MLException(MLResources.msg("msg.srd1dRequired"));
        }
        if( mlDataset.getSpectrumData().getDataType() != getDataType()) {
            throw new MLException(MLResources.msg("msg.invalidInputData"));
        }

        MLSpectrum1dReal mlSpectrum = (MLSpectrum1dReal)mlDataset.getSpectrumData();
        // The old list is kept so the audit can report per-region changes. It is sorted by
        // descending left ppm as ModifyRegions sorts the new one, so the audit pairs each region
        // with its own.
        List<MLRegion> oldMlRegions = new ArrayList<>(mlSpectrum.getIntRng());
        oldMlRegions.sort(Comparator.comparingDouble(r -> -r.getLeftPpm()));

        // With no regions, ModifyRegions is not called; the lists stay empty, so the audit holds
        // only its header line.
        if (!mlSpectrum.getIntRng().isEmpty()) {
            mlSpectrum = new ModifyRegions(mlOptions).apply(mlSpectrum);
        }

        String auditString = new AuditMessages("sigreg", mlOptions,
                mlSpectrum.getIntRng()).getSigregModAudit(oldMlRegions);

        return new MLDataset.Builder(mlDataset).setAuditMsg(Collections.singletonList(auditString)).
                setSpectrumData(mlSpectrum).build();
    }
}
