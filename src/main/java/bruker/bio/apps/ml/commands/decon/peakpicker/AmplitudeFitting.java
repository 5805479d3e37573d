/*
 * Refines the amplitude and Gaussian fraction of every pseudo-Voigt peak with a nonnegative
 * least-squares fit against a sampled real spectrum. apply runs three stages in a fixed order, and
 * they share state through fields. buildLib turns each peak into a Lorentzian and a Gaussian basis
 * vector, each cut to a window on the sampling grid. initialize forms their Gram matrix as sparse
 * rows plus the starting gradient, and iteration runs randomized coordinate descent that clamps
 * each coefficient at zero. fitPeakList then merges each peak's two coefficients into an amplitude
 * and a mixing parameter.
 */
package bruker.bio.apps.ml.commands.decon.peakpicker;

import bruker.bio.apps.ml.api.MLException;
import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;
import bruker.bio.apps.ml.utils.MLLogger;
import bruker.bio.apps.ml.utils.MLResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

public class AmplitudeFitting implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex>
{
    private static final MLLogger LOGGER = MLLogger.getLogger();

    /**
     * Descent stops once every coefficient moves by less than this in one full sweep, or after
     * MAX_ITERATION sweeps.
     */
    private static final double CONVERGENCE_DELTA = 1E-12d;
    private static final int MAX_ITERATION = 5000;
    /**
     * Relative cut-off: a basis shape is kept where it exceeds NOISE_CUT times the noise divided
     * by the peak's sampled height.
     */
    private static final double NOISE_CUT = 1E-3d;

    private final double noiseEstimate;

    /**
     * Target samples to fit, one per grid point, with the grid spanning the spectrum's left ppm to
     * its right ppm.
     */
    private final double[] fitAmplitude;
    /**
     * For peak i, vector 2i holds the Lorentzian and 2i+1 the Gaussian; each has an inclusive grid
     * window and the shape values inside it, stored from index 0 at libPeakStart.
     */
    private int[] libPeakStart;
    private int[] libPeakEnd;
    private double[][] libPeakAmplitudes;
    private int nBase;
    /**
     * Diagonal of the Gram matrix, i.e. the squared norms of the basis vectors; a zero entry pins
     * that coefficient at zero.
     */
    private double[] matrixDiag;
    /**
     * Gram matrix rows holding only their nonzero entries, with matrixSparseIndex giving each
     * entry's column.
     */
    double[][] matrixSparseValue;
    int[][] matrixSparseIndex;
    /**
     * Gradient of half the squared residual with respect to each coefficient, kept current as
     * coefficients change.
     */
    private double[] mu;
    private final Random random = new Random();

    public AmplitudeFitting(double noiseEstimate, double[] fitAmplitude)
    {
        this.noiseEstimate = noiseEstimate;
        this.fitAmplitude = fitAmplitude;
    }

    @Override
    public MLSpectrum1dComplex apply(MLSpectrum1dComplex mlSpectrum)
    {
        LOGGER.log("Start amplitude fitting");

        // Reseeding on every call makes the sweep order, and so the result, repeat for the same
        // input.
        random.setSeed(42);

        buildLib(mlSpectrum);
        initialize();
        double[] fitAmplitudes = iteration();
        MLSpectrum1dComplex mlSpectrumOutput = fitPeakList(mlSpectrum, fitAmplitudes);

        LOGGER.log("Finish amplitude fitting");
        return mlSpectrumOutput;
    }

