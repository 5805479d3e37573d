/*
 * Command-line entry point that reads a JSON request from the file named by the first argument,
 * runs it through MInterface and writes the JSON reply to the file named by the second.
 */
package bruker.bio.apps.ml.minterface;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class MainFile {

    public static void main(String[] args) {

        // Exactly two arguments are needed, the input path and then the output path.
        if (args.length != 2) {
            throw new MLException(String.format(MLResources.msg("msg.interfaceInternalError"), "Expect two input files"));
        }
        String inputFileName = args[0];
        String outputFileName = args[1];

        try {
            String inputJson = Files.readString(Path.of(inputFileName));
            String outputJson = new MInterface().runCommand(inputJson);
            // CREATE together with TRUNCATE_EXISTING creates the file or fully overwrites it, so
            // no tail of a longer earlier reply is left behind.
            Files.writeString(Path.of(outputFileName), outputJson, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            throw new MLException(String.format(MLResources.msg("msg.interfaceInternalError"), e));
        }
    }
}
