package bruker.bio.apps.ml.commands.caller;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the reply body of an endpoint call to its end as a UTF-8 string.
 */
public class ConvertInputStreamReader {

    private final InputStream inputStream;

    public ConvertInputStreamReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * An empty body gives "", never null. The stream is closed when read.
     */
    public String getString() throws IOException {
        try (InputStream in = inputStream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
