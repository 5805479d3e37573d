package bruker.bio.apps.ml.commands.decon;

import bruker.bio.apps.ml.api.MLPeak;
import bruker.bio.apps.ml.api.MLPeakShape;
import bruker.bio.apps.ml.api.MLSpectrum1dComplex;
import bruker.bio.apps.ml.processing.MLSpectrumOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

/**
 * 
 * Assign peak positions from peak picking to real peaks.
 *
 */
public class PPAssignment implements MLSpectrumOperator<MLSpectrum1dComplex, MLSpectrum1dComplex> {
	
	/** Maximal assignment difference in ppm. */
	private final double assignmentDiffPPM;
	
	/**
	 * Assign peak positions from peak picking to real peaks
	 * 
	 * @param assignmentDiffPPM the maximal assignment difference in ppm
	 */
	public PPAssignment(final double assignmentDiffPPM) {
		this.assignmentDiffPPM = assignmentDiffPPM;
	}

	@Override
	public MLSpectrum1dComplex apply(final MLSpectrum1dComplex mlSpectrum) {
		
		final double[] ppList = mlSpectrum.getPpPeaks();
		final List<MLPeak> peakList = mlSpectrum.getPeaks();
		final MLPeakShape peakShape;
		final double medianWidth;
		
		// With no fitted peaks, new peaks get a pseudo-Voigt shape and width 1.0.
		if (peakList.isEmpty()) {
			peakShape = MLPeakShape.PVOIGT;
			medianWidth = 1.0;
		} else {
			peakShape = peakList.get(0).getShape();
			
			// calculate median width
			final double[] sortedWidths = peakList.stream().mapToDouble(MLPeak::getWidth).sorted().toArray();
			// Upper median for even counts. Widths {1, 2, 3, 4} give 3.
			medianWidth = sortedWidths[sortedWidths.length / 2];
		}
		
		// loop through all pp peaks
		final List<MLPeak> ppPeakList = new ArrayList<>();
		// One output peak per picked position, in the same order. The result replaces the
		// spectrum's peak list.
		for (final double ppPpm : ppList) {
			
			// calculate differences ppm from all peaks
			final double[] diffPoint = peakList.stream().mapToDouble(p -> Math.abs(p.getShift() - ppPpm)).toArray();
			
			// get index of closest point
			final int indexClosest = IntStream.range(0, diffPoint.length).
					reduce((i,j) -> diffPoint[i] > diffPoint[j] ? j : i).orElse(-1);
			
			// get minimum difference
			final double diffClosest = Arrays.stream(diffPoint).min().orElse(Double.MAX_VALUE);
			
			// get real amplitude from peak maybe overlapping
			final double realAmplitude = mlSpectrum.getAmplitude((int)mlSpectrum.getIndexFromPpm(ppPpm))[0];
				
			// if no peak available
			if (indexClosest == -1) {
				// indexClosest is -1 only when the fitted list is empty. On ties, the lower index
				// wins.
				ppPeakList.add(new MLPeak(ppPpm, medianWidth, realAmplitude, 0.0, new double[]{0.0}, peakShape));
				
			// peak available with small difference
			} else if (diffClosest < assignmentDiffPPM) {
				// The fitted peak's parameters move to the picked position. One fitted peak may
				// serve several picked positions.
				final MLPeak assignedPeak = peakList.get(indexClosest);
				ppPeakList.add(
					new MLPeak(ppPpm, assignedPeak.getWidth(), assignedPeak.getAmplitude(), assignedPeak.getArea(),
						assignedPeak.getLineShapeParameter(), assignedPeak.getShape()));
			
			// peak available with large difference
			} else {
				ppPeakList.add(new MLPeak(ppPpm, medianWidth, realAmplitude, 0.0, new double[]{0.0}, peakShape));
			}
		}
		
		return new MLSpectrum1dComplex.Builder(mlSpectrum).setPeaks(ppPeakList).build();
	}
}
