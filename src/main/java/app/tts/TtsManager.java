/*
 * Wraps one Android TextToSpeech engine kept in static fields, so every instance shares it, while
 * each instance keeps its own audio focus objects, timer, text buffers and flags. The constructor
 * records the instance as current and calls initEngine, which either reuses the shared engine or
 * builds a new one whose asynchronous init reaches onInit, sets state ENABLED and calls the
 * callback's onReady. speak builds the spoken text from two TextBuilder buffers and either calls
 * speakNow at once or schedules it on a Timer after the static speak delay. setUtteranceListener,
 * which prepare calls, attaches the progress listener that updates state and hands lastText to the
 * callback. Audio focus is built by initAudioFocus, requested by requestFocus, and dropped by
 * abandonFocus, release or reset, and most operations do nothing while isAvailable is false.
 */
package app.tts;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actOption;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.download.BackgroundTask;
import app.media.BluetoothEvents;
import app.prefs.TextBuilder;
import app.remote.ActivityTracker;
import app.remote.IntHolder;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.settings3.QualityLevel;
import app.viewer.AudioOutput;
import app.viewer.TtsController;

public class TtsManager {
    /**
     * Set to true just before AudioManager is asked for focus. While it is true,
     * requestFocusWithType returns 0 without asking again; on API 26+ initAudioFocus clears it
     * once focusRequest is null.
     */
    public boolean focusRequested = false;
    /**
     * Shared by all instances. onInit and initEngine set ENABLED or NONE, and the utterance
     * listener sets PLAY on start and ENABLED on stop or error.
     */
    public static TtsState state = TtsState.NONE;
    /**
     * One engine for every instance; shutdownEngine sets it to null, and isReady, isSpeakingNow
     * and setReady treat null as not ready.
     */
    public static TextToSpeech engine = null;
    /**
     * Filled from getDefaultEngine after a successful init or an engine reuse; stays empty until
     * then.
     */
    public static String defaultEngine = "";
    public static boolean initialized = false;

    /**
     * Kept in 0..2000 ms by setSpeakDelay; pendingDelay is the delay chosen for the latest speak
     * call and is handed to callback.onDone.
     */
    private static int speakDelay = 300;
    private static int pendingDelay = 300;
    /**
     * Kept in 0..50 by setVolume and only stored here.
     */
    private static int volume = 0;
    private static QualityLevel mode = QualityLevel.AUTO;
    private static boolean activated = false;
    private static boolean suspended = false;

    public static int getSpeakDelay() {
        return speakDelay;
    }

    public static TtsState getState() {
        return state;
    }

    public static int getVolume() {
        return volume;
    }

    public static boolean isActivated() {
        return activated;
    }

    public static boolean isManualMode() {
        return mode != QualityLevel.AUTO;
    }

    /**
     * Called by the focus listener with true when speech is paused on focus loss and with false
     * when it resumes; the body here is empty.
     */
    public void onPlaybackChanged(boolean z) {
    }

    public static boolean isTtsEnabled() {
        // Returns true only while ActivityTracker reports the app in the background and the
        // activated flag is set; in the foreground the result is false whatever activated holds.
        if (!ActivityTracker.isInBackground()) return false;

        return isActivated();
    }

