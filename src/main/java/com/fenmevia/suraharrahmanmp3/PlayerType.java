/*
 * With only one constant, STREAM is the only type available.
 */
package com.fenmevia.suraharrahmanmp3;

/**
 * The kind of player the audio screens use. Its ordinal travels as the PLAYER_TYPE extra (0 is
 * STREAM).
 */
public enum PlayerType {
    STREAM
}
