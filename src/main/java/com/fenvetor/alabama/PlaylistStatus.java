/*
 * Each of the load, expand and save stages has a running value, a finished value, and outcomes
 * such as failure, absence or cancellation.
 */
package com.fenvetor.alabama;

/**
 * The status of a playlist manager's current task, stored by name in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