    private void buildLib(MLSpectrum1dComplex mlSpectrum)
    {
        List<MLPeak> mlPeakList = mlSpectrum.getPeaks();

        libPeakStart = new int[2 * mlPeakList.size()];
        libPeakEnd = new int[2 * mlPeakList.size()];
        libPeakAmplitudes = new double[2 * mlPeakList.size()][];

        double leftPPM = mlSpectrum.getLeftPpm();
        double rightPPM = mlSpectrum.getRightPpm();
        int inferencePts = fitAmplitude.length;

        //create ppm axes for model inference
        double[] ppmGrid = IntStream.range(0, inferencePts).mapToDouble(index -> leftPPM
                - (leftPPM - rightPPM) * index / (inferencePts - 1)).toArray();

        for (int i = 0; i < mlPeakList.size(); i++)
        {
            MLPeak mlPeak = mlPeakList.get(i);
            double widthPpm = mlPeak.getWidth() / mlSpectrum.getBaseFrequencyMHz();
            double shiftPpm = mlPeak.getShift();

            //Error if line shape is not pseudo-Voigt
            if (!mlPeak.getShape().equals(MLPeakShape.PVOIGT))
                throw new MLException(MLResources.msg("msg.deconWrongLineShapeAmpFit"));

            // Maps the shift linearly to a grid index, with left ppm at 0 and right ppm at the
            // last point, truncating toward zero and clamping, so a shift outside the spectrum
            // uses the nearest edge sample.
            int peakIndex = (int) ((leftPPM - shiftPpm) / (leftPPM - rightPPM) * (inferencePts - 1));
            peakIndex = Math.max(Math.min(peakIndex, inferencePts - 1), 0);
            double amplitudePeak = fitAmplitude[peakIndex];

            // Offset from the shift in units of width: both shapes are 1 at the shift and 0.5 at x
            // = ±1.
            double[] xPeak = Arrays.stream(ppmGrid).map(nu -> (nu - shiftPpm) / widthPpm).toArray();

            double[] realLorentz = Arrays.stream(xPeak).map(x -> 1 / (1 + Math.pow(x, 2))).toArray();
            double[] realGaussian = Arrays.stream(xPeak).map(x -> Math.pow(0.5, x * x)).toArray();

            // Example: noise 0.02 and peak height 2 give 1E-5, which keeps the Lorentzian where
            // |x| < about 316 and the Gaussian where |x| < about 4.1.
            double threshold = NOISE_CUT * noiseEstimate / amplitudePeak;

            int[] peakRegionLorentz = IntStream.range(0, realLorentz.length - 1).filter(j -> realLorentz[j] > threshold)
                    .toArray();

            // With fewer than two points above the threshold, the window falls back to five points
            // either side of the peak index and is then clamped to the grid below.
            if (peakRegionLorentz.length < 2)
                peakRegionLorentz = new int[] { peakIndex - 5, peakIndex + 5 };

            int[] peakRegionGaussian = IntStream.range(0, realGaussian.length - 1)
                    .filter(j -> realGaussian[j] > threshold).toArray();
            if (peakRegionGaussian.length < 2)
                peakRegionGaussian = new int[] { peakIndex - 5, peakIndex + 5 };

            //set library peak boundaries for lorentz and gaussian
            libPeakStart[2 * i] = Math.max(peakRegionLorentz[0], 0);
            // The window runs from the first to the last passing point, clamped to the grid, and
            // the copy keeps both ends inclusive.
            libPeakEnd[2 * i] = Math.min(peakRegionLorentz[peakRegionLorentz.length - 1], realLorentz.length - 1);
            libPeakAmplitudes[2 * i] = Arrays.copyOfRange(realLorentz, libPeakStart[2 * i], libPeakEnd[2 * i] + 1);

            libPeakStart[2 * i + 1] = Math.max(peakRegionGaussian[0], 0);
            libPeakEnd[2 * i + 1] = Math.min(peakRegionGaussian[peakRegionGaussian.length - 1],
                    realGaussian.length - 1);
            libPeakAmplitudes[2 * i + 1] = Arrays.copyOfRange(realGaussian, libPeakStart[2 * i + 1],
                    libPeakEnd[2 * i + 1] + 1);
        }
    }

    /**
     * Needs buildLib first. Builds the dense Gram matrix once, then packs each row's nonzeros, so
     * vectors whose windows do not overlap give exact zeros and are skipped during updates.
     */
    private void initialize()
    {
        nBase = libPeakStart.length;

        matrixDiag = new double[nBase];
        for (int i = 0; i < nBase; i++)
        {
            matrixDiag[i] = sparseVectorDotProduct(i, i);
        }

        double[][] matrixH = new double[nBase][nBase];
        int[] nEntries = new int[nBase];
        for (int i = 0; i < nBase; i++)
        {
            for (int j = 0; j < nBase; j++)
            {
                // Only the upper triangle is computed; the lower half mirrors it because the dot
                // product is symmetric.
                if (i <= j)
                {
                    matrixH[i][j] = sparseVectorDotProduct(i, j);
                }
                else
                {
                    matrixH[i][j] = matrixH[j][i];
                }
                if (matrixH[i][j] != 0)
                    nEntries[i]++;
            }
        }

        matrixSparseValue = new double[nBase][];
        matrixSparseIndex = new int[nBase][];
        for (int i = 0; i < nBase; i++)
        {
            matrixSparseValue[i] = new double[nEntries[i]];
            matrixSparseIndex[i] = new int[nEntries[i]];
            int index = 0;
            for (int j = 0; j < nBase; j++)
            {
                if (matrixH[i][j] != 0)
                {
                    matrixSparseValue[i][index] = matrixH[i][j];
                    matrixSparseIndex[i][index] = j;
                    index++;
                }
            }
        }

        // At x = 0 the gradient is minus the correlation of each basis vector with the target,
        // summed over its window.
        mu = new double[nBase];
        for (int i = 0; i < nBase; i++)
        {
            for (int j = libPeakStart[i]; j <= libPeakEnd[i]; j++)
            {
                mu[i] -= fitAmplitude[j] * libPeakAmplitudes[i][j - libPeakStart[i]];
            }
        }

    }

