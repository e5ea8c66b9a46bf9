package com.mivorio.dev230101.app214369;

/**
 * The soundboard screens' player: AudioService under the soundboard's own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    String getActionPrefix() {
        return "com.mivorio.dev230101.app214369.soundboard.action.";
    }
}
