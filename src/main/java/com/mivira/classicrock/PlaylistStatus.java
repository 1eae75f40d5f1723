package com.mivira.classicrock;

/**
 * The state of a playlist manager's last request, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    NOT_FOUND,
    FRESH,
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
