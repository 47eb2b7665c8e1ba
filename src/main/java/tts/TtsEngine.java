package tts;

import android.app.Activity;
import android.content.Context;

import app.tts.TtsCallback;
import app.tts.TtsManager;

/**
 * The speech engine as the image viewer's reader drives it: the app's TtsManager, with the
 * calls the reader makes (start, stop, restart, voice and speed, the speaking state) put onto
 * TtsManager's own members.
 */
public class TtsEngine extends TtsManager {
    /** Set while the image viewer's reader is switched on. */
    public static boolean active = false;

    /** Set once init succeeded; cleared before a new init. */
    public boolean ready = false;

    private Context context;

    public TtsEngine(Context context, boolean systemAudio, TtsCallback callback) {
        super(context, systemAudio, callback);
        this.context = context;
    }

    /** Hangul needs no reading aid; any other engine language reads Hanja by their sounds. */
    public boolean needsPhonetic() {
        return !isKorean();
    }

    public boolean init(Activity activity) {
        context = activity;
        ready = initEngine(activity);
        return ready;
    }

    public boolean isInitialized() {
        return isReady();
    }

    /** A voice given as a language tag ("ko", "en-US") switches the engine's language. */
    public void setVoice(Object voice) {
        if (voice instanceof String && context != null) {
            setLanguageTag(context, (String) voice, false);
        }
    }

    public void setLanguage(Context context, String tag, boolean updateText) {
        setLanguageTag(context, tag, updateText);
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void setPlaying(boolean playing) {
        onPlaybackChanged(playing);
    }

    public boolean isSpeaking() {
        return isSpeakingNow();
    }

    /** Reading goes on from sentence to sentence unless the manual mode is set. */
    public boolean isContinuous() {
        return !isManualMode();
    }

    public TtsCallback getCallback() {
        return getCallbackRef();
    }

    public void stop(Context context) {
        stopSpeaking(context);
    }

    public void restart(Context context) {
        reset(context);
        ready = initEngine(context);
    }

    public void shutdown(Context context) {
        stopAndReset(context);
        shutdownEngine(false);
        ready = false;
    }

    /** The pause between two sentences, in ms. */
    public static void setSentencePause(int pause) {
        setSpeakDelay(pause);
    }
}
