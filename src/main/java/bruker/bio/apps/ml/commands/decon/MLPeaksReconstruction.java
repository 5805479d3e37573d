package bruker.bio.apps.ml.commands.decon;

import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.DoubleFunction;
import java.util.stream.IntStream;

/**
 * 
 * Reconstruct the spectrum, all peaks and the residuals.
 *
 */
public class MLPeaksReconstruction {
	
	/** The lowest noise level to be included in sparse optimization. */
	private static final double MIN_PEAK_SCALING_SPARSE = 100.0;
	
	/** PPM of spectrum start. */
	private final double leftPPM;
	
	/** PPM of spectrum end */
	private final double rightPPM;
	
	/** Number of frequency points. */
	private final int frequencyPointsPPM;
	
	/** Basic frequency. */
	private final double baseFrequency;
	
	/** Peak list. */
	private final List<MLPeak> mlPeakList;
	
	/** Original spectrum. */
	private final double[] originalSpectrum;
	
	/** Reconstructed peaks. */
	private double [][] reconstructedPeaks;
	
	/** Reconstructed spectrum. */
	private double [] reconstructedSpectrum;

	/** Map converting peak shapes into functions. */
	private static final Map<MLPeakShape, BiFunction<Double[], Double, Double[]>> PEAKSHAPEFUNCTIONMAP =
			new EnumMap<>(MLPeakShape.class);
	
	static {

		// define lorentzian shape function
		final DoubleFunction<Double> lorentzianFunction = x -> 1.0 / (1.0 + Math.pow(x, 2.0));
		
		// define gaussian shape function
		final DoubleFunction<Double> gaussianFunction = x ->  Math.exp(-Math.log(2.0) * Math.pow(x, 2.0));
		
		// define general lorentzian shape function
		final DoubleFunction<Double> genLorentzianFunction = x ->
				(1.0 + Math.pow(x, 2.0) / 2.0) / (1.0 + Math.pow(x, 2.0) + Math.pow(x, 4.0));
	
		// define pseudo voigt double array function
		final BiFunction<Double[], Double, Double[]> pseudoVoigtArrayFunction = (arg, param) -> 
		Arrays.stream(arg).map(x -> (1.0 - param) * lorentzianFunction.apply(x) + param * gaussianFunction.apply(x)).
				toArray(Double[]::new);
		
		// define general lorentzian double array function
		final BiFunction<Double[], Double, Double[]> genLorentzianArrayFunction = (arg, param) -> 
		Arrays.stream(arg).map(x -> (1.0 - param) * lorentzianFunction.apply(x) +
				param * genLorentzianFunction.apply(x)).toArray(Double[]::new);
		
		// put functions in map
		PEAKSHAPEFUNCTIONMAP.put(MLPeakShape.PVOIGT, pseudoVoigtArrayFunction);
		// Only these two shapes have a function here. reconstructSinglePeak looks up every peak's
		// shape in this map.
		PEAKSHAPEFUNCTIONMAP.put(MLPeakShape.GLORENTZ, genLorentzianArrayFunction);
	}
	
	/**
	 * Complete constructor of {@link MLPeaksReconstruction}.
	 * 
	 * @param leftPPM ppm where spectrum starts.
	 * @param rightPPM ppm where spectrum ends.
	 * @param baseFrequency the base frequency of the spectrum.
	 * @param originalSpectrum the original spectrum.
	 * @param mlPeakList the list with peaks.
	 */
	public MLPeaksReconstruction(final double leftPPM, final double rightPPM, final double baseFrequency,
			final double[] originalSpectrum, final List<MLPeak> mlPeakList) {
		
		this.leftPPM = leftPPM;
		this.rightPPM = rightPPM;
		this.baseFrequency = baseFrequency;
		this.mlPeakList = mlPeakList;
		this.originalSpectrum = originalSpectrum;
		// The grid size comes from the original spectrum, so reconstructed rows and residuals
		// always match its length.
		this.frequencyPointsPPM = originalSpectrum.length;
		// Empty arrays, not null, so the getters and calculateResiduals are usable before
		// reconstruction and when there is nothing to reconstruct.
		this.reconstructedPeaks = new double[0][];
		this.reconstructedSpectrum = new double[0];
	}
	
