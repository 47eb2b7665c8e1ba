package app.tts;

/**
 * State of the shared speech engine: NONE before a successful init, ENABLED when it accepts
 * speech, PLAY while an utterance is spoken, PAUSE while reading is paused.
 */
public enum TtsState {
    NONE,
    ENABLED,
    PLAY,
    PAUSE;

    public boolean isPlaying() {
        return this == PLAY;
    }
}
