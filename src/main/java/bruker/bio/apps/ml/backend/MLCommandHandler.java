/*
 * Contract for turning a serialized command request into a serialized reply.
 */
package bruker.bio.apps.ml.backend;

import java.io.IOException;

public interface MLCommandHandler {
    String handleCommand(String input) throws IOException;
}
