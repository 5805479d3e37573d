/*
 * Computes the output length and the left and right padding of a 1D sliding window for "valid" or
 * "same" padding, and throws ANNException for any other mode.
 */
package bruker.bio.apps.ml.ann.utils;

public class ConvolPoolSize {
	private final int stepsOutput;
	private final int paddingLeft;
	private final int paddingRight;

	public ConvolPoolSize(String padding, int steps, int kernelSize, int stride) {
		switch (padding) {
			case "valid" :
				stepsOutput = (int) Math.ceil(((float) steps - (float) kernelSize + 1f) / stride);
				paddingLeft = 0;
				paddingRight = 0;
				break;
			case "same" :
				stepsOutput = (int) Math.ceil((float) steps / (float) stride);
				// This is the padding that lets the last window fit, and an odd total puts the
				// extra element on the right: steps 10, kernel 3 and stride 2 give 5 outputs, a
				// total of 1, left 0 and right 1.
				int totPadding = Math.max((stepsOutput - 1) * stride + kernelSize - steps, 0);
				paddingLeft = totPadding / 2;
				paddingRight = totPadding - paddingLeft;
				break;
			default:
				throw new ANNException("Padding type not known");
		}
	}

	public int getStepsOutput() {
		return stepsOutput;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public int getPaddingRight() {
		return paddingRight;
	}
}
