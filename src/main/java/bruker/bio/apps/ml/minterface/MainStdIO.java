/*
 * Entry point like MainFile, but the JSON request is read from standard input and the reply is
 * written to standard output.
 */
package bruker.bio.apps.ml.minterface;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.utils.MLResources;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.stream.Collectors;

public class MainStdIO {

    public static void main(String[] args) {
        try {
            // lines() drops line endings and joining with "\n" restores them, so CRLF becomes LF
            // and a trailing newline is lost. Neither changes the JSON.
            String inputJson = new BufferedReader(new InputStreamReader(System.in)).lines().collect(Collectors.joining("\n"));
            String outputJson = new MInterface().runCommand(inputJson);
            PrintWriter printWriter = new PrintWriter(System.out);
            printWriter.print(outputJson);
            // The writer buffers output and is never closed, since closing it would close
            // System.out. Without this flush the reply could be lost.
            printWriter.flush();
        } catch (Exception e) {
            throw new MLException(String.format(MLResources.msg("msg.interfaceInternalError"), e));
        }

    }
}
