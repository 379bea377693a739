/*
 * Names the stages a playlist manager goes through with its list: loading, expanding and saving.
 * Each stage has a running state and its outcome states, and FRESH, STALE and NOT_FOUND describe a
 * loaded list.
 */
package com.ixlerel.dev5820.app747038;

/**
 * What a PlaylistManager last did with its list. The managers keep it in their preferences and
 * send its name with their broadcasts.
 */
public enum PlaylistStatus {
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