    /**
     * Static so the BackgroundTask lambda in stopSpeaking can call it; a null engine or a stop
     * failure ends in the swallowed exception.
     */
    private static void stopEngine() {
        try {
            engine.stop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Receives the init status from the TextToSpeech constructor's listener; 0 is
     * TextToSpeech.SUCCESS. Any other status sets NONE and not ready, and an exception in either
     * branch leaves state NONE.
     */
    private void onInit(int status) {
        try {
            if (status == 0) {
                state = TtsState.ENABLED;
                setReady(true);

                try {
                    defaultEngine = engine.getDefaultEngine();
                } catch (Exception ignored) {
                }

                // With a null callback this throws, and the catch below sets state back to NONE
                // while ready stays true.
                callback.onReady();
            } else {
                state = TtsState.NONE;
                setReady(false);
            }
        } catch (Exception e) {
            state = TtsState.NONE;
        }
    }

    public static void shutdown() {
        // Passes true, so the engine survives while the main viewer is showing.
        shutdownEngine(true);
    }

    /**
     * With enforceLifecycle true nothing happens while ActivityTracker reports the main view;
     * otherwise the engine is stopped and shut down. The finally block sets engine to null even if
     * shutdown throws, so the next initEngine builds a fresh one.
     */
    public static void shutdownEngine(boolean enforceLifecycle) {
        if (enforceLifecycle && ActivityTracker.isMainViewing())
            return;
        try {
            if (engine != null) {
                try {
                    engine.stop();
                } catch (Exception ignored) {
                }
                engine.shutdown();
            }
        } catch (Exception ignored) {

        } finally {
            engine = null;
        }
    }

    public static void setSpeakDelay(int ms) {
        if (ms < 0)
            ms = 0;

        // Example: -5 becomes 0, 3500 becomes 2000, 300 stays 300.
        speakDelay = (ms > 2000) ? 2000 : ms;
    }

    public static void setActivated(boolean value) {
        activated = value;
    }

    public static void setSuspended(boolean value) {
        suspended = value;
    }

    public static void setState(TtsState value) {
        state = value;
    }

    /** The audio stream (AudioManager.STREAM_*) that the engine speaks on from its next utterance. */
    public static void setAudioStream(int stream) {
        // With no engine the stream is not stored anywhere, so an engine built later keeps its
        // default attributes.
        if (engine != null) {
            engine.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
        }
    }

    public static void setVolume(int value) {
        if (value < 0)
            value = 0;

        // Example: -3 becomes 0, 80 becomes 50.
        volume = (value > 50) ? 50 : value;
    }

    public static void setMode(QualityLevel value) {
        mode = value;
    }

    private TtsCallback callback = null;
    private AudioManager audioManager = null;
    private AudioFocusRequest focusRequest = null;
    private AudioDeviceCallback deviceCallback = null;
    private AudioManager.OnAudioFocusChangeListener focusListener = null;
    /**
     * Empty until setUtteranceListener builds it; every engine.speak call passes it as the
     * utterance id.
     */
    private String utteranceId = "";
    /**
     * isReady and setReady force this to false whenever the shared engine is null.
     */
    private boolean ready = false;
    /**
     * Set by speakNow and by the listener's onStart, and by the focus listener on loss; cleared by
     * stopSpeaking, release, reset, setReady(false) and focus regain.
     */
    private boolean speaking = false;
    /**
     * The text of the latest speak call, passed to callback.onDone; the constructor and
     * setUtteranceListener reset it to "".
     */
    private String lastText = "";
    private boolean focusEnabled = false;
    /**
     * Holds the utterance id under "utteranceId"; release and reset clear it. speakNow passes null
     * params, not this bundle.
     */
    private Bundle utteranceParams = null;
    /**
     * True once setUtteranceListener has run; the focus listener ignores every change while it is
     * false.
     */
    private boolean listenerAttached = false;
    /**
     * Built here and replaced by setTimerActive; a cancelled Timer cannot schedule again, so a new
     * one is made each time.
     */
    private Timer timer = new Timer();
    /**
     * True only while a scheduled task is running speakNow on the timer thread.
     */
    private boolean timerOwned = false;
    /**
     * Fixed at construction; chooses whether isAvailable checks the image view or the text view.
     */
    private final boolean systemAudio;

    // =========================================================================
    //  CTOR
    // =========================================================================

    public TtsManager(Context context, boolean systemAudioMode, TtsCallback callback) {
        this.systemAudio = systemAudioMode;
        setCallback(callback);
        // Set before initEngine runs, so getInstance returns this instance even when engine setup
        // fails.
        current = this;

        try {
            lastText = "";
            state = TtsState.NONE;
            listenerAttached = false;
            // A new engine finishes binding later; ready and ENABLED come from onInit, not from
            // this call.
            initEngine(context);
        } catch (Exception e) {
            state = TtsState.NONE;
        }
    }

    // =========================================================================
    //  TTS
    // =========================================================================

    public void speak(String text) {
        // Caller 1 is passed through to speakNow, which does not read it.
        speakDelayed(text, 1);
    }

    /**
     * Does nothing while unavailable, while ViewUtils blocks speech, or before the engine is
     * ready. The speak delay is read from the static setting and set to 0 for empty text, then the
     * final text is spoken now or on the timer.
     */
    private void speakDelayed(String text, int caller) {
        if (!isAvailable())
            return;

        try {
            if (ViewUtils.isSpeechBlocked())
                return;
            if (!isReady())
                return;

            pendingDelay = getSpeakDelay();
            lastText = text;

            // An empty text gives length 0, so the delay drops to 0 and speech, if any, starts
            // right away.
            primaryBuffer.setText(text);
            if (ViewUtils.getTextLength(primaryBuffer) <= 0) {
                pendingDelay = 0;
            }
            int delay = pendingDelay;
            // ViewUtils builds the spoken string from both buffers and the result is trimmed; the
            // final copy is what the timer task captures.
            String spoken_final = ViewUtils.buildSpeechText(secondaryBuffer, primaryBuffer).trim();

            // Delays up to 5 ms count as immediate. Example: the default 300 schedules speakNow
            // 300 ms later, while an empty text sets 0 and speaks at once.
            if (delay <= 5) {
                speakNow(spoken_final, caller);
            } else {
                // setTimerActive(true) cancels the previous timer and any speech still waiting on
                // it, so a quick second speak call replaces the first one.
                setTimerActive(true);
                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                // Set for the life of the task and cleared in finally even if
                                // speakNow throws.
                                timerOwned = true;
                                speakNow(spoken_final, caller);
                            } finally {
                                timerOwned = false;
                            }
                        }
                    }, delay);
                } else {
                    // Reached when setTimerActive could not build a timer, since its exceptions
                    // are swallowed.
                    speakNow(spoken_final, caller);
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Checks availability and blocking again because a timer task may fire after the view has
     * changed.
     */
    private void speakNow(String text, int caller) {
        if (!isAvailable())
            return;

        if (ViewUtils.isSpeechBlocked())
            return;

        try {
            speaking = true;
            setReady(true);

            String spoken = text;
            // Null or empty text becomes a single space, so engine.speak always gets a non-empty
            // string.
            if (spoken == null || spoken.isEmpty()) {
                spoken = " ";
            }

            String uid = utteranceId;
            final String spoken_final = spoken;

            // Queue mode 0 is TextToSpeech.QUEUE_FLUSH: anything still queued on the shared engine
            // is dropped for this utterance. uid is "" until setUtteranceListener has run.
            engine.speak(spoken_final, 0, null, uid);
        } catch (Exception e) {
            // On failure only speaking is cleared; ready stays true as set above.
            speaking = false;
        }
    }

    /**
     * static query -> no audio focus dependency.
     */
    private static boolean hasOutputDevice(Context context, AudioDeviceInfo[] audioDeviceInfo, int i) {
        // Returns true when any device in the array has type i; false for a null context or array,
        // below API 23, when the system lacks audio output, or on any exception.
        if (context == null)
            return false;
        if (audioDeviceInfo == null)
            return false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!context.getPackageManager().hasSystemFeature("android.hardware.audio.output"))
                    return false;

                for (AudioDeviceInfo audioDeviceInfo2 : audioDeviceInfo) {
                    if (audioDeviceInfo2.getType() == i)
                        return true;
                }
            }
        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * Builds the device callback and the focus listener, at most one of each per instance, but not
     * the AudioFocusRequest, which requestFocusWithType creates. It returns the current
     * focusRequest, null until a request has been made. When unavailable it abandons focus and
     * returns null.
     */
    public AudioFocusRequest initAudioFocus(
            Context context) {
        final Context appContext = TtsController.getPlainContext(context);
        if (!isAvailable()) {
            abandonFocus(appContext);
            return null;
        }
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            }