	/**
	 * Reconstruct all peaks from the given peak list.
	 * 
	 * @return itself
	 */
	public MLPeaksReconstruction reconstructAllPeaksAndSpectrum() {
		
		// reconstruct peaks
		if (!mlPeakList.isEmpty() && frequencyPointsPPM != 0) {
			
			// One row per peak, in peak list order.
			this.reconstructedPeaks = new double[mlPeakList.size()][frequencyPointsPPM];
			
			// reconstruct single peak and put into array
			IntStream.range(0, mlPeakList.size()).
			forEach(i -> reconstructedPeaks[i] = reconstructSinglePeak(mlPeakList.get(i)));
		}
		
		// reconstruct spectrum
		if (reconstructedPeaks.length != 0) {
			// The spectrum is the point-by-point sum over all peak rows.
			reconstructedSpectrum = new double[frequencyPointsPPM];
			IntStream.range(0, frequencyPointsPPM).
			forEach(j -> reconstructedSpectrum[j] = Arrays.stream(reconstructedPeaks).mapToDouble(row -> row[j]).sum());
		}
		
		return this;
	}
	
	/**
	 * Get the reconstructed peaks.
	 * 
	 * @return the reconstructed peaks.
	 */
	public double[][] getReconstructedPeaks() { return reconstructedPeaks; }
	
	/**
	 * Get the reconstructed spectrum.
	 * 
	 * @return the reconstructed spectrum.
	 */
	public double[] getReconstructedSpectrum() { return reconstructedSpectrum; }
	
	/**
	 * Calculate the residuals, i.e. the difference between reconstructed and original spectrum.
	 * 
	 * @return the residuals.
	 */
	public double[] calculateResiduals() {
		
		// Returns an empty result while no peaks are reconstructed. The sign is reconstructed
		// minus original.
		if (reconstructedPeaks.length == 0) return new double[0];
		
		final double[] residuals = new double[frequencyPointsPPM];
		
		// calc array with residuals
		IntStream.range(0, frequencyPointsPPM).
		forEach(i -> residuals[i] = reconstructedSpectrum[i] - originalSpectrum[i]);
		
		return residuals;
	}

	/**
	 * Reconstructing a single given peak.
	 *
	 * @param mlPeak peak to be reconstructed.
	 */
	private double[] reconstructSinglePeak(final MLPeak mlPeak) {
		
		// calculate line shape parameter, linewidth in ppm, amplitude and shift
		final double lineShapeParameter = mlPeak.getLineShapeParameter()[0];
		// Dividing the width by the base frequency gives it in ppm, the same unit as the grid and
		// the shift.
		final double lineWidthPPM = mlPeak.getWidth() / baseFrequency;
		final double peakAmplitude = mlPeak.getAmplitude();
		final double shift = mlPeak.getShift();
		
		// calc sampling step in ppm
		final double frequencyStepPPM = (leftPPM - rightPPM) / (frequencyPointsPPM - 1);
		
		// get shape function from map
		final BiFunction<Double[], Double, Double[]> peakShapeFunction =
				PEAKSHAPEFUNCTIONMAP.get(mlPeak.getShape());
		
		// calc all ppm points
		final Double[] frequenciesPPM = new Double[frequencyPointsPPM];
		// Point p lies at leftPPM - p * step, so p = 0 is leftPPM and the last point is rightPPM.
		// The value is the distance from the shift in units of the linewidth. At x = 1 both the
		// Lorentzian and the Gaussian equal 0.5, so the width acts as a half-width at half height.
		// Example: left 10, right 0, 11 points, shift 4, width 0.5 gives step 1.0, and point 3
		// maps to (7 - 4) / 0.5 = 6.
		IntStream.range(0, frequencyPointsPPM).
		forEach(p -> frequenciesPPM[p] = (leftPPM - p * frequencyStepPPM - shift) / lineWidthPPM);
		
		// calc single peak by array function
		final Double[] peakAmplitudes = peakShapeFunction.apply(frequenciesPPM, lineShapeParameter);
		
		// Every shape equals 1 at x = 0, so the amplitude is the peak height at its shift.
		return Arrays.stream(peakAmplitudes).mapToDouble(Double::doubleValue).map(p -> peakAmplitude * p).toArray();
	}
	
