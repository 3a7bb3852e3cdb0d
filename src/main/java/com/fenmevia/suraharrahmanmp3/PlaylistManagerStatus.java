/*
 * Lists the states of a playlist manager while it loads, expands and saves, each with an error or
 * cancelled outcome.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * The steps a playlist manager goes through, stored by name in its shared preferences.
 */
public enum PlaylistManagerStatus {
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
