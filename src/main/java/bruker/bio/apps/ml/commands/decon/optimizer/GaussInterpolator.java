package bruker.bio.apps.ml.commands.decon.optimizer;

/**
 * Internal class computing Gaussian function values from precomputed interpolated tables.
 *
 */
public class GaussInterpolator {
	
	/** Length of locGauss. */
	private static final int LOC_GAUSS_LENGTH = 32000;
	
	/** Number of table samples per unit x. */
	private static final double LOC_GAUSS_SAMPLES_PER_UNIT = 4000.0;
	
	/** Coefficients for interpolation. */
	private final double[][] locCoefficient;
	
	/** Generate interpolation for gauss function. */
	public GaussInterpolator() {
		
		// Generate Gauss values for x between 0 and 8
		final double[] locGauss = new double[LOC_GAUSS_LENGTH];
		
		// calc gauss value for any x
		final double exponentScale = LOC_GAUSS_SAMPLES_PER_UNIT * LOC_GAUSS_SAMPLES_PER_UNIT;
		// The value is 0.5^((i/4000)^2), the Gaussian with half height at x = 1, sampled on [0,
		// 8). i * i stays within int only while the length is at most 46340.
		for (int i = 0; i < LOC_GAUSS_LENGTH; i++) { locGauss[i] = Math.pow(0.5, i * i / exponentScale); }
		
		// Calculate coefficients
		final int locGaussOrder = 2;
		locCoefficient = new double[LOC_GAUSS_LENGTH - 1][locGaussOrder + 1];
		// The slope at 0 is zero because the Gaussian is symmetric there. The quadratic term makes
		// the curve hit the next sample.
		locCoefficient[0][0] = locGauss[0];
		locCoefficient[0][1] = 0.0;
		locCoefficient[0][2] = locGauss[1] - locGauss[0];
		
		for (int i = 1; i < LOC_GAUSS_LENGTH - 1; i++) {
			locCoefficient[i][0] = locGauss[i];
			// Central differences give the slope and half the curvature, per table step, so the
			// quadratic passes through samples i-1, i and i+1.
			locCoefficient[i][1] = 0.5 * (locGauss[i + 1] - locGauss[i - 1]);
			locCoefficient[i][2] = 0.5 * (locGauss[i + 1] - 2.0 * locGauss[i] + locGauss[i - 1]);
		}
	} 
	
	/**
	 * Interpolation for gauss function.
	 * 
	 * @param x point for interpolation.
	 */
	public double interpolate(final double x) {
				
		// Example: x = 0.00125 gives ind 5 and res 0.
		final int ind = (int) Math.floor(x * LOC_GAUSS_SAMPLES_PER_UNIT);
		
		// beyond the table range the function is treated as zero
		if (ind >= LOC_GAUSS_LENGTH - 1) {
			return 0.0;
			
		// otherwise interpolate from the table
		} else {
			final double res = x * LOC_GAUSS_SAMPLES_PER_UNIT - ind;
			return locCoefficient[ind][0] + res * (locCoefficient[ind][1] + res * locCoefficient[ind][2]);
		}
	}
}
