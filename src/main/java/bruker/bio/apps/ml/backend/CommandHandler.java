/*
 * Turns one JSON request into one JSON reply. The text is read into a CallContainer, and its
 * command name selects a fresh MLCommand, which runs on the carried dataset and options. A failure
 * inside the command becomes an error message in the reply, while unreadable JSON or an unknown
 * name escapes as an exception.
 */
package bruker.bio.apps.ml.backend;

import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.commands.MLCommand;
import bruker.bio.apps.ml.commands.basephase.BasePhaseCorrector;
import bruker.bio.apps.ml.commands.caller.CallContainer;
import bruker.bio.apps.ml.commands.decon.Decon;
import bruker.bio.apps.ml.commands.dummy.BaselineCorrector;
import bruker.bio.apps.ml.commands.dummy.PeaklistCorrector;
import bruker.bio.apps.ml.commands.dummy.PhaseCorrector;
import bruker.bio.apps.ml.commands.srd.SignalRegionDetection;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommandHandler implements MLCommandHandler {
    private static final Logger LOGGER = Logger.getLogger(CommandHandler.class.getName());

    @Override
    public String handleCommand(String input) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Malformed JSON or a mismatched shape fails here with Jackson's IOException, before
        // anything is logged.
        CallContainer callContainer = objectMapper.readValue(input, CallContainer.class);
        LOGGER.log(Level.INFO, "handleCommand called for command >{0}<", callContainer.getCommandName());
        MLCommand mlCommand;
        // A new command instance is made on every call, so commands that keep state in fields,
        // such as BasePhaseCorrector, are not shared between requests.
        switch (callContainer.getCommandName()) {
            case "sigreg":
                mlCommand = new SignalRegionDetection();
                break;
            case "baselinecorr":
                mlCommand = new BaselineCorrector();
                break;
            case "phasecorr":
                mlCommand = new PhaseCorrector();
                break;
            case "basephase":
                mlCommand = new BasePhaseCorrector();
                break;
            case "peaklistcorr":
                mlCommand = new PeaklistCorrector();
                break;
            case "decon":
                mlCommand = new Decon();
                break;
            default:
                // This is thrown before the try block, so an unknown name is not folded into a
                // reply but leaves handleCommand as an exception.
                throw new MLException(MLResources.msg("msg.cmdNotFound"));
        }
        String mlError;
        MLDataset mlResponse;
        try {
            mlError = "";
            mlResponse = mlCommand.execute(callContainer.getMlDataset(), callContainer.getMlOptions());
        } catch (MLException e) {
            mlError = e.getMessage();
            mlResponse = callContainer.getMlDataset();
        }
        LOGGER.log(Level.INFO, "Run command, error message >{0}<", mlError);
        // The reply echoes the request's options and name and lists the command's return types,
        // even when the command failed.
        CallContainer callReplyContainer = new CallContainer(mlResponse, callContainer.getMlOptions(), callContainer.getCommandName(), mlCommand.getReturnTypes());
        callReplyContainer.setErrorMessage(mlError);
        return objectMapper.writeValueAsString(callReplyContainer);
    }
}
