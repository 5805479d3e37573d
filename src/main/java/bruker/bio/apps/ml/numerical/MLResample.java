package bruker.bio.apps.ml.numerical;

/**
 * Resample method. This methods resamples the input by applying a Fourier transform and extending
 * or trimming the high frequency components accordingly.
 *
 * WARNING: this is a quick implementation and might not be suited for all situations
 */
public class MLResample {

  private MLResample() {}

  public static double[] resample(double[] in, int n) {

    double[] fr = new double[in.length];
    double[] fi = new double[in.length];
    MLFft.fft(in, new double[in.length], fr, fi);

    double[] yr = new double[n];
    double[] yi = new double[n];

    // Bins kept up to Nyquist of the shorter length, e.g. 8 samples resampled to 6 keep bins 0..3.
    int nyq = Math.min(n, in.length) / 2 + 1;
    System.arraycopy(fr, 0, yr, 0, nyq);
    System.arraycopy(fi, 0, yi, 0, nyq);

    if (Math.min(n, in.length) % 2 == 0) {
      if (n < in.length) {
        yr[nyq - 1] *= 2;
        yi[nyq - 1] *= 2;
      }
      if (n > in.length) {
        yr[nyq - 1] *= 0.5;
        yi[nyq - 1] *= 0.5;
      }
    }

    // Mirrors the lower half as complex conjugates so the inverse transform is real.
    for (int i = n / 2 + 1; i < n; i++) {
      yr[i] = yr[n - i];
      yi[i] = -yi[n - i];
    }
    double[] rr = new double[n];
    double[] ri = new double[n];

    MLFft.ifft(yr, yi, rr, ri);
    for(int i = 0; i < n; i++) {
      rr[i] = rr[i] * n / in.length;
    }
    return rr;
  }
}
