package com.mivorio.dev614087.app1001809;

/**
 * What a playlist manager is doing or last did. The managers keep the name in their preferences
 * and send it in their broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been done yet. */
    UNKNOWN,
    /** A saved playlist is being loaded. */
    LOADING,
    /** The saved playlist was loaded and is young enough. */
    FRESH,
    /** The saved playlist is older than the allowed age. */
    STALE,
    /** There is no saved playlist. */
    NOT_FOUND,
    /** The saved playlist could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being expanded from the resource arrays. */
    EXPANDING,
    /** The playlist was expanded. */
    EXPANDED,
    /** Expanding failed. */
    ERROR_EXPANDING,
    /** Expanding was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being saved. */
    SAVING,
    /** The playlist was saved. */
    SAVED,
    /** Saving failed. */
    ERROR_SAVING
}
