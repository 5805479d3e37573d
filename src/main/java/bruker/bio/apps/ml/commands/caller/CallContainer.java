package bruker.bio.apps.ml.commands.caller;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLReturnType;

import java.util.List;

/**
 * Container class for sending Command, MLDataset, and MLOptions to a custom
 * endpoint */
public class CallContainer {

    /**
     * All fields travel as JSON through the getters. Jackson rebuilds the reply through the
     * private no-arg constructor.
     */
    private MLDataset mlDataset;
    private MLOptions mlOptions;
    private String commandName;
    private List<MLReturnType> mlReturnType;
    /**
     * An empty string means the run succeeded. CallEndpoint compares the reply's message against
     * "" to decide whether to throw.
     */
    private String errorMessage; // empty string -> no error

    /**
     * Command container constructor
     *
     * @param mlDataset MLDataset
     * @param mlOptions MLOptions
     * @param commandName String name of the command to be called to the container
     * @param mlReturnType List of MLReturnType to be called to the container
     */
    public CallContainer(MLDataset mlDataset, MLOptions mlOptions, String commandName,
                    List<MLReturnType> mlReturnType) {
        this.mlDataset = mlDataset;
        this.mlOptions = mlOptions;
        this.commandName = commandName;
        this.mlReturnType = mlReturnType;
        // A new request starts with no error, so any non-empty message in a reply marks a failure.
        this.errorMessage = "";
    }

    /* Dummy constructor for jackson */
    private CallContainer() {
    }

    /** Returns MLDataset of the CallContainer */
    public MLDataset getMlDataset() {
        return mlDataset;
    }

    /** Returns MLOptions of the CallContainer */
    public MLOptions getMlOptions() {
        return mlOptions;
    }

    /** Returns command name of the CallContainer */
    public String getCommandName() {
        return commandName;
    }

    /** Returns List of MLReturnType of CallContainer */
    public List<MLReturnType> getMlReturnType() {
        return mlReturnType;
    }

    /** Returns error message of CallContainer */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** Sets error message of CallContainer */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