    /**
     * Needs initialize first and consumes mu, so it runs once per build. Each sweep visits the
     * coefficients in a fresh random order, and the method returns the nonnegative coefficients
     * indexed like the library.
     */
    public double[] iteration()
    {
        int[] axisOrder = IntStream.range(0, nBase).toArray();
        double[] x = new double[nBase];

        for (int i = 0; i < MAX_ITERATION; i++)
        {
            axisOrder = shuffle(axisOrder);

            double maxDiff = 0;
            for (int k : axisOrder)
            {
                double xNew = 0;
                // The exact minimum along coordinate k is x[k] - mu[k]/H[k][k]; clamping at 0
                // enforces nonnegativity.
                if (matrixDiag[k] != 0)
                    xNew = Math.max(0, x[k] - mu[k] / matrixDiag[k]);

                double scale = xNew - x[k];
                // Row k equals column k, so this shifts each affected gradient entry by the change
                // times H[j][k] without recomputing residuals.
                for (int j = 0; j < matrixSparseValue[k].length; j++)
                {
                    mu[matrixSparseIndex[k][j]] += scale * matrixSparseValue[k][j];
                }

                maxDiff = Math.max(maxDiff, Math.abs(x[k] - xNew));
                x[k] = xNew;
            }
            if (maxDiff < CONVERGENCE_DELTA)
            {
                // The logged count is the zero-based sweep index.
                LOGGER.log("    Converged after: %d iterations", i);
                break;
            }

        }
        return x;
    }

    /**
     * Copies each input peak with its new amplitude and line-shape parameter, keeping the peaks in
     * input order.
     */
    private MLSpectrum1dComplex fitPeakList(MLSpectrum1dComplex mlSpectrum, double[] fitAmplitudes)
    {
        List<MLPeak> peakListFit = new ArrayList<>();
        for (int i = 0; i < mlSpectrum.getPeaks().size(); i++)
        {
            double amplitude = fitAmplitudes[2 * i] + fitAmplitudes[2 * i + 1];
            // Gaussian share of the total, clamped to [0, 1]; for example, Lorentzian 3 and
            // Gaussian 1 give amplitude 4 and 0.25. The tiny addend makes two zero coefficients
            // yield 0 instead of NaN.
            double ls = Math.max(Math.min(fitAmplitudes[2 * i + 1] / (amplitude + 1E-30), 1), 0);
            peakListFit.add(new MLPeak.Builder(mlSpectrum.getPeaks().get(i)).setAmplitude(amplitude)
                    .setLineShapeParameter(new double[] { ls }).build());
        }

        return new MLSpectrum1dComplex.Builder(mlSpectrum).setPeaks(peakListFit)
                .build();
    }

    /**
     * Dot product of two basis vectors over the overlap of their windows, or zero if they do not
     * overlap; values are read at offsets from each vector's own start.
     */
    private double sparseVectorDotProduct(int peakA, int peakB)
    {
        int startA = libPeakStart[peakA];
        int endA = libPeakEnd[peakA];
        int startB = libPeakStart[peakB];
        int endB = libPeakEnd[peakB];

        int startOverlap = Math.max(startA, startB);
        int endOverlap = Math.min(endA, endB);
        double vecProd = 0;

        if (startOverlap <= endOverlap)
        {
            for (int i = startOverlap; i <= endOverlap; i++)
            {
                vecProd += libPeakAmplitudes[peakA][i - startA] * libPeakAmplitudes[peakB][i - startB];
            }
        }
        return vecProd;
    }

    /**
     * Fisher-Yates shuffle of a copy, drawing from the shared seeded generator so the sequence of
     * orders repeats on each apply call.
     */
    private int[] shuffle(int[] axis)
    {
        int[] newAxis = Arrays.copyOf(axis, axis.length);
        for (int i = 0; i <= axis.length - 2; i++)
        {
            // j is drawn uniformly from i to the last index, inclusive.
            int j = i + random.nextInt(axis.length - i);
            int temp = newAxis[i];
            newAxis[i] = newAxis[j];
            newAxis[j] = temp;
        }

        return newAxis;
    }

}
