/*
 * Slides many kernels over one fixed signal with a stride, using a radix-2 FFT. The first convolve
 * call sizes the zero-padded buffer, builds the twiddle tables and caches the signal spectrum.
 * Every call after that transforms only the kernel, combines the two spectra, transforms back and
 * samples the result at each window position.
 */
package bruker.bio.apps.ml.ann.utils;

public class FFTConvolution {
	private final float[] signal;
	private final int kernelSize;
	private final int stride;


	/**
	 * Smallest power of two at least the signal length plus the kernel length, so the circular
	 * result never wraps one window onto another.
	 */
	private int totalPadding;

	/**
	 * Twiddle factors, the cos and sin of -2πi/totalPadding for i below totalPadding/2, shared by
	 * every transformation call.
	 */
	private float[] lookupCos;
	private float[] lookupSin;

	/**
	 * Spectrum of the centred, zero-padded signal, set on the first convolve call and reused
	 * afterwards, so later changes to signal are not seen.
	 */
	private float[] signalReal;
	private float[] signalImag;

	public FFTConvolution(final float[] signal, int kernelSize, int stride) {
		this.signal = signal;
		this.kernelSize = kernelSize;
		this.stride = stride;
	}

	private void setup() {
		Parameter.assume((totalPadding & (totalPadding - 1)) == 0, "FFT: Input array not power of 2");
		lookupCos = new float[totalPadding / 2];
		lookupSin = new float[totalPadding / 2];

		for (int i = 0; i < totalPadding / 2; i++) {
			lookupCos[i] = (float) Math.cos(-2.0d * Math.PI * i / totalPadding);
			lookupSin[i] = (float) Math.sin(-2.0d * Math.PI * i / totalPadding);
		}
	}

	/**
	 * Performs convolution with FFT, assumes that the kernel represents the left
	 * part of the filter `[^...., ....]`, the filter will be swept from left to right
	 */
	public float[] convolve(final float[] kernel) {
		Parameter.assume(kernel.length == kernelSize, "Incorrect kernel length");
		if (lookupCos == null) {
			// Rounds up to a power of two: 100 + 5 = 105 becomes 128.
			totalPadding = signal.length + kernel.length;
			if (Integer.highestOneBit(totalPadding) != totalPadding) {
				totalPadding = Integer.highestOneBit(totalPadding) << 1;
			}
			setup();

			signalReal = new float[totalPadding];
			signalImag = new float[totalPadding];

			System.arraycopy(signal, 0, signalReal, (totalPadding - signal.length) / 2, signal.length);
			transformation(signalReal, signalImag);
		}

		float[] kernelReal = new float[totalPadding];
		float[] kernelImag = new float[totalPadding];
		System.arraycopy(kernel, 0, kernelReal, (totalPadding - kernel.length) / 2, kernel.length);
		transformation(kernelReal, kernelImag);

		float[] convReal = new float[totalPadding];
		float[] convImag = new float[totalPadding];
		for (int i = 0; i < totalPadding; i++) {
			// This is the signal spectrum times the conjugate kernel spectrum, conjugated. A
			// forward transform of it divided by totalPadding acts as the inverse transform, and
			// its real part is the circular cross-correlation, so the kernel is not flipped.
			convReal[i] = signalReal[i] * kernelReal[i] + signalImag[i] * kernelImag[i];
			convImag[i] = -(signalImag[i] * kernelReal[i] - signalReal[i] * kernelImag[i]);
		}
		transformation(convReal, convImag);

		for (int i = 0; i < totalPadding; i++) {
			convReal[i] /= totalPadding;
		}

		int outputLength = (int)Math.ceil(((float) signal.length - (float) kernel.length + 1f) / stride);
		// This is the starting lag that lines kernel element 0 up with signal element 0. With
		// sizes 128, 100 and 5, the signal sits at 14 and the kernel at 61, and 128 - 50 + 3 = 81,
		// which is -47 mod 128. Adding totalPadding keeps the lag non-negative, and the loop wraps
		// it.
		int index = totalPadding - (signal.length + 1) / 2 + (kernelSize + 1) / 2;
		float[] outRaw = new float[outputLength];
		for (int i = 0; i < outputLength; i++) {
			if (index >= totalPadding) {
				index -= totalPadding;
			}
			outRaw[i] = convReal[index];
			index += stride;
		}
		return outRaw;
	}

	/*
	 * In-place iterative radix-2 FFT: bit-reversal reordering followed by butterfly passes.
	 */
	private void transformation(float[] real, float[] imag) {
		int iOriginal, jShift;
		float temp;
		// shift is 32 minus log2 of totalPadding, so reversing all 32 bits and then shifting
		// leaves the bit-reversed index of log2 bits.
		int shift = 1 + Integer.numberOfLeadingZeros(totalPadding);
		for (iOriginal = 0; iOriginal < totalPadding; iOriginal++) {
			jShift = Integer.reverse(iOriginal) >>> shift;
			if (jShift > iOriginal) {
				temp = real[jShift];
				real[jShift] = real[iOriginal];
				real[iOriginal] = temp;
				temp = imag[jShift];
				imag[jShift] = imag[iOriginal];
				imag[iOriginal] = temp;
			}
		}

		float tempReal, tempImag;
		float cosValue, sinValue;
		int halfSize = 1;
		int levels = 31 - Integer.numberOfLeadingZeros(totalPadding);
		int lookupIndex;
		for (int i = 0; i < levels; i++) {
			lookupIndex = 0;
			for (int j = 0; j < halfSize; j++) {
				cosValue = lookupCos[lookupIndex];
				sinValue = lookupSin[lookupIndex];
				lookupIndex += 1 << (levels - i - 1);
				for (int k = j; k < totalPadding; k += 2 * halfSize) {
					tempReal = cosValue * real[k + halfSize] - sinValue * imag[k + halfSize];
					tempImag = sinValue * real[k + halfSize] + cosValue * imag[k + halfSize];
					real[k + halfSize] = real[k] - tempReal;
					imag[k + halfSize] = imag[k] - tempImag;
					real[k] += tempReal;
					imag[k] += tempImag;
				}
			}
			halfSize *= 2;
		}
	}
}
