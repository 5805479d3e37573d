package bruker.bio.apps.ml.minterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Request checks of the JSON interface, run as MainFile and MainStdIO run a request.
 */
class MInterfaceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A complete sigreg request on a flat spectrum. */
    static ObjectNode request(String command) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("interfaceVersion", "0.0.2").put("commandName", command)
                .put("leftPpm", 12.0).put("rightPpm", -1.0).put("baseFrequency", 400.13).put("nucleus", "1H");
        node.putArray("realAmplitudes").add(1.0).add(2.0).add(1.0);
        node.putObject("parameters").put("force", false);
        return node;
    }

    static String error(ObjectNode request) throws Exception {
        JsonNode response = MAPPER.readTree(new MInterface().runCommand(request.toString()));
        assertEquals("0.0.2", response.get("interfaceVersion").asText());
        return response.path("error").asText();
    }

    @Test
    void requestChecksGiveErrorDTOs() throws Exception {
        assertTrue(error(request("sigreg").put("interfaceVersion", "0.0.1")).endsWith("Wrong interface version; expected 0.0.2"));

        ObjectNode noForce = request("sigreg");
        ((ObjectNode) noForce.get("parameters")).remove("force");
        assertTrue(error(noForce).endsWith("Missing field: parameters.force"));
        assertTrue(error(request("apbk")).endsWith("Missing field: imagAmplitudes"));

        assertTrue(error(request("peaks")).contains("Command not known"));
        assertTrue(error(request("sigreg").put("nucleus", "1h")).contains("Nucleus not known"));
        assertTrue(error(request("sigreg").put("leftPpm", "twelve")).contains("not a valid `Double` value"));
    }

    @Test
    void mainFileWritesTheResponseFile(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("request.json");
        Path out = dir.resolve("response.json");
        Files.writeString(in, request("sigreg").put("interfaceVersion", "1.0").toString());
        Files.writeString(out, "an older and longer response that must be overwritten");
        MainFile.main(new String[]{in.toString(), out.toString()});
        JsonNode response = MAPPER.readTree(Files.readString(out));
        assertTrue(response.get("error").asText().contains("expected 0.0.2"));
        assertFalse(response.has("commandName"));
    }
}
