/*
 * The enum has a single value, so STREAM is its only mode.
 */
package com.ixlerel.dev5820.app747038;

/**
 * How the player screens play their tracks.
 */
public enum PlayerMode {
    STREAM
}
