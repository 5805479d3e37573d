package bruker.bio.apps.ml.api;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLDatasetTest {

    static MLDataset roundTrip(MLSpectrumContainer spectrum) throws IOException {
        MLDataset dataset = new MLDataset.Builder().setParameters("", new String[]{"1H", "13C"}, 2).setSpectrumData(spectrum).build();
        return MLDataset.deserialize(MLDataset.serialized(dataset));
    }

    @Test
    void twoDimensionalSpectraWithoutPeaksRoundTrip() throws IOException {
        double[][] rr = {{1, 2, 3}, {4, 5, 6}};
        double[][] ri = {{-1, -2, -3}, {-4, -5, -6}};
        MLSpectrum2dReal real = (MLSpectrum2dReal) roundTrip(new MLSpectrum2dReal.Builder()
                .setBaseParameters(10, 0, 400, 160, 0, 100).setAmplitudes(rr).build()).getSpectrumData();
        assertArrayEquals(rr, real.getAmplitudes());
        assertEquals(10, real.getF2LeftPpm());
        assertEquals(0, real.getF1RightPpm());
        assertEquals(160, real.getF1LeftPpm());
        assertTrue(real.getPpeakList().isEmpty());

        MLSpectrum2dComplex complex = (MLSpectrum2dComplex) roundTrip(new MLSpectrum2dComplex.Builder()
                .setBaseParameters(10, 0, 400, 160, 0, 100).setAmplitudes(rr, ri, ri, rr).build()).getSpectrumData();
        assertArrayEquals(rr, complex.getAmplitudesRR());
        assertArrayEquals(ri, complex.getAmplitudesRI());
        assertEquals(10, complex.getF2LeftPpm());
        assertEquals(160, complex.getF1LeftPpm());
        assertTrue(complex.getPpeakList().isEmpty());
    }
}
