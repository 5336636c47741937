/*
 * Groups the manager's states by phase: loading, expanding and saving, each with progress, result,
 * cancel and error values.
 */
package com.daldavik.KORsing;

/**
 * The playlist manager's status, persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
