package bruker.bio.apps.ml.commands.basephase;

import bruker.bio.apps.ml.api.MLRegion;
import bruker.bio.apps.ml.api.MLSpectrum1dReal;
import bruker.bio.apps.ml.processing.MLSpectrumAnalysis;
import bruker.bio.apps.ml.utils.MLLogger;

import java.util.Arrays;

/**
 * Calculates a vector identifying signal areas. The model will be fit to the signal-free regions.
 */
public class SignalRegionsIntrng implements MLSpectrumAnalysis<MLSpectrum1dReal, Integer[]> {
  private static final MLLogger LOGGER = MLLogger.getLogger();

  /**
   * Calculates signal region mask from spectrum intrng regions.
   *
   * @param mlSpectrum spectrum for analysis.
   * @return binary mask for calculating baseline: 1 for points inside the intrng regions,
   * 0 elsewhere.
   */
  @Override
  public Integer[] analyse(MLSpectrum1dReal mlSpectrum) {
    LOGGER.log("Analyse SignalRegionsIntrng");

    int n = mlSpectrum.getSize();
    int[] signalMask = new int[n];
    for (MLRegion mlRegion : mlSpectrum.getIntRng()) {
      int indexLeft = (int) Math.floor(mlSpectrum.getIndexFromPpm(mlRegion.getLeftPpm()));
      // Adding 1 makes the exclusive fill end include the point at the right boundary.
      int indexRight = (int) Math.floor(mlSpectrum.getIndexFromPpm(mlRegion.getRightPpm()) + 1);
      // Clamped to [0, n] so regions reaching outside the spectrum are cut at its edges.
      indexLeft = Math.min(Math.max(indexLeft, 0), n);
      indexRight = Math.min(Math.max(indexRight, 0), n);
      // Overlapping regions just set the same points again; with no regions the mask stays all 0.
      Arrays.fill(signalMask, indexLeft, indexRight, 1);
    }

    return Arrays.stream(signalMask).boxed().toArray(Integer[]::new);
  }
}
