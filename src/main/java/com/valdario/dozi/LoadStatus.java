package com.valdario.dozi;

/**
 * The status a playlist manager keeps of its last request: loading, expanding or saving a playlist.
 */
public enum LoadStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
