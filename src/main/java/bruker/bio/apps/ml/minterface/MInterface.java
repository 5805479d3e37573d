/*
 * Turns one JSON request into one JSON reply. The request is parsed into an InterfaceDTO, checked
 * with checkFields, routed by command name to one of three MinterfaceCommand implementations, and
 * run with standard error silenced. The result is then serialized back to JSON. A failure while
 * parsing, checking, choosing or running the command is not thrown to the caller: it becomes an
 * error DTO holding the exception text and stack trace, returned as JSON. Only a failure inside
 * writeValueAsString itself escapes as JsonProcessingException.
 */
package bruker.bio.apps.ml.minterface;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.minterface.commands.RunApbk;
import bruker.bio.apps.ml.minterface.commands.RunMldcon;
import bruker.bio.apps.ml.minterface.commands.RunSigreg;
import bruker.bio.apps.ml.minterface.dto.InterfaceDTO;
import bruker.bio.apps.ml.utils.MLResources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

public class MInterface {

    public String runCommand(String inputJSON) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        InterfaceDTO inputData;
        try {
            inputData = objectMapper.readValue(inputJSON, InterfaceDTO.class);
        } catch (Exception e) {
            return objectMapper.writeValueAsString(InterfaceDTO.getErrorDTO(e.toString(), Arrays.toString(e.getStackTrace())));
        }
        try {
            inputData.checkFields();
        } catch (Exception e) {
            return objectMapper.writeValueAsString(InterfaceDTO.getErrorDTO(e.toString(), Arrays.toString(e.getStackTrace())));
        }

        InterfaceDTO outputData;
        try {
            MinterfaceCommand command;
            // Matching ignores case, so "SigReg" and "SIGREG" both pick RunSigreg. An unknown
            // name, or a null name (toLowerCase then throws), is caught below and sent back as an
            // error reply.
            switch (inputData.getCommandName().toLowerCase()) {
                case "sigreg" -> command = new RunSigreg();
                case "apbk" -> command = new RunApbk();
                case "mldcon" -> command = new RunMldcon();
                default -> throw new MLException(MLResources.msg("msg.interfaceCommandNotKnown"));
            }
            // System.err is shared by the whole process, so while the command runs this also hides
            // error output from other threads. The captured bytes are never read.
            PrintStream originalErr = System.err;
            //do not print errors or warnings anywhere
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            System.setErr(new PrintStream(byteArrayOutputStream));
            try {
                outputData = command.runCommand(inputData);
            } finally {
                // Putting the stream back in finally means a command that throws still leaves
                // error output working for later calls.
                System.setErr(originalErr);
            }
        } catch (Exception e) {
            return objectMapper.writeValueAsString(InterfaceDTO.getErrorDTO(e.toString(), Arrays.toString(e.getStackTrace())));
        }

        // Reached only when the command returned normally.
        return objectMapper.writeValueAsString(outputData);
    }

}
