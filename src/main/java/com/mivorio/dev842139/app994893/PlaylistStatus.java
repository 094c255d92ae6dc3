package com.mivorio.dev842139.app994893;

/** What a PlaylistManager is doing, or what its last job came to. */
public enum PlaylistStatus {
    /**
     * UNKNOWN comes before any job; each job then has a running state followed by its outcomes.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
