package com.mivorio.dev230101.app214369;

/**
 * How remote tracks are played.
 */
public enum PlayerType {
    STREAM
}
