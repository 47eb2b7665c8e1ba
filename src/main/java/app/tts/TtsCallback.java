package app.tts;

/**
 * What TtsManager reports to the viewer that reads aloud. Every event does nothing by default;
 * a viewer overrides the ones it acts on.
 */
public abstract class TtsCallback {
    /** The engine is initialised and accepts speech. */
    public void onReady() {
    }

    /** The language was applied; speaking can start (useTts: the caller asked to update text). */
    public void onStart(boolean useTts) {
    }

    /** An utterance finished; delay is the pause in ms used before it, for the next chunk. */
    public void onDone(String utteranceId, int delay) {
    }

    /** The language could not be applied, or the engine failed. */
    public void onError() {
    }

    /** Audio focus was lost while speaking. */
    public void onPause() {
    }

    /** Audio focus came back after a loss that interrupted speech. */
    public void onResume() {
    }
}
