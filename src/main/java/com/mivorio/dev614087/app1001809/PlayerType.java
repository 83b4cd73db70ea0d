package com.mivorio.dev614087.app1001809;

/**
 * How the player gets its tracks.
 */
public enum PlayerType {
    /** Tracks are streamed as they play. */
    STREAM
}
