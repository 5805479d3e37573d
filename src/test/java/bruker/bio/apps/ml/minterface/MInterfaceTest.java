/*
 * Builds JSON requests with Jackson, passes them as text through MInterface.runCommand and parses
 * the answer, asserting that every response carries interfaceVersion 0.0.2. request gives a small
 * sigreg request with only real amplitudes, and linesRequest widens it with the three phased test
 * lines, empty region and peak lists and the extra parameter flags. The tests cover sigreg, apbk
 * and mldcon results, the error texts of the request checks, and the two entry points: MainFile,
 * which reads a request file and writes a response file, and MainStdIO, which reads standard input
 * and writes standard output.
 */
package bruker.bio.apps.ml.minterface;

import bruker.bio.apps.ml.TestSpectra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
        // put returns the node itself, so the fields chain; the version must be 0.0.2, or the
        // response holds only an error, as requestChecksGiveErrorDTOs shows.
        node.put("interfaceVersion", "0.0.2").put("commandName", command)
                .put("leftPpm", 12.0).put("rightPpm", -1.0).put("baseFrequency", 400.13).put("nucleus", "1H");
        // There are no imagAmplitudes, so commands that need them reject this request (apbk
        // below).
        node.putArray("realAmplitudes").add(1.0).add(2.0).add(1.0);
        // force is the one parameter whose absence requestChecksGiveErrorDTOs checks for sigreg.
        node.putObject("parameters").put("force", false);
        return node;
    }

    static JsonNode run(ObjectNode request) throws Exception {
        // Check failures come back as a response with an error field rather than as an exception,
        // so the version assertion holds for error responses too.
        JsonNode response = MAPPER.readTree(new MInterface().runCommand(request.toString()));
        assertEquals("0.0.2", response.get("interfaceVersion").asText());
        return response;
    }

    static String error(ObjectNode request) throws Exception {
        // path gives a missing node instead of null when there is no error, and its asText is "",
        // so a passing request makes the caller's endsWith or contains assertion fail rather than
        // throw.
        return run(request).path("error").asText();
    }

    /** A request of the command on the three test lines, phased by phc0 and phc1. */
    static ObjectNode linesRequest(String command, double phc0, double phc1) {
        // Row 0 is the real part and row 1 the imaginary part of the lines with phase errors phc0
        // and phc1 applied.
        double[][] spectrum = TestSpectra.lines(TestSpectra.POINTS, phc0, phc1);
        ObjectNode node = request(command);
        // valueToTree turns the double array into a JSON array that replaces the three-point array
        // set by request.
        node.set("realAmplitudes", MAPPER.valueToTree(spectrum[0]));
        node.set("imagAmplitudes", MAPPER.valueToTree(spectrum[1]));
        // These fields are present though empty; the request checks name absent fields, as
        // "Missing field: imagAmplitudes" shows.
        node.putArray("integralRegion");
        node.putArray("peakList");
        node.put("suppressed", false);
        ((ObjectNode) node.get("parameters")).put("baselineOnly", false).put("phaseOnly", false)
                .put("useIntegralRegion", false).put("correctOnlyPhc0", false).put("fit", false).put("returnReconstruction", true);
        return node;
    }

    @Test
    void sigregFindsARegionAroundEachLine() throws Exception {
        JsonNode regions = run(linesRequest("sigreg", 0, 0)).get("integralRegion");
        assertEquals(3, regions.size());
        for (int i = 0; i < 3; i++) {
            double line = TestSpectra.LINES[i];
            // Regions run from the higher to the lower ppm, so from lies above the line and to
            // lies below it.
            assertTrue(regions.get(i).get("from").asDouble() > line && regions.get(i).get("to").asDouble() < line, regions.toString());
            // A width below 0.2 ppm keeps each region close to its own line.
            assertTrue(regions.get(i).get("from").asDouble() - regions.get(i).get("to").asDouble() < 0.2, regions.toString());
        }
    }

    @Test
    void apbkCorrectsAKnownPhaseError() throws Exception {
        // The lines carry phase errors of 30 and 40; the correction must come back as roughly
        // their negatives, within 15.
        JsonNode response = run(linesRequest("apbk", 30, 40));
        // get returns null for an absent field, so this confirms the call did not fail.
        assertNull(response.get("error"));
        assertEquals(-30, response.get("phaseCorrection").get("phc0").asDouble(), 15);
        assertEquals(-40, response.get("phaseCorrection").get("phc1").asDouble(), 15);
        assertEquals(TestSpectra.POINTS, response.get("realAmplitudes").size());
        assertEquals(TestSpectra.POINTS, response.get("imagAmplitudes").size());
    }

    @Test
    void mldconFindsOnePeakPerLine() throws Exception {
        JsonNode response = run(linesRequest("mldcon", 0, 0));
        JsonNode peaks = response.get("peakList");
        assertEquals(3, peaks.size(), peaks.toString());
        // Peaks come sorted by ascending shift.
        for (int i = 0; i < 3; i++) {
            // Index 2 - i pairs the first, lowest-shift peak with the last test line, which holds
            // when TestSpectra.LINES runs in descending order.
            assertEquals(TestSpectra.LINES[2 - i], peaks.get(i).get("frequency").asDouble(), 0.001);
            assertEquals(100, peaks.get(i).get("intensity").asDouble(), 5);
        }
        // The reconstruction is present because linesRequest sets returnReconstruction to true.
        assertEquals(TestSpectra.POINTS, response.get("reconstructedRealAmplitude").size());
    }

    @Test
    void requestChecksGiveErrorDTOs() throws Exception {
        // Messages are matched by their end or by a part of them, so any prefix the error carries
        // does not matter.
        assertTrue(error(request("sigreg").put("interfaceVersion", "0.0.1")).endsWith("Wrong interface version; expected 0.0.2"));

        ObjectNode noForce = request("sigreg");
        ((ObjectNode) noForce.get("parameters")).remove("force");
        assertTrue(error(noForce).endsWith("Missing field: parameters.force"));
        assertTrue(error(request("apbk")).endsWith("Missing field: imagAmplitudes"));

        assertTrue(error(request("peaks")).contains("Command not known"));
        // The nucleus check is case-sensitive: "1H" passes in every other request, while "1h" is
        // rejected.
        assertTrue(error(request("sigreg").put("nucleus", "1h")).contains("Nucleus not known"));
        // A text where a number is expected gives the Jackson coercion message, which names the
        // Double type.
        assertTrue(error(request("sigreg").put("leftPpm", "twelve")).contains("not a valid `Double` value"));
    }

    @Test
    void mainFileWritesTheResponseFile(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("request.json");
        Path out = dir.resolve("response.json");
        // Version 1.0 makes the response a short error answer.
        Files.writeString(in, request("sigreg").put("interfaceVersion", "1.0").toString());
        // The response file first holds longer text, so the check also covers truncation: bytes
        // left over from the old text would make readTree fail.
        Files.writeString(out, "an older and longer response that must be overwritten");
        MainFile.main(new String[]{in.toString(), out.toString()});
        JsonNode response = MAPPER.readTree(Files.readString(out));
        assertTrue(response.get("error").asText().contains("expected 0.0.2"));
        // An error response carries no commandName.
        assertFalse(response.has("commandName"));
    }

    @Test
    void mainStdIOAnswersOnStandardOutput() throws Exception {
        // System.in and System.out are global, so they are saved here and restored in the finally
        // block, even if main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        byte[] request = request("sigreg").put("interfaceVersion", "1.0").toString().getBytes(StandardCharsets.UTF_8);
        try {
            System.setIn(new ByteArrayInputStream(request));
            // autoflush is true so the response written by main reaches the buffer before it is
            // read.
            System.setOut(new PrintStream(written, true, StandardCharsets.UTF_8));
            MainStdIO.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        // The output is decoded with UTF-8, the charset the PrintStream was set up with.
        JsonNode response = MAPPER.readTree(written.toString(StandardCharsets.UTF_8));
        assertTrue(response.get("error").asText().contains("expected 0.0.2"));
    }
}
