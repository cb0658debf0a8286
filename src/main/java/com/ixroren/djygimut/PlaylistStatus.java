/*
 * Names each state the playlist service can report, in loading, expanding and saving groups, with
 * UNKNOWN standing apart.
 */
package com.ixroren.djygimut;

/**
 * Where the playlist service stands, as it stores it for readStatus and sends it in its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
