package bruker.bio.apps.ml.processing;

import bruker.bio.apps.ml.api.MLSpectrumContainer;

/**
 * Spectrum Analysis.
 * Return properties of passed spectrum.
 *
 * @param <T> spectrum type
 * @param <R> value type
 */
public interface MLSpectrumAnalysis<T extends MLSpectrumContainer, R> {

    /**
     * Process the spectrum, return the information
     *
     * @param mlSpectrum spectrum to process
     * @return value
     */
    R analyse(T mlSpectrum);

}
