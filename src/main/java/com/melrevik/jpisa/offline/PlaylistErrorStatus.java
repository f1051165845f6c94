/*
 * Statuses of a playlist manager: one unknown state, then each stage of loading, expanding and
 * saving, with its outcomes.
 */
package com.melrevik.jpisa.offline;

/**
 * What a playlist manager is doing or last did. It is stored by name in the manager's status file
 * and sent by name in the STATUS extra of its broadcasts.
 */
public enum PlaylistErrorStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
