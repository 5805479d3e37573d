package bruker.bio.apps.ml.api;

/**
 * Kinds of actions that a returned result can request.
 */
public enum MLReturnType {
    CHANGE_INTRNG,
    CHANGE_INTSCAL,
    CHANGE_PHASE,
    CHANGE_AMPLITUDE_REAL,
    CHANGE_PARAMETERS,
    CHANGE_PEAKLIST,
    CHANGE_PPLIST,
    STORE_RECONSTRUCTION,
    SHOW_VISUALIZATION,
    CHANGE_AMPLITUDEPHASE2D,
    CHANGE_PEAKLIST2D
}
