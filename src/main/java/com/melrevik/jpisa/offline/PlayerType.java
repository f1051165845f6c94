/*
 * Names the ways the player gets tracks; only streaming exists.
 */
package com.melrevik.jpisa.offline;

/**
 * How the player gets its tracks. Its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
