/*
 * Round-trips 2D real and complex spectra through MLDataset serialization and checks that
 * amplitudes, axis limits and an empty peak list survive. It also checks how the 2D spectra map
 * between point indexes and ppm on both axes.
 */
package bruker.bio.apps.ml.api;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MLDatasetTest {

    /**
     * Both spectra are wrapped in a two-nucleus, two-dimensional dataset; the getters then read
     * the deserialized copy, not the original.
     */
    static MLDataset roundTrip(MLSpectrumContainer spectrum) throws IOException {
        MLDataset dataset = new MLDataset.Builder().setParameters("", new String[]{"1H", "13C"}, 2).setSpectrumData(spectrum).build();
        return MLDataset.deserialize(MLDataset.serialized(dataset));
    }

    @Test
    void twoDimensionalSpectraWithoutPeaksRoundTrip() throws IOException {
        double[][] rr = {{1, 2, 3}, {4, 5, 6}};
        double[][] ri = {{-1, -2, -3}, {-4, -5, -6}};
        // The base parameters put f2 at 10 to 0 ppm and f1 at 160 to 0 ppm, which the asserts
        // below read back.
        MLSpectrum2dReal real = (MLSpectrum2dReal) roundTrip(new MLSpectrum2dReal.Builder()
                .setBaseParameters(10, 0, 400, 160, 0, 100).setAmplitudes(rr).build()).getSpectrumData();
        assertArrayEquals(rr, real.getAmplitudes());
        assertEquals(10, real.getF2LeftPpm());
        assertEquals(0, real.getF1RightPpm());
        assertEquals(160, real.getF1LeftPpm());
        // No peaks are set, and an empty list comes back, not null.
        assertTrue(real.getPpeakList().isEmpty());

        // Four quadrant arrays are given as rr, ri, ri, rr; the test reads back RR and RI.
        MLSpectrum2dComplex complex = (MLSpectrum2dComplex) roundTrip(new MLSpectrum2dComplex.Builder()
                .setBaseParameters(10, 0, 400, 160, 0, 100).setAmplitudes(rr, ri, ri, rr).build()).getSpectrumData();
        assertArrayEquals(rr, complex.getAmplitudesRR());
        assertArrayEquals(ri, complex.getAmplitudesRI());
        assertEquals(10, complex.getF2LeftPpm());
        assertEquals(160, complex.getF1LeftPpm());
        assertTrue(complex.getPpeakList().isEmpty());
    }

    @Test
    void twoDimensionalIndexesAndPpmFollowTheStoredAxes() {
        // f2 has 3 points from 10 to 0 ppm and f1 2 points from 160 to 0 ppm; the input is f2-fastest.
        double[] unrolled = {0, 1, 2, 3, 4, 5};
        MLSpectrum2dReal real = new MLSpectrum2dReal.Builder().setBaseParameters(10, 0, 400, 160, 0, 100)
                .setUnrolledAmplitudes(unrolled, 3, 2).build();
        // f2 steps (10 - 0)/2 = 5 ppm per point, so f2 index 1 is 5 ppm. f1 steps 160 ppm per
        // point, so f1 index 1 is 0 ppm.
        assertArrayEquals(new double[]{5, 0}, real.getPpmFromIndex(1, 1));
        double[] index = real.getIndexFromPpm(0, 0);
        // 0 ppm is the last point on both axes: index 2 on f2 and index 1 on f1.
        assertArrayEquals(new double[]{2, 1}, index);
        // With f2 fastest, point (2, 1) is unrolled[1·3 + 2] = 5.
        assertEquals(5, real.getAmplitude((int) index[0], (int) index[1]));

        MLSpectrum2dComplex complex = new MLSpectrum2dComplex.Builder().setBaseParameters(10, 0, 400, 160, 0, 100)
                .setUnrolledAmplitudes(unrolled, unrolled, unrolled, unrolled, 3, 2).build();
        assertArrayEquals(new double[]{2, 1}, complex.getIndexFromPpm(0, 0));
        assertArrayEquals(new double[]{5, 5, 5, 5}, complex.getAmplitudes(2, 1));
        // f2 index 3 lies past the three points and gives zeros, not an exception.
        assertArrayEquals(new double[]{0, 0, 0, 0}, complex.getAmplitudes(3, 1));
    }
}
