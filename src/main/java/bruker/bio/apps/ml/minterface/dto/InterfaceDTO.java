/*
 * Carries both the request and the response of the ML JSON command interface, so the same type
 * holds input fields (amplitudes, ppm range, base frequency, nucleus, parameters) and output
 * fields (regions, peaks, phase correction, reconstruction, error). Jackson fills it from JSON,
 * and because of NON_NULL only the fields that were set appear when it is written back out. After
 * an input object is deserialized, checkFields must be called before any command uses it. It
 * checks the common fields, then dispatches on commandName to a per-command check, and finally
 * checks the nucleus. The static factories build output objects stamped with the current version
 * and fill only the fields that command returns.
 */
package bruker.bio.apps.ml.minterface.dto;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.List;

/**
 * Defines the JSON interface of ML. All of these fields can be provided via JSON in order to handle commands like
 * sigreg etc.
 * <p>
 * This DTO is also used for mapping output data of ML.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InterfaceDTO {
    /**
     * Resource key for the missing-field message; the looked-up text is passed to String.format
     * with the field's path, such as "parameters.force", as its only argument.
     */
    private static final String MSG_FIELD = "msg.interfaceMissingField";
    /**
     * checkFields compares an incoming interfaceVersion to this by exact string equality, and
     * every factory stamps it on its output.
     */
    public static final String CURRENT_INTERFACE_VERSION = "0.0.2";

    private String interfaceVersion;
    private String commandName;

    /**
     * realAmplitudes is required by every command, while imagAmplitudes is required only by apbk;
     * getApbkDTO also uses both to return corrected data.
     */
    private double[] realAmplitudes;
    private double[] imagAmplitudes;

    /**
     * Both ppm bounds must be non-null, but nothing here checks their order or range.
     */
    private Double leftPpm;
    private Double rightPpm;

    private Double baseFrequency;

    private String nucleus;

    /**
     * Boxed types let a field that is missing from the JSON stay null, so checkFields can tell an
     * absent value from false or 0.
     */
    private Boolean suppressed;
    /**
     * Input for apbk and mldcon, and the result of sigreg.
     */
    private RegionDTO[] integralRegion;
    /**
     * Required on input for mldcon and returned again by getMldconDTO. Only the array reference is
     * checked, not each peak.
     */
    private PeakDTO[] peakList;
    /**
     * Set only by getApbkDTO and never checked on input.
     */
    private PhaseCorrectionDTO phaseCorrection;

    /**
     * Output only, set by getMldconDTO.
     */
    private double[] reconstructedRealAmplitude;

    /**
     * error and errorStackTrace are set only by getErrorDTO.
     */
    private String error;
    private String errorStackTrace;

    private ParametersDTO parameters;

    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public double[] getRealAmplitudes() {
        return realAmplitudes;
    }

    public void setRealAmplitudes(double[] realAmplitudes) {
        this.realAmplitudes = realAmplitudes;
    }

    public double[] getImagAmplitudes() {
        return imagAmplitudes;
    }

    public void setImagAmplitudes(double[] imagAmplitudes) {
        this.imagAmplitudes = imagAmplitudes;
    }

    public Double getLeftPpm() {
        return leftPpm;
    }

    public void setLeftPpm(Double leftPpm) {
        this.leftPpm = leftPpm;
    }

    public Double getRightPpm() {
        return rightPpm;
    }

    public void setRightPpm(Double rightPpm) {
        this.rightPpm = rightPpm;
    }

    public Double getBaseFrequency() {
        return baseFrequency;
    }

    public void setBaseFrequency(Double baseFrequency) {
        this.baseFrequency = baseFrequency;
    }

    public String getNucleus() {
        return nucleus;
    }

    public void setNucleus(String nucleus) {
        this.nucleus = nucleus;
    }

    public Boolean getSuppressed() {
        return suppressed;
    }

    public void setSuppressed(Boolean suppressed) {
        this.suppressed = suppressed;
    }

    public RegionDTO[] getIntegralRegion() {
        return integralRegion;
    }

    public void setIntegralRegion(RegionDTO[] integralRegion) {
        this.integralRegion = integralRegion;
    }

    public PeakDTO[] getPeakList() {
        return peakList;
    }

    public void setPeakList(PeakDTO[] peakList) {
        this.peakList = peakList;
    }

    public PhaseCorrectionDTO getPhaseCorrection() {
        return phaseCorrection;
    }

    public void setPhaseCorrection(PhaseCorrectionDTO phaseCorrection) {
        this.phaseCorrection = phaseCorrection;
    }

    public double[] getReconstructedRealAmplitude() {
        return reconstructedRealAmplitude;
    }

    public void setReconstructedRealAmplitude(double[] reconstructedRealAmplitude) {
        this.reconstructedRealAmplitude = reconstructedRealAmplitude;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorStackTrace() {
        return errorStackTrace;
    }

    public void setErrorStackTrace(String errorStackTrace) {
        this.errorStackTrace = errorStackTrace;
    }

    public ParametersDTO getParameters() {
        return parameters;
    }

    public void setParameters(ParametersDTO parameters) {
        this.parameters = parameters;
    }

    /**
     * Relies on parameters being non-null, which checkFields guarantees before it dispatches here.
     */
    @JsonIgnore
    private void checkFieldsSigreg() {
        if (parameters.getForce() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.force"));
        }
    }

    /**
     * The checks run in this order, so with several fields missing, only the first one, for
     * example imagAmplitudes, is named in the exception.
     */
    @JsonIgnore
    private void checkFieldsApbk() {
        if (imagAmplitudes == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "imagAmplitudes"));
        }

        if (suppressed == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "suppressed"));
        }

        if (integralRegion == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "integralRegion"));
        }

        if (parameters.getForce() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.force"));
        }

        if (parameters.getBaselineOnly() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.baselineOnly"));
        }

        if (parameters.getPhaseOnly() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.phaseOnly"));
        }

        if (parameters.getUseIntegralRegion() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.useIntegralRegion"));
        }

        if (parameters.getCorrectOnlyPhc0() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.correctOnlyPhc0"));
        }
    }

    /**
     * Like the apbk check, this reports only the first missing field, and it depends on parameters
     * already having been checked for null.
     */
    @JsonIgnore
    private void checkFieldsMldcon() {
        if (integralRegion == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "integralRegion"));
        }

        if (peakList == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "peakList"));
        }

        if (parameters.getForce() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.force"));
        }

        if (parameters.getUseIntegralRegion() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.useIntegralRegion"));
        }

        if (parameters.getFit() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.fit"));
        }

        if (parameters.getReturnReconstruction() == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters.returnReconstruction"));
        }
    }

    /**
     * Checks if all fields vital for executing the command have been filled. This method must be called after providing
     * INPUT-DTO.
     */
    @JsonIgnore
    public void checkFields() {
        // A null version gives the missing-field message. A different value, such as "0.0.1",
        // gives the wrong-version message naming the expected "0.0.2".
        if (interfaceVersion == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "interfaceVersion"));
        } else if (!interfaceVersion.equals(CURRENT_INTERFACE_VERSION)) {
            throw new MLException(String.format(MLResources.msg("msg.interfaceWrongVersion"), CURRENT_INTERFACE_VERSION));
        }

        if (commandName == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "commandName"));
        }

        // Only null is rejected, so an empty amplitude array passes this check.
        if (realAmplitudes == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "realAmplitudes"));
        }

        if (leftPpm == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "leftPpm"));
        }

        if (rightPpm == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "rightPpm"));
        }

        if (baseFrequency == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "baseFrequency"));
        }

        if (nucleus == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "nucleus"));
        }

        // This null check has to come before the switch, because every per-command check calls
        // getters on parameters.
        if (parameters == null) {
            throw new MLException(String.format(MLResources.msg(MSG_FIELD), "parameters"));
        }

        // Lowercasing makes the command name case-insensitive, so "SigReg" selects the sigreg
        // checks. An unknown command throws here, before the nucleus is ever checked.
        switch (commandName.toLowerCase()) {
            case "sigreg":
                checkFieldsSigreg();
                break;
            case "apbk":
                checkFieldsApbk();
                break;
            case "mldcon":
                checkFieldsMldcon();
                break;
            default:
                throw new MLException(MLResources.msg("msg.interfaceCommandNotKnown"));
        }

        // The nucleus match is exact and case-sensitive, so "1h" is rejected while "1H" passes.
        List<String> allowedNuclei = Arrays.asList("1H", "10B", "11B", "13C", "15N", "19F", "29Si", "31P", "119Sn", "X");
        if (!allowedNuclei.contains(nucleus)) {
            throw new MLException(MLResources.msg("msg.interfaceNucleusNotKnown"));
        }
    }

    /**
     * Factory method for the OUTPUT-DTO in case when an error occurs
     * @param error exception message of the thrown exception
     * @param errorStackTrace exception stack trace of the thrown exception
     * @return filled OUTPUT-DTO
     */
    @JsonIgnore
    public static InterfaceDTO getErrorDTO(final String error, final String errorStackTrace) {
        // commandName is left null here, so the serialized error output holds only the version,
        // the error and the stack trace.
        InterfaceDTO interfaceDTO = new InterfaceDTO();

        interfaceDTO.interfaceVersion = CURRENT_INTERFACE_VERSION;
        interfaceDTO.error = error;
        interfaceDTO.errorStackTrace = errorStackTrace;

        return interfaceDTO;
    }

    /**
     * Factory method for sigreg.
     * @param integralRegion determined integral region
     * @return filled OUTPUT-DTO
     */
    @JsonIgnore
    public static InterfaceDTO getSigregDTO(final RegionDTO[] integralRegion) {
        // Returns only the version, the command name and the regions. The array is stored by
        // reference.
        InterfaceDTO interfaceDTO = new InterfaceDTO();

        interfaceDTO.interfaceVersion = CURRENT_INTERFACE_VERSION;
        interfaceDTO.commandName = "sigreg";
        interfaceDTO.integralRegion = integralRegion;

        return interfaceDTO;
    }

    /**
     * Factory method for apbk.
     * @param realAmplitudes phase corrected real amplitudes
     * @param imagAmplitudes phase corrected imaginary amplitudes
     * @param phc0 phc0 used for phase correction
     * @param phc1 phc1 used for phase correction
     * @return filled OUTPUT-DTO
     */
    @JsonIgnore
    public static InterfaceDTO getApbkDTO(final double[] realAmplitudes, final double[] imagAmplitudes,
                                          final double phc0, final double phc1) {
        // The primitive phase values are always wrapped into a new PhaseCorrectionDTO, so both
        // phc0 and phc1 appear in the output.
        InterfaceDTO interfaceDTO = new InterfaceDTO();

        interfaceDTO.interfaceVersion = CURRENT_INTERFACE_VERSION;
        interfaceDTO.commandName = "apbk";
        interfaceDTO.realAmplitudes = realAmplitudes;
        interfaceDTO.imagAmplitudes = imagAmplitudes;
        interfaceDTO.phaseCorrection = new PhaseCorrectionDTO(phc0, phc1);

        return interfaceDTO;
    }

    /**
     * Factory method for mldcon.
     * @param reconstructedRealAmplitude reconstructed real amplitudes
     * @param peakList found peaks
     * @return filled OUTPUT-DTO
     */
    @JsonIgnore
    public static InterfaceDTO getMldconDTO(final double[] reconstructedRealAmplitude, final PeakDTO[] peakList) {
        // The reconstruction array and the peak array are stored by reference, not copied.
        InterfaceDTO interfaceDTO = new InterfaceDTO();

        interfaceDTO.interfaceVersion = CURRENT_INTERFACE_VERSION;
        interfaceDTO.commandName = "mldcon";
        interfaceDTO.reconstructedRealAmplitude = reconstructedRealAmplitude;
        interfaceDTO.peakList = peakList;

        return interfaceDTO;
    }


}
