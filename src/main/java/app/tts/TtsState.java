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

    /** True once the engine is up (ENABLED, PLAY or PAUSE): it takes speech. */
    public boolean isPlaying() {
        return this != NONE;
    }
}
