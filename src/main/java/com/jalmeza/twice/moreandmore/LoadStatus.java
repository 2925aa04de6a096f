package com.jalmeza.twice.moreandmore;

// What the playlist manager is doing or last did; stored by name in shared preferences.
public enum LoadStatus {
    /**
     * Stored by name, so a renamed constant no longer matches values stored before.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
