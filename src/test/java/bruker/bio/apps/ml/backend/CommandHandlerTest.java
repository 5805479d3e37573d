/*
 * Runs the sigreg, basephase and decon commands end to end. Each request is written as a
 * CallContainer JSON, passed to a new CommandHandler, and the reply is read back as a
 * CallContainer. Failures come back as text in getErrorMessage, which is "" on success, so the
 * tests check messages instead of catching exceptions. Spectra come from TestSpectra: a flat one
 * for the region edits, and the three synthetic lines, phased or not, for phasing and
 * deconvolution.
 */
package bruker.bio.apps.ml.backend;

import bruker.bio.apps.ml.TestSpectra;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.api.MLSpectrumContainer;
import bruker.bio.apps.ml.commands.caller.CallContainer;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static bruker.bio.apps.ml.TestSpectra.LEFT;
import static bruker.bio.apps.ml.TestSpectra.MHZ;
import static bruker.bio.apps.ml.TestSpectra.RIGHT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The commands' options, run as a CallContainer through CommandHandler.
 */
class CommandHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static CallContainer call(String command, MLSpectrumContainer spectrum, String options) throws IOException {
        return call(command, TestSpectra.dataset(spectrum), options);
    }

    /**
     * Each call serializes the dataset, the parsed options and the command with an empty fourth
     * list, so every request makes the same JSON round trip a client would.
     */
    static CallContainer call(String command, MLDataset dataset, String options) throws IOException {
        String request = MAPPER.writeValueAsString(
                new CallContainer(dataset, new MLOptions(options), command, Collections.emptyList()));
        // A new handler per call, so no state carries from one call to the next.
        return MAPPER.readValue(new CommandHandler().handleCommand(request), CallContainer.class);
    }

    // ---- sigreg -mod ----

    /** Regions of a flat spectrum edited by sigreg -mod with the options; bounds as left, right pairs. */
    static CallContainer mod(String options, double... bounds) throws IOException {
        // Bounds are taken in left, right pairs, so an even count is needed.
        List<MLRegion> regions = new ArrayList<>();
        for (int i = 0; i < bounds.length; i += 2) {
            regions.add(new MLRegion(bounds[i], bounds[i + 1]));
        }
        // Sixteen zero points over 12 to -1 ppm: only the regions matter to sigreg -mod.
        return call("sigreg", new MLSpectrum1dReal.Builder().setSpectrum(LEFT, RIGHT, MHZ, new double[16])
                .setParameters(TestSpectra.PARAMETERS).setIntRng(regions).build(), "-mod " + options);
    }

    /**
     * Regions are compared in reply order, each edge within 1e-6 ppm, after checking that no error
     * came back.
     */
    static void assertRegions(CallContainer reply, double... bounds) {
        assertEquals("", reply.getErrorMessage());
        List<MLRegion> regions = ((MLSpectrum1dReal) reply.getMlDataset().getSpectrumData()).getIntRng();
        assertEquals(bounds.length / 2, regions.size());
        for (int i = 0; i < regions.size(); i++) {
            assertEquals(bounds[2 * i], regions.get(i).getLeftPpm(), 1e-6, "left of region " + i);
            assertEquals(bounds[2 * i + 1], regions.get(i).getRightPpm(), 1e-6, "right of region " + i);
        }
    }

    @Test
    void sigregModEditsTheGivenRegions() throws IOException {
        // Widths are 0.08, 0.04 and 0.10 ppm. -expand=0.1ppm turns the first two into 0.1 ppm
        // around 7.26 and 3.5, and leaves the third, which is not narrower.
        double[] regions = {7.30, 7.22, 3.52, 3.48, 1.25, 1.15};
        // -add widens each side.
        assertRegions(mod("-add=0.01ppm", regions), 7.31, 7.21, 3.53, 3.47, 1.26, 1.14);
        // -expand widens only regions narrower than the width, around their centre.
        assertRegions(mod("-expand=0.1ppm", regions), 7.31, 7.21, 3.55, 3.45, 1.25, 1.15);
        // -setsize gives every region the width, here 5 Hz, around its centre.
        double half = 2.5 / MHZ;
        // Half of 5 Hz in ppm is 2.5/400.13 ≈ 0.00625.
        assertRegions(mod("-setsize=5Hz", regions), 7.26 + half, 7.26 - half, 3.5 + half, 3.5 - half, 1.2 + half, 1.2 - half);

        // Regions that grow into each other are set 1 Hz apart around the middle of the overlap;
        // -symm then keeps each centred on its old centre with the smaller side.
        double gap = 0.5 / MHZ;
        // After -add the regions are [3.53; 3.47] and [3.485; 3.43]. They overlap from 3.485 to
        // 3.47, whose middle is 3.4775, and each edge is moved 0.5 Hz off that middle.
        assertRegions(mod("-add=0.01ppm", 3.52, 3.48, 3.475, 3.44), 3.53, 3.4775 + gap, 3.4775 - gap, 3.43);
        // The first centre is 3.50; its clipped right side (0.0225 - gap) is smaller than its left
        // (0.03), so left = 3.5225 - gap. The second centre is 3.4575; its left side (0.02 - gap)
        // is smaller than its right (0.0275), so right = 3.4375 + gap.
        assertRegions(mod("-add=0.01ppm -symm", 3.52, 3.48, 3.475, 3.44),
                3.5225 - gap, 3.4775 + gap, 3.4775 - gap, 3.4375 + gap);

        // The audit pairs each region with its own, whatever order they are given in.
        CallContainer ascending = mod("-add=0.01ppm", 1.25, 1.15, 3.52, 3.48, 7.30, 7.22);
        // Given in ascending order, the regions still come back from the highest ppm down.
        assertRegions(ascending, 7.31, 7.21, 3.53, 3.47, 1.26, 1.14);
        // The audit gives each edge with three decimals, as in [7.300;7.220].
        String audit = ascending.getMlDataset().getAuditMsg().get(0);
        assertTrue(audit.contains("CHANGE [7.300;7.220] --> [7.310;7.210]"), audit);
        assertTrue(audit.contains("CHANGE [3.520;3.480] --> [3.530;3.470]"), audit);
        assertTrue(audit.contains("CHANGE [1.250;1.150] --> [1.260;1.140]"), audit);

        assertEquals("Only one of -add, -expand and -setsize may be given", mod("-add=0.01ppm -expand=0.1ppm", regions).getErrorMessage());
        // The given regions already overlap between 3.48 and 3.47, so the request is refused
        // before any edit.
        assertEquals("The given regions overlap", mod("-add=0.01ppm", 3.52, 3.47, 3.48, 3.44).getErrorMessage());
    }

    // ---- basephase ----

    static MLSpectrum1dComplex complex(double phc0, double phc1, List<MLPeak> peaks, double[] ppPeaks) {
        // The three test lines, phase-turned by phc0 + phc1 across the points; peaks and ppPeaks
        // are passed through with the spectrum.
        double[][] spectrum = TestSpectra.lines(TestSpectra.POINTS, phc0, phc1);
        return new MLSpectrum1dComplex.Builder().setSpectrum(LEFT, RIGHT, MHZ, spectrum[0], spectrum[1])
                .setParameters(TestSpectra.PARAMETERS).setPeaks(peaks).setPpPeaks(ppPeaks).build();
    }

    static CallContainer basephase(String options) throws IOException {
        // A fixed phase error of 30° zero order and 40° first order, with no peaks.
        return call("basephase", complex(30, 40, List.of(), new double[0]), options);
    }

    static MLSpectrum1dComplex corrected(String options) throws IOException {
        CallContainer reply = basephase(options);
        assertEquals("", reply.getErrorMessage());
        return (MLSpectrum1dComplex) reply.getMlDataset().getSpectrumData();
    }

    static void assertRegionsAtLines(MLSpectrum1dComplex spectrum) {
        for (double line : TestSpectra.LINES) {
            // Each test line must lie strictly inside at least one returned region.
            assertTrue(spectrum.getIntRng().stream().anyMatch(r -> r.getLeftPpm() > line && r.getRightPpm() < line), "region at " + line);
        }
    }

    @Test
    void basephaseOptionsLimitTheCorrection() throws IOException {
        // The regions found around the lines and the intensity scaling come back, unless -n.
        MLSpectrum1dComplex full = corrected("");
        assertRegionsAtLines(full);
        // Full correction changes the intensity scaling away from the 1.0 it starts with.
        assertNotEquals(1.0, full.getParameters().getIntscl());
        // A signal width below one point gives a kernel of one point.
        assertRegionsAtLines(corrected("-bo -debug -signalwidth=0.0001"));
        // -n returns no regions and leaves the scaling at 1.0.
        MLSpectrum1dComplex noRegions = corrected("-n");
        assertTrue(noRegions.getIntRng().isEmpty());
        assertEquals(1.0, noRegions.getParameters().getIntscl());

        // -bo corrects the baseline only: both phases come back 0.
        MLSpectrum1dComplex baselineOnly = corrected("-bo");
        assertEquals(0, baselineOnly.getParameters().getPhc0());
        assertEquals(0, baselineOnly.getParameters().getPhc1());
        // -apk0 fits only the zero-order phase; the first order stays within 1e-9 of 0.
        MLSpectrum1dComplex phc0Only = corrected("-apk0");
        assertNotEquals(0, phc0Only.getParameters().getPhc0());
        assertEquals(0, phc0Only.getParameters().getPhc1(), 1e-9);
        assertEquals("Options -bo and -po cannot be combined",
                basephase("-bo -po").getErrorMessage());
        // The Whittaker order must be between 1 and 5, so 6 is refused.
        assertEquals("Whittaker order must be between 1 and 5",
                basephase("-bo -debug -whittaker=6").getErrorMessage());
    }

    // ---- decon ----

    static CallContainer decon(String options, List<MLPeak> peaks, double... ppPeaks) throws IOException {
        // Unphased lines; peaks feed -csv and ppPeaks feed -pp.
        return call("decon", complex(0, 0, peaks, ppPeaks), options);
    }

    /** The shifts of the reply's peaks, which come sorted ascending. */
    static double[] shifts(CallContainer reply) {
        assertEquals("", reply.getErrorMessage());
        return ((MLSpectrum1dComplex) reply.getMlDataset().getSpectrumData()).getPeaks().stream()
                .mapToDouble(MLPeak::getShift).toArray();
    }

    /**
     * Checks the count first, then each shift within 0.001 ppm.
     */
    static void assertShifts(CallContainer reply, double... expected) {
        double[] shifts = shifts(reply);
        assertEquals(expected.length, shifts.length, Arrays.toString(shifts));
        for (int i = 0; i < shifts.length; i++) {
            assertEquals(expected[i], shifts[i], 0.001);
        }
    }

    @Test
    void deconPicksFitsAndFiltersPeaks() throws IOException {
        // -csv fits the given peaks, started off their lines, to the spectrum.
        List<MLPeak> given = List.of(new MLPeak(7.263, 3.0, 70, 0, new double[]{0.5}, MLPeakShape.PVOIGT),
                new MLPeak(3.498, 5.0, 120, 0, new double[]{0.5}, MLPeakShape.PVOIGT));
        // The start values lie 0.003 and 0.002 ppm off the lines, at heights 70 and 120. The fit
        // must bring them to height 100 ± 5 and width 0.002 · 400.13 ≈ 0.80 Hz ± 0.1.
        CallContainer fitted = decon("-csv", given);
        // The peaks were given from 7.263 down, yet they come back ascending.
        assertShifts(fitted, 3.5, 7.26);
        for (MLPeak peak : ((MLSpectrum1dComplex) fitted.getMlDataset().getSpectrumData()).getPeaks()) {
            assertEquals(100, peak.getAmplitude(), 5);
            assertEquals(TestSpectra.WIDTH * MHZ, peak.getWidth(), 0.1);
        }
        // Only a fit adds "Metric" to the audit, which the -nofit case below relies on.
        assertTrue(fitted.getMlDataset().getAuditMsg().get(0).contains("Metric"));

        // -pp keeps one peak for each given position, picked and fitted.
        assertShifts(decon("-pp", List.of(), 7.26, 1.2), 1.2, 7.26);
        // -range keeps the peaks inside, -exclude those outside.
        assertShifts(decon("-range=8,5", List.of()), 7.26);
        // The value may follow after a space. Excluding 8 to 5 ppm drops 7.26, leaving 1.2 and
        // 3.5.
        assertShifts(decon("-exclude 8,5", List.of()), 1.2, 3.5);
        // -nofit returns the picked peaks without a fit metric.
        CallContainer picked = decon("-nofit", List.of());
        // Without a fit, all three lines are still picked.
        assertShifts(picked, 1.2, 3.5, 7.26);
        assertFalse(picked.getMlDataset().getAuditMsg().get(0).contains("Metric"));

        // Each message here is produced by its options alone: -csv with -pp, an iteration count of
        // 0, and a ppm tolerance without -csv or -pp.
        assertEquals("Options -csv and -pp cannot be combined", decon("-csv -pp", given).getErrorMessage());
        assertEquals("The number of fit iterations must be at least 1", decon("-fit=0", given).getErrorMessage());
        assertEquals("Ppm tolerance needs -csv or -pp", decon("-tolppm=0.01", given).getErrorMessage());
    }

    @Test
    void deconFitsWideLinesOfOtherNucleiOnlyWithForce() throws IOException {
        // 13C at 150.9 MHz with lines of half width 0.05 ppm (7.5 Hz), some 20 resampled points wide.
        double[] lines = {30, 77, 128};
        double[] heights = {600, 500, 800};
        // 8192 points over 200 to 0 ppm, half width 0.05 ppm, phase 0.
        double[][] spectrum = TestSpectra.lines(8192, 200, 0, lines, heights, 0.05, 0, 0);
        MLDataset carbon = new MLDataset.Builder().setParameters("", new String[]{"13C"}, 1)
                .setSpectrumData(new MLSpectrum1dComplex.Builder().setSpectrum(200, 0, 150.9, spectrum[0], spectrum[1])
                        .setParameters(TestSpectra.PARAMETERS).build()).build();
        // The dataset is 13C, so the run needs -f; the three shifts must come back ascending
        // within 0.001 ppm.
        CallContainer reply = call("decon", carbon, "-f");
        assertShifts(reply, lines);
        List<MLPeak> peaks = ((MLSpectrum1dComplex) reply.getMlDataset().getSpectrumData()).getPeaks();
        for (int i = 0; i < lines.length; i++) {
            // Heights and widths must match within 3 %; the width is in Hz, 0.05 · 150.9 ≈ 7.55.
            assertEquals(heights[i], peaks.get(i).getAmplitude(), heights[i] * 0.03, "height of the line at " + lines[i]);
            assertEquals(0.05 * 150.9, peaks.get(i).getWidth(), 0.05 * 150.9 * 0.03, "width of the line at " + lines[i]);
        }

        // Without -f the same 13C dataset is refused.
        assertEquals("Deconvolution needs a 1H spectrum (use -f to force)", call("decon", carbon, "").getErrorMessage());
    }

    @Test
    void deconLoggingWritesTheRunLogOnlyWhenAsked(@TempDir Path dir) throws IOException {
        // The dataset's path is the temp directory, where mlcommands.log is expected.
        MLDataset dataset = new MLDataset.Builder().setParameters(dir.toString(), new String[]{"1H"}, 1)
                .setSpectrumData(complex(0, 0, List.of(), new double[0])).build();
        assertEquals("", call("decon", dataset, "-logging -nofit").getErrorMessage());
        Path log = dir.resolve("mlcommands.log");
        String written = Files.readString(log);
        assertTrue(written.startsWith("t0 = "), written);
        assertTrue(written.contains("Options: -logging"), written);
        // Three narrow peaks, one for each synthetic line.
        assertTrue(written.contains("Number of narrow peaks: 3"), written);

        // The first run switched the logger off at its end.
        assertEquals("", call("decon", dataset, "-nofit").getErrorMessage());
        // A run without -logging leaves the log unchanged.
        assertEquals(written, Files.readString(log));
    }
}
