/*
 * Starts one backend on a free port for the whole class and reads back the port it bound to build
 * the endpoint URL. Each test then drives CallEndpoint against that URL: the first runs sigreg and
 * peaklistcorr on real spectra of the three test lines and inspects the spectrum they return, and
 * the second checks the exact MLException messages for failing calls. Both tests share the static
 * server, so startBackend must run before them and stopBackend after them.
 */
package bruker.bio.apps.ml.commands.caller;

import bruker.bio.apps.ml.TestSpectra;
import bruker.bio.apps.ml.api.MLDataType;
import bruker.bio.apps.ml.api.MLDataset;
import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLOptions;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLReturnType;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.backend.MainServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Commands sent through CallEndpoint to the backend served by MainServer on a free port.
 */
class CallEndpointTest {

    private static HttpServer server;
    private static String endpoint;

    @BeforeAll
    static void startBackend() throws IOException {
        // The real port is known only after binding, so the URL is built from the server's address
        // on the next line rather than from a constant.
        server = MainServer.start(0);
        endpoint = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopBackend() {
        // A delay of 0 stops the HttpServer at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    static MLDataset realLines() {
        // Index 0 is the real part of the unphased lines (phc0 and phc1 both 0); the imaginary
        // part is not needed for a REAL1D call.
        double[] amplitudes = TestSpectra.lines(TestSpectra.POINTS, 0, 0)[0];
        // A new dataset is built on each call, so each command gets its own input.
        return TestSpectra.dataset(new MLSpectrum1dReal.Builder()
                .setSpectrum(TestSpectra.LEFT, TestSpectra.RIGHT, TestSpectra.MHZ, amplitudes)
                .setParameters(TestSpectra.PARAMETERS).build());
    }

    @Test
    void commandsRunOnTheBackend() {
        CallEndpoint sigreg = new CallEndpoint("sigreg", endpoint, MLDataType.REAL1D);
        // execute returns a dataset whose spectrum data is cast back to the real type to read the
        // integral regions it carries.
        List<MLRegion> regions = ((MLSpectrum1dReal) sigreg.execute(realLines(), new MLOptions("")).getSpectrumData()).getIntRng();
        assertEquals(3, regions.size());
        for (int i = 0; i < 3; i++) {
            // The ppm axis falls from left to right, so a region brackets its line when leftPpm is
            // above the line and rightPpm is below it.
            assertTrue(regions.get(i).getLeftPpm() > TestSpectra.LINES[i] && regions.get(i).getRightPpm() < TestSpectra.LINES[i]);
        }
        // getReturnTypes is read after execute and must list both change kinds, in this order.
        assertEquals(List.of(MLReturnType.CHANGE_INTRNG, MLReturnType.CHANGE_INTSCAL), sigreg.getReturnTypes());

        CallEndpoint peaklist = new CallEndpoint("peaklistcorr", endpoint, MLDataType.REAL1D);
        List<MLPeak> peaks = ((MLSpectrum1dReal) peaklist.execute(realLines(), new MLOptions("")).getSpectrumData()).getPeaks();
        assertEquals(1, peaks.size());
        assertEquals(5.5, peaks.get(0).getShift(), 1e-9);
    }

    @Test
    void failuresOnTheBackendAreThrown() {
        // An unknown command name reaches the backend and comes back as this generic failure
        // message.
        assertEquals("The backend did not answer the call successfully", assertThrows(MLException.class,
                () -> new CallEndpoint("nosuchcommand", endpoint, MLDataType.REAL1D).execute(realLines(), new MLOptions(""))).getMessage());

        // A complex spectrum of 64 zero points without parameters, sent to a command declared as
        // REAL1D, is expected to fail the input check with a different message.
        MLDataset complex = TestSpectra.dataset(new MLSpectrum1dComplex.Builder()
                .setSpectrum(TestSpectra.LEFT, TestSpectra.RIGHT, TestSpectra.MHZ, new double[64], new double[64]).build());
        assertEquals("Invalid input data for this command", assertThrows(MLException.class,
                () -> new CallEndpoint("sigreg", endpoint, MLDataType.REAL1D).execute(complex, new MLOptions(""))).getMessage());
    }
}