	/**
	 * Reconstruct all peaks from the given peak list using a sparse algorithm (peak regions do not overlap).
	 * 
	 * @return the individual peaks and the spectrum itself
	 */
	public MLPeaksReconstruction reconstructAllPeaksAndSpectrumSparse() {
		
		// reconstruct individual peaks and spectrum
		if (!mlPeakList.isEmpty() && frequencyPointsPPM != 0) {
			
			// Calculating lower noise level
			final double threshold = mlPeakList.stream().mapToDouble(MLPeak::getAmplitude).min().orElse(0.0) /
					MIN_PEAK_SCALING_SPARSE;
			
			// calculate peak regions in ppm
			final double[] peakCenter = mlPeakList.stream().mapToDouble(MLPeak::getShift).toArray();
			// Solving A / (1 + x^2) = threshold gives x = sqrt((A - t) / t). This is the distance
			// where a Lorentzian tail drops to the threshold, scaled to ppm. For the smallest peak
			// t = A / 100, so the region spans sqrt(99) ≈ 9.95 widths on each side.
			final double[] peakScaledHalfWidth = mlPeakList.stream().
					mapToDouble(p -> p.getWidth() / baseFrequency *
							Math.sqrt((p.getAmplitude() - threshold) /threshold)).toArray();
			final double[] peakFrom = IntStream.range(0, mlPeakList.size()).
					mapToDouble(a -> peakCenter[a] - peakScaledHalfWidth[a]).toArray();
			final double[] peakTo = IntStream.range(0, mlPeakList.size()).
					mapToDouble(a -> peakCenter[a] + peakScaledHalfWidth[a]).toArray();
			
			// assign peaks
			final int[] peakAssignment = sparsePeakAssignment(peakFrom, peakTo);
			// Groups are numbered from 0, so the count is the largest index plus one.
			final int numberSpectra = Arrays.stream(peakAssignment).max().orElse(0) + 1;
			
			// add peaks of same region to reconstructed peaks
			reconstructedPeaks = new double[numberSpectra][frequencyPointsPPM];
			// Peaks of the same group are summed into one row. Rows here are groups, not single
			// peaks.
			for (int i = 0; i < mlPeakList.size(); i++) {
				
				final double[] amplitudePeak = reconstructSinglePeak(mlPeakList.get(i));
				
				for (int j = 0; j < frequencyPointsPPM; j++) {
					reconstructedPeaks[peakAssignment[i]][j] += amplitudePeak[j];
				}
			}
		}
		
		// calc spectrum out of single peaks
		if (reconstructedPeaks.length != 0) {
			reconstructedSpectrum = new double[frequencyPointsPPM];
			IntStream.range(0, frequencyPointsPPM).
			forEach(col -> reconstructedSpectrum[col] = 
					Arrays.stream(reconstructedPeaks).mapToDouble(row -> row[col]).sum());
		}

		return this;
	}
	
	/**
	 * Assigns every peak to a group for which the peak regions do not overlap.
	 *
	 * @param peakFrom lower limit of the peak region
	 * @param peakTo upper limit of the peak region
	 * @return the assigned peak groups for each peak
	 */
	private int[] sparsePeakAssignment(final double[] peakFrom, final double[] peakTo) {
		
		final int n = peakFrom.length; // number of peaks to be assigned
		
		// Initialize assignment
		int[] assignment = IntStream.range(0, n).map(i -> -1).toArray();
		
		// Greedy colouring in list order. Each peak takes the lowest group not used by an earlier
		// peak whose region overlaps it. Example: regions [0,2], [1,3] and [4,5] get groups 0, 1
		// and 0.
		for (int i = 0; i < n; i++) {
			
			// Initialize potential group collision array
			int[] collision = new int[n];
			
			for (int j = 0; j < n; j++) {
				// Closed intervals, so regions that only touch still collide. The peak itself is
				// still -1 here and is skipped.
				if (assignment[j] != -1 && (peakFrom[j] <= peakTo[i]) && (peakTo[j] >= peakFrom[i])) {
					collision[assignment[j]] = 1;
				}
			}
			
			// At most i earlier peaks collide, so a free index below n always exists.
			assignment[i] = IntStream.range(0, n).filter(j -> collision[j] == 0).min().orElse(0);
		}
		
		return assignment;
	}
}
