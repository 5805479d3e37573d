/*
 * Computes a strided, multi-channel, multi-filter 1D convolution by splitting the output positions
 * into contiguous ranges, one per available processor. Each range runs on a thread pool, and the
 * partial results are copied into one array. data is read as [position][channel], kernel as
 * [step][channel][filter] and the result as [output][filter], all flattened row-major.
 */
package bruker.bio.apps.ml.ann.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ParallelConvolution {
	private final float[] data;
	private final float[] kernel;
	private final int outputStep;
	private final int stride;
	private final int channel;
	private final int filters;
	private final int kernelSize;

	public ParallelConvolution(final float[] data, final float[] kernel, int outputStep, int stride, int channel, int filters, int kernelSize) {
		this.data = data;
		this.kernel = kernel;
		this.outputStep = outputStep;
		this.stride = stride;
		this.channel = channel;
		this.filters = filters;
		this.kernelSize = kernelSize;
	}

	public float[] execute() {
		int cpus = Runtime.getRuntime().availableProcessors();
		ExecutorService executor = Executors.newFixedThreadPool(cpus);

		Worker[] workers = new Worker[cpus];
		// Each worker covers step + 1 outputs, so together the ranges cover all of them: 10
		// outputs on 4 CPUs give step 2 and the ranges 0-2, 3-5, 6-8 and 9-9.
		int step = outputStep/cpus;
		int from = 0;
		int to = Math.min(step, outputStep - 1);
		for (int i = 0; i < cpus; i++) {
			workers[i] = new Worker(from, to);
			// surplus workers get an empty range at the end
			from = Math.min(to + 1, outputStep);
			to = Math.min(from + step, outputStep - 1);
		}

		Future<?>[] futures = new Future<?>[cpus];
		for (int i = 0; i < cpus; i++) {
			futures[i] = executor.submit(workers[i]);
		}

		executor.shutdown();
		try {
			// All workers must finish within 10 seconds; otherwise running tasks are interrupted
			// and the call fails.
			if (!executor.awaitTermination(10000, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
				throw new ANNException("Time out reached in parallel convolution");
			}
			// get() rethrows what a worker threw.
			for (Future<?> future : futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
			throw new ANNException("Could not run parallel convolution");
		} catch (ExecutionException e) {
			throw new ANNException("Could not run parallel convolution");
		}

		float[] result = new float[outputStep * filters];
		for (int i = 0; i < cpus; i++) {
			// The ranges are contiguous and in order, so each partial block lands at from *
			// filters, and an empty range copies zero elements.
			System.arraycopy(workers[i].result, 0, result, workers[i].from * filters, (workers[i].to - workers[i].from + 1) * filters);
		}

		return result;
	}

	private class Worker implements Callable<Void> {
		private final int from;
		private final int to;
		/**
		 * Written on the worker thread and read in execute only after every future's get has
		 * returned, which makes the write visible.
		 */
		private float[] result;
		public Worker(int from, int to) {
			this.from = from;
			this.to = to;
		}
		@Override
		public Void call() {
			result = new float[(to - from + 1) * filters];
			for (int iOutput = 0; iOutput < to - from + 1; iOutput++) {
				// For output o the window starts stride * o positions into data, and each position
				// holds channel values.
				int iData = (iOutput + from) * stride * channel;
				int iKernel = 0;
				for (int iStep = 0; iStep < kernelSize; iStep++) {
					for (int iChannel = 0; iChannel < channel; iChannel++) {
						float dataValue = data[iData++];
						for (int iFilter = 0; iFilter < filters; iFilter++) {
							result[iOutput*filters + iFilter] += dataValue * kernel[iKernel++];
						}
					}
				}
			}
			return null;
		}
	}
}