            // Registered only once per instance, because abandonFocus leaves deviceCallback set; a
            // null handler delivers callbacks on the main looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceCallback == null) {
                audioManager.registerAudioDeviceCallback(deviceCallback = new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] audioDeviceInfo) {
                        super.onAudioDevicesAdded(audioDeviceInfo);

                        try {
                            // Type 8 is the value the existing comment marks as Bluetooth; an
                            // added device of that type sets route 2, and a removed one fires
                            // BluetoothEvents and sets route 0.
                            if (hasOutputDevice(appContext, audioDeviceInfo, 8)) {// BLUETOOTH
                                AudioOutput.setRoute(2);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] audioDeviceInfo) {
                        super.onAudioDevicesRemoved(audioDeviceInfo);

                        try {
                            if (hasOutputDevice(appContext, audioDeviceInfo, 8)) {// BLUETOOTH
                                BluetoothEvents.onDeviceRemoved();
                                AudioOutput.setRoute(0);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, null);
            }

            if (focusListener == null) {
                focusListener = new AudioManager.OnAudioFocusChangeListener() {
                    // Records that this listener paused speech on a focus loss, so the next gain
                    // resumes only in that case.
                    private boolean handled = false;

                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        if (actOption.created) return;
                        if (!isAvailable())
                            return;

                        // With no request yet, initAudioFocus returns null and requestFocus asks
                        // for focus, unless focusRequested already blocks it.
                        if (focusRequest == null) {
                            initAudioFocus(appContext);
                            requestFocus(appContext);
                        }
                        if (!focusEnabled) {
                            handled = false;
                            return;
                        }
                        if (!listenerAttached) {
                            handled = false;
                            return;
                        }

                        try {
                            switch (focusChange) {
                                // Resumes through callback.onResume only when state is playing and
                                // a prior loss set handled. The finally block always runs
                                // recoverIfNeeded and clears handled and speaking, also after the
                                // early return below.
                                case AudioManager.AUDIOFOCUS_GAIN:
                                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                                    try {
                                        if (isPlaying()) {
                                            if (handled) {
                                                handled = false;

                                                if (audioManager != null) {
                                                    onPlaybackChanged(false);
                                                    callback.onResume();
                                                } else {
                                                    return;
                                                }
                                            }
                                        }
                                    } finally {
                                        recoverIfNeeded(appContext);
                                        handled = false;
                                        speaking = false;
                                    }
                                    break;

                                // When ready and speaking, pauses through callback.onPause, or
                                // rebuilds the engine if it is gone, and marks handled. Example:
                                // speaking, LOSS_TRANSIENT sets handled; a later GAIN with state
                                // PLAY calls onResume.
                                case AudioManager.AUDIOFOCUS_LOSS:
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    handled = false;
                                    try {
                                        if (audioManager != null) {
                                            if (isReady() && isSpeakingNow()) {
                                                try {
                                                    handled = true;
                                                    speaking = true;
                                                    if (engine != null) {
                                                        onPlaybackChanged(true);
                                                        callback.onPause();
                                                        handled = true;
                                                        speaking = true;
                                                    } else {
                                                        initEngine(appContext);
                                                    }
                                                } catch (Exception ignored) {
                                                }

                                                handled = true;
                                                speaking = true;

                                                if (focusRequest == null) {
                                                    initAudioFocus(appContext);
                                                    requestFocus(appContext);
                                                }
                                            }
                                        } else {
                                            handled = false;
                                            speaking = false;
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    break;

                                // Covers changes such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                // speech is not paused and a pending resume is forgotten.
                                default:
                                    handled = false;
                                    break;
                            }
                        } catch (Exception ignored) {

                        }
                    }
                };
            }

            // On API 26+ a missing request clears focusRequested, so the next requestFocus asks
            // AudioManager again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    focusRequested = false;
                }
            }
            return focusRequest;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isReady() {
        if (engine == null) {
            ready = false;
        }

        return ready;
    }

    public boolean isAvailable() {
        // Speech, focus and locale changes all depend on this: system-audio instances run only
        // while the image view is open, others only while the text view is open.
        if (systemAudio) {
            return ActivityTracker.isImageViewing();
        } else {
            return ActivityTracker.isTextViewing();
        }
    }

    public boolean isKorean() {
        try {
            // getEngineLanguage returns only "ko" or "en", so this is true only for a Korean
            // engine locale.
            return getEngineLanguage().equalsIgnoreCase("ko");
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isPlaying() {
        return state.isPlaying();
    }

    public boolean isSpeakingNow() {
        if (engine == null) {
            speaking = false;
            return false;
        }

        return speaking;
    }

    public int requestFocus(Context context) {
        // Returns the AudioManager result, or 0 when skipped or failed.
        return requestFocusWithType(context, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Returns 0 when focus is disabled, unavailable, already requested, or on an exception.
     * Otherwise it returns AudioManager's answer: 1 granted, 0 failed, and on API 26+ 2 for
     * delayed gain.
     */
    public int requestFocusWithType(Context context, int focusGainType) {
        if (!focusEnabled)
            return 0;

        if (!isAvailable())
            return 0;

        if (focusRequested) {
            return 0;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();

                // The flag is set before the call, so a refused request also blocks further
                // attempts until it is cleared.
                focusRequested = true;
                // audioManager comes from initAudioFocus or ensureFocus; if neither has run, this
                // throws and the method returns 0.
                return audioManager.requestAudioFocus(focusRequest);
            } else {
                focusRequested = true;
                // Before API 26 the request is tied to the listener itself.
                return audioManager.requestAudioFocus(focusListener, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    public void setReady(boolean ready) {
        // A null engine always makes the stored value false, and not-ready also clears speaking.
        if (engine == null) {
            ready = false;
        }

        this.ready = ready;

        if (!ready) {
            speaking = false;
        }
    }

    public String getEngineLanguage() {
        try {
            if (engine != null) {
                Locale locale = engine.getLanguage();

                // Only the Korean language code "ko" maps to "ko". Every other locale, and any
                // error, reports "en".
                if (locale.getLanguage().equalsIgnoreCase("ko")) {
                    return "ko";
                }
            }
        } catch (Exception ignored) {
        }

        return "en";
    }

    public boolean setLanguageTag(Context context, String tag, boolean updateText) {
        Locale locale = null;

        try {
            // Lowercased so "FR" matches "fr". A null tag throws at isEmpty below and ends in
            // Locale.getDefault().
            String fixed_tag = tag;
            if (fixed_tag != null) {
                fixed_tag = fixed_tag.toLowerCase();
            }

            if (fixed_tag.isEmpty()) {
                locale = Locale.getDefault();
            } else {
                switch (fixed_tag) {
                    case "ko":
                        locale = Locale.KOREAN;
                        break;

                    case "en":
                        locale = Locale.ENGLISH;
                        break;

                    case "ja":
                        locale = Locale.JAPANESE;
                        break;

                    case "zh":
                        locale = Locale.SIMPLIFIED_CHINESE;
                        break;

                    case "fr":
                        locale = Locale.FRENCH;
                        break;

                    case "de":
                        locale = Locale.GERMAN;
                        break;

                    case "it":
                        locale = Locale.ITALIAN;
                        break;

                    default:
                        // Any other tag goes to Locale.forLanguageTag; example: "pt-BR" becomes
                        // "pt-br" and then a Portuguese locale for Brazil.
                        locale = Locale.forLanguageTag(fixed_tag);
                        break;
                }
            }
        } catch (Exception ignored) {
            locale = null;
        }

        if (locale == null) {
            locale = Locale.getDefault();
        }

        return applyLocale(context, locale, updateText);
    }

    private void applyPendingFlag(boolean pending) {

    }

    /**
     * Sets the engine language and reports success through callback.onStart(updateText).
     * LANG_NOT_SUPPORTED posts an error message but still counts as success; LANG_MISSING_DATA
     * posts one and falls to the failure path.
     */
    public boolean applyLocale(Context context, Locale locale, boolean updateText) {
        if (!isAvailable())
            return false;

        try {
            IntHolder.setValue(-90);
            Locale applyloc = (locale == null) ? Locale.getDefault() : locale;

            int result = engine.setLanguage(applyloc);

            if (result == TextToSpeech.LANG_MISSING_DATA) {
                // Both error messages go to MyApp.instance with a 200 ms delay and no arguments.
                MyApp.instance.postMessageWithArgs(AppMessage.MSG_TTS_ERROR_DATA.getValue(), 200L, new String[0]);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                MyApp.instance.postMessageWithArgs(AppMessage.MSG_TTS_ERROR_LANG.getValue(), 200L, new String[0]);
            }

            if (result != TextToSpeech.LANG_MISSING_DATA) {
                IntHolder.setValue(0);
                setReady(true);
                callback.onStart(updateText);

                return true;
            }

            IntHolder.setValue(-90);
        } catch (Exception ignored) {

        }

        // Reached on missing data or any exception, including a null engine or callback: ready is
        // cleared and callback.onError is called.
        try {
            setReady(false);

            if (engine != null) {
                applyPendingFlag(false);
            }

            callback.onError();
        } catch (Exception ignored) {

        }

        return false;
    }

    public TtsCallback getCallbackRef() {
        return callback;
    }

    public void setCallback(TtsCallback callback) {
        this.callback = callback;
    }

    public void setPitch(int value) {
        if (!isAvailable())
            return;

        if (!isReady())
            return;

        if (engine == null)
            return;

        // Accepts 50..200 percent and maps it to 0.5..2.0; example: 150 sets pitch 1.5. Values out
        // of range leave both the field and the engine unchanged.
        if (value < 50) return;
        if (value > 200) return;

        this.pitch = value;
        float p = value / 100.0f;
        try {
            engine.setPitch(p);
        } catch (Exception ignored) {
        }
    }

    public void setSpeechRate(int value) {
        if (!isAvailable())
            return;

        if (!isReady())
            return;

        if (engine == null)
            return;

        // Accepts 50..500 percent and maps it to 0.5..5.0; example: 250 sets rate 2.5.
        if (value < 50) return;
        if (value > 500) return;

        this.speechRate = value;
        float r = value / 100.0f;

        try {
            engine.setSpeechRate(r);
        } catch (Exception ignored) {
        }
    }

    public void setFocusEnabled(boolean enabled) {
        this.focusEnabled = enabled;
    }

    // =========================================================================
    //  SPEECH
    // =========================================================================

    public void stopSpeaking(Context context) {
        // speaking is cleared even with no engine. Speech still waiting on the timer is not
        // cancelled here; setTimerActive does that.
        speaking = false;
        if (engine == null)
            return;

        try {
            Context appContext = TtsController.getPlainContext(context);

            if (engine.isSpeaking()) {
                try {
                    // engine.stop runs on a BackgroundTask and only when the engine reports that
                    // it is speaking.
                    new BackgroundTask().execute(() -> {
                        TtsManager.stopEngine();
                    });
                } catch (Exception ignored) {
                }
            }

            applyPendingFlag(false);
        } catch (Exception ignored) {

        }
    }

    /**
     * Abandons by request on API 26+ and by listener before that, then drops audioManager, the
     * request and the listener, so the next initAudioFocus builds a new listener.
     */
    public void abandonFocus(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioManager != null && focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            } else {
                if (focusListener != null) {
                    // A null audioManager throws here and the exception is swallowed.
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        } catch (Exception ignored) {

        }

        audioManager = null;
        focusRequest = null;
        focusListener = null;
    }

    /**
     * Clears flags and buffers, cancels the timer without a new one, stops the engine and drops
     * focus. The shared engine is not shut down and the callback is kept, unlike reset.
     */
    public void release(Context context) {
        listenerAttached = false;
        speaking = false;
        secondaryBuffer.reset();
        primaryBuffer.reset();
        setTimerActive(false);
        stopAndReset(context);
        abandonFocus(context);

        try {
            if (utteranceParams != null) {
                utteranceParams.clear();
            }
        } catch (Exception ignored) {
        }

        utteranceParams = null;
    }

    /**
     * Stops the shared engine for every instance, not only this one, and then drops focus and both
     * buffers.
     */
    public void stopAndReset(Context context) {
        try {
            if (engine != null) {
                try {
                    engine.stop();
                } catch (Exception ignored) {
                }
            }
            abandonFocus(context);
            secondaryBuffer.reset();
            primaryBuffer.reset();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false only when focus is disabled, unavailable, or the context is null; otherwise
     * true, also after an exception. An existing manager and request are reused, else
     * initAudioFocus runs and focus is asked for once.
     */
    public boolean ensureFocus(
            Context context) {
        try {
            Context appContext = TtsController.getPlainContext(context);
            if (!focusEnabled || !isAvailable()) {
                abandonFocus(appContext);
                return false;
            }

            if (appContext == null)
                return false;
            if (audioManager != null && focusRequest != null)
                return true;

            if (audioManager == null) {
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            }

            focusRequest = initAudioFocus(appContext);

            if (!focusRequested) {
                int result = requestFocus(appContext);
                // Only a non-zero result sets the flag here; requestFocusWithType has already set
                // it when it really asked.
                if (result != 0) {
                    focusRequested = true;
                }
            }
        } catch (Exception ignored) {
            return true;
        }

        return true;
    }

    /**
     * Returns false when the manager, the request (API 26+) and the listener all exist and focus
     * was requested. Otherwise it drops and rebuilds focus and returns true.
     */
    public boolean recoverIfNeeded(
            Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequested && audioManager != null && focusRequest != null && focusListener != null) {
                    return false;
                }
            } else {
                if (focusRequested && audioManager != null && focusListener != null) {
                    return false;
                }
            }

            releaseFocus(context);
            ensureFocus(context);
            speaking = false;
            return true;
        } catch (Exception ignored) {

        }

        return false;
    }

    /**
     * Same steps as release but also drops the callback; later callback calls then throw and are
     * swallowed by their callers.
     */
    public void reset(Context context) {
        listenerAttached = false;
        speaking = false;
        setCallback(null);
        secondaryBuffer.reset();
        primaryBuffer.reset();
        setTimerActive(false);
        stopAndReset(context);
        abandonFocus(context);

        try {
            if (utteranceParams != null) {
                utteranceParams.clear();
            }
        } catch (Exception ignored) {

        }

        utteranceParams = null;
    }

    public void releaseFocus(Context context) {
        abandonFocus(context);
    }

    /**
     * Cancels the current timer, which discards its waiting tasks, and leaves timer null;
     * active=true then makes a fresh one. Example: after setTimerActive(false), speakDelayed finds
     * no timer and speaks at once.
     */
    public void setTimerActive(boolean active) {
        try {
            if (timer != null) {
                try {
                    if (timerOwned) {
                        try {
                            timer.cancel();
                        } catch (Exception ignored) {
                        }
                        timer = null;
                    }
                } catch (Exception ignored) {
                }
                if (timer != null) {
                    timer.cancel();
                }
                timer = null;
            }

            if (timer == null) {
                if (active) {
                    timer = new Timer();
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * When unavailable, releases and returns false. An existing engine is reused and onReady fires
     * at once. Otherwise a new engine is built and true returns before its init finishes. An
     * exception sets NONE and runs reset, which drops the callback.
     */
    public boolean initEngine(Context context) {
        final Context appContext = TtsController.getPlainContext(context);
        if (!isAvailable()) {
            release(appContext);
            return false;
        }

        try {
            // Stops any running utterance on the shared engine before it is reused or replaced.
            stopSpeaking(appContext);

            if (engine != null) {
                state = TtsState.ENABLED;
                setReady(true);

                try {
                    defaultEngine = engine.getDefaultEngine();
                } catch (Exception ignored) {
                }

                callback.onReady();
                return true;
            } else {
                final TtsManager manager = this;
                // The engine is assigned right away, so isReady stays false only through ready
                // until onInit runs for this instance.
                engine = new TextToSpeech(
                        appContext,
                        status -> manager.onInit(status)
                );

                return true;
            }
        } catch (Exception e) {
            state = TtsState.NONE;
            reset(appContext);
            return false;
        }
    }

    /**
     * Each holds the last accepted percentage, -1 until its setter accepts a value.
     */
    public int pitch = -1;
    public int speechRate = -1;
    /**
     * primaryBuffer holds the raw text of the latest speak call; ViewUtils builds the spoken
     * string from it and secondaryBuffer.
     */
    private final TextBuilder primaryBuffer = new TextBuilder();
    private final TextBuilder secondaryBuffer = new TextBuilder();
    private final boolean autoFocus = false;

    public void setUtteranceListener(Context context) {
        try {
            if (engine == null)
                return;

            final Context appContext = TtsController.getPlainContext(context);
            lastText = "";

            // Example: a context hash 12345 and package "a.b" give the id "12345-a.b".
            utteranceId = appContext.hashCode() + "-" + appContext.getPackageName();
            utteranceParams = new Bundle();
            utteranceParams.putString("utteranceId", utteranceId);
            listenerAttached = true;

            // Replaces any listener on the shared engine, so only the instance that ran this last
            // receives utterance events.
            engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onDone(String utteranceId) {
                    if (!isAvailable())
                        return;

                    try {
                        applyPendingFlag(false);

                        try {
                            if (lastText != null && !lastText.isEmpty()) {
                            }
                        } catch (Exception ignored) {
                        }

                        // Reports the latest text and its chosen delay to the callback; a null
                        // callback throws and is swallowed.
                        callback.onDone(lastText, pendingDelay);
                    } catch (Exception ignored) {

                    }
                }

                @Override
                public void onError(String utteranceId) {
                    try {
                        // This one-argument form leaves state unchanged, unlike the two-argument
                        // form below, which sets ENABLED.
                        applyPendingFlag(false);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onStart(String utteranceId) {
                    if (!isAvailable())
                        return;

                    try {
                        // Marks speaking and ready and sets PLAY, which isPlaying reads when focus
                        // returns.
                        speaking = true;
                        setReady(true);
                        applyPendingFlag(true);
                        state = TtsState.PLAY;
                    } catch (Exception ignored) {

                    }

                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    try {
                        // Runs when the engine stops or flushes an utterance; state returns to
                        // ENABLED.
                        state = TtsState.ENABLED;
                        applyPendingFlag(false);
                        super.onStop(utteranceId, interrupted);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onError(String utteranceId, int errorCode) {
                    try {
                        state = TtsState.ENABLED;
                        applyPendingFlag(false);
                        super.onError(utteranceId, errorCode);
                    } catch (Exception ignored) {
                    }
                }
            });

        } catch (Exception e1) {

        }
    }

    // ---- the engine the viewers share, and its state as they set it

    private static TtsManager current;

    /** True while the viewer holds speech paused. */
    public static boolean paused = false;
    /** True while the viewer skips the engine check before speaking. */
    public static boolean skipCheck = false;

    /** The engine made last (the one speaking for the open viewer); null before any. */
    public static TtsManager getInstance() {
        // Each constructor replaces this, so it is the last instance made.
        return current;
    }

    /** Sets the speech rate of the current engine. */
    public static void setRate(int value) {
        // Does nothing before any instance exists and is subject to setSpeechRate's checks.
        if (current != null) current.setSpeechRate(value);
    }

    /** Readies the engine for speaking in context: made if missing, its utterance events heard. */
    public void prepare(Context context) {
        // initEngine runs only when no shared engine exists; if it builds none,
        // setUtteranceListener returns at once and no listener is attached.
        if (engine == null) initEngine(context);
        setUtteranceListener(context);
    }
}
