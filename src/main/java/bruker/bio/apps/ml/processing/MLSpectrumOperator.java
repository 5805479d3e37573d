package bruker.bio.apps.ml.processing;

import bruker.bio.apps.ml.api.MLSpectrumContainer;

/**
 * Spectrum Operator.
 * Return new spectrum container.
 *
 * @param <T> input spectrum type
 * @param <R> output spectrum type
 */
public interface MLSpectrumOperator<T extends MLSpectrumContainer, R extends MLSpectrumContainer> {

    /**
     * Process (clone) the spectrum and return new spectrum container.
     *
     * @param mlSpectrum spectrum to process
     * @return new spectrum container
     */
    R apply(T mlSpectrum);

}
