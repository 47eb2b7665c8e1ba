/*
 * Turns S Pen remote button and air-motion events into ReadingListener calls for swipes and for
 * short or long presses. connect requests a connection, and its success callback runs
 * registerListeners, which subscribes to the button and air-motion units and starts a polling
 * timer. A button press records a deadline in GestureState. Air motion during the press can fire a
 * swipe and consume the press; otherwise the release arms the deadline, and the timer fires a
 * press callback once the deadline passes. Most paths catch and discard exceptions, including
 * NoClassDefFoundError when the SDK classes are absent.
 */
package app.spen;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.samsung.android.sdk.penremote.AirMotionEvent;
import com.samsung.android.sdk.penremote.ButtonEvent;
import com.samsung.android.sdk.penremote.SpenEvent;
import com.samsung.android.sdk.penremote.SpenEventListener;
import com.samsung.android.sdk.penremote.SpenRemote;
import com.samsung.android.sdk.penremote.SpenUnit;
import com.samsung.android.sdk.penremote.SpenUnitManager;

import java.util.Timer;
import java.util.TimerTask;

import app.remote.ViewUtils;

import app.viewer.MessageDispatcher;

import app.settings3.LogLevel;

public class SpenGestureController {
    /**
     * Read and written both by the SDK event callbacks and by the Timer's background thread.
     */
    private final GestureState state = new GestureState();
    private SpenUnitManager unitManager = null;
    private SpenRemote remote = null;
    private ReadingListener listener = null;
    /**
     * True from a button down until the release, a swipe, or a press older than 300 ms seen in air
     * motion. A repeated down while this is true is ignored.
     */
    private boolean pressed = false;
    private boolean isButtonEnabled = false;
    private boolean isAirMotionEnabled = false;
    /**
     * Time of the current press's down. It is zeroed once the press is consumed, and
     * onAirMotionEvent ignores motion while it is 0.
     */
    private long pressTime = 0;
    /**
     * Time of the previous accepted down, used for the 300 ms second-press window. The timer
     * zeroes it after firing, and connect and disconnect zero it as well.
     */
    private long lastPressTime = 0;
    /** 動作累計值 */
    private double actionValue = 0;
    /**
     * Created only through registerListeners calling startTimer, and cancelled by disconnect.
     */
    private Timer timer = null;

    /**
     * Feature 0 is treated as the button and feature 1 as air motion, matching the unit indices
     * used in registerListeners and disconnect. If the SDK is missing or throws, both flags stay
     * false and connect stops before contacting the remote.
     */
    public SpenGestureController() {
        try {
            SpenRemote remote = SpenRemote.getInstance();
            if (remote != null) {
                this.isButtonEnabled = remote.isFeatureEnabled(0);
                this.isAirMotionEnabled = remote.isFeatureEnabled(1);
            }
        } catch (NoClassDefFoundError | Exception e) {
        }
    }

    private static void onConnectionStateChanged(AppCompatActivity activity2, int i) {
        // Only these two negative state codes produce a message; every other state is ignored.
        if (i == -1 || i == -2) {
            try {
                MessageDispatcher.showLevelResource(activity2.getApplicationContext(), LogLevel.SYSTEM, R.string.spen_connection_state);
            } catch (NoClassDefFoundError | Exception e) {
            }
        }
    }

    private void onButtonEvent(SpenEvent spenEvent) {
        try {
            // The setting is checked on every event, so turning it off mutes gestures even while
            // the listeners stay registered.
            if (MyApp.settings.isSpenEnabled()) {
                ButtonEvent buttonEvent = new ButtonEvent(spenEvent);
                int action = buttonEvent.getAction();
                if (action != ButtonEvent.ACTION_DOWN) {
                    if (action == ButtonEvent.ACTION_UP) {
                        // A press already consumed by a swipe, or dropped by onAirMotionEvent,
                        // does not arm a tap on release.
                        if (!pressed) {
                            return;
                        }
                        this.pressed = false;
                        // Arming happens only on release, so a button held past its deadline fires
                        // on the first timer tick after it is let go.
                        this.state.armed = this.state.deadline > 0;
                        return;
                    }
                    return;
                }
                if (pressed) {
                    return;
                }
                this.pressed = true;
                actionValue = 0;
                pressTime = System.currentTimeMillis();
                this.state.armed = false;
                // Example: a first down at t=1000 sets deadline 1350, and the release at 1080 arms
                // it. A second down at 1200 is 200 ms later, so it disarms, sets doubleTap and
                // moves the deadline to 1250. Its release then makes the timer call onLongPress
                // instead of onShortPress.
                if (System.currentTimeMillis() - lastPressTime <= 300) {
                    this.state.doubleTap = true;
                    this.state.deadline = System.currentTimeMillis() + 50;
                } else {
                    this.state.doubleTap = false;
                    this.state.deadline = System.currentTimeMillis() + 350;
                }
                // Because the timer zeroes this after firing, a third quick press starts a fresh
                // single press.
                lastPressTime = System.currentTimeMillis();
            }
        } catch (NoClassDefFoundError | Exception e) {
        }
    }

    private void onAirMotionEvent(SpenEvent spenEvent) {
        try {
            if (MyApp.settings.isSpenEnabled()) {
                // Motion without a live press falls through to the reset at the end.
                if (pressed && pressTime > 0) {
                    AirMotionEvent airMotionEvent = new AirMotionEvent(spenEvent);
                    float deltaX = airMotionEvent.getDeltaX();
                    float deltaY = airMotionEvent.getDeltaY();
                    double distance = ViewUtils.magnitude(deltaX, deltaY);
                    double degrees = ViewUtils.angle(deltaX, deltaY);
                    actionValue += distance;
                    // A press older than 300 ms is dropped on its first motion event. Clearing
                    // pressed also stops the release from arming a tap.
                    if (System.currentTimeMillis() - pressTime > 300) {
                        this.pressed = false;
                        actionValue = 0;
                        pressTime = 0;
                        return;
                    }
                    // Example: event distances of 0.2, 0.2 and 0.15 sum to 0.55, so the third
                    // event triggers the swipe. Only that event's own deltaX or deltaY is passed
                    // on, not the sum.
                    if (actionValue >= 0.5) {
                        try {
                            // Angles up to 30 go to the horizontal branch and angles from about
                            // 30.1 to the vertical branch. An angle between the two fires nothing,
                            // yet the finally block still consumes the press.
                            if (degrees <= 30.0) {
                                // Returning here still runs the finally block, so a direction set
                                // to NONE swallows both the motion and the tap.
                                if (MyApp.settings.getSpenHorizontalAction() == IndexConverter.NONE) {
                                    return;
                                }
                                if (listener != null) {
                                    // pressed is still true when passed here, because the finally
                                    // block clears it only afterwards.
                                    listener.onHorizontalMove(pressed, deltaX);
                                }
                            } else if (degrees >= 30.100000381469727) {
                                if (MyApp.settings.getSpenVerticalAction() == IndexConverter.NONE) {
                                    return;
                                }
                                if (listener != null) {
                                    listener.onVerticalMove(pressed, deltaY);
                                }
                            }
                        } finally {
                            this.pressed = false;
                            actionValue = 0;
                            pressTime = 0;
                        }
                        return;
                    }
                    return;
                }
                this.pressed = false;
                actionValue = 0;
                pressTime = 0;
            }
        } catch (NoClassDefFoundError | Exception e) {
        }
    }

    /**
     * Replaces any running timer, then polls every 50 ms after an initial 100 ms. java.util.Timer
     * runs the task on its own background thread, so listener callbacks arrive from that thread.
     */
    private void startTimer() {
        try {
            stopTimer();
            this.timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override // java.util.TimerTask
                public void run() {
                    try {
                        // Fires only after the release has armed the deadline and the deadline has
                        // passed. The state is cleared before the remaining checks, so the press
                        // is consumed even when the listener is null, the controller is
                        // disconnected or the setting is off.
                        if (state.deadline > 0 && state.armed && System.currentTimeMillis() >= state.deadline) {
                            boolean wasDoubleTap = state.doubleTap;
                            long tmpDeadline = state.deadline;
                            state.deadline = 0L;
                            state.doubleTap = false;
                            state.armed = false;
                            lastPressTime = 0;
                            if (tmpDeadline <= 0) {
                                return;
                            }
                            if (listener == null) {
                                return;
                            }
                            if (!isConnected()) {
                                return;
                            }
                            if (!MyApp.settings.isSpenEnabled()) {
                                return;
                            }
                            // A press that began within 300 ms of the previous one maps to
                            // onLongPress, and a lone press maps to onShortPress. Each is skipped
                            // when its configured action is NONE.
                            if (wasDoubleTap) {
                                if (MyApp.settings.getSpenLongPressAction() == IndexConverter.NONE) {
                                    return;
                                }
                                listener.onLongPress();
                            } else {
                                if (MyApp.settings.getSpenShortPressAction() == IndexConverter.NONE) {
                                    return;
                                }
                                listener.onShortPress();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };
            this.timer.schedule(timerTask, 100L, 50L);
        } catch (Exception e) {
        }
    }

    private void stopTimer() {
        Timer timer = this.timer;
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
            }
            this.timer = null;
        }
    }

    /**
     * 連接 S Pen 遠端，成功後註冊事件監聽
     */
    public void connect(final AppCompatActivity activity2) {
        if (activity2 == null) {
            return;
        }
        try {
            // With the setting off, connect tears down any existing connection instead of
            // connecting.
            if (!MyApp.settings.isSpenEnabled()) {
                disconnect(activity2);
            } else if (!isConnected()) {
                // Press state is reset before each new attempt so that a stale press from an
                // earlier session cannot fire.
                this.pressed = false;
                actionValue = 0;
                pressTime = 0;
                lastPressTime = 0;
                if (!isButtonEnabled) {
                    if (!isAirMotionEnabled) {
                        return;
                    }
                }
                this.remote = SpenRemote.getInstance();
                if (remote == null) {
                    disconnect(activity2);
                    return;
                }
                // If the SDK already reports a connection, this returns with remote set but
                // unitManager still null. isConnected therefore stays false and no listeners are
                // registered.
                if (remote.isConnected()) {
                    return;
                }
                remote.setConnectionStateChangeListener(i -> SpenGestureController.onConnectionStateChanged(activity2, i));
                remote.connect(activity2, new SpenRemote.ConnectionResultCallback() {

                    @Override
                    public void onFailure(int errorCode) {
                        try {
                            // Keeps isConnected false after a failed attempt.
                            SpenGestureController.this.unitManager = null;
                            MessageDispatcher.showLevelResource(activity2.getApplicationContext(), LogLevel.ERROR, R.string.spen_connection_fail);
                        } catch (NoClassDefFoundError | Exception e) {
                        }
                    }

                    @Override // com.samsung.android.sdk.penremote.SpenRemote.ConnectionResultCallback
                    public void onSuccess(SpenUnitManager manager) {
                        try {
                            // Must be set first, because registerListeners returns early unless
                            // isConnected sees both fields set.
                            unitManager = manager;
                            SpenGestureController.this.registerListeners();
                            MessageDispatcher.showLevelResource(activity2.getApplicationContext(), LogLevel.SYSTEM, R.string.spen_connection_success);
                        } catch (NoClassDefFoundError | Exception e) {
                        }
                    }
                });
            }
        } catch (NoClassDefFoundError | Exception e) {
        }
    }

    /**
     * 解除事件監聽並斷開 S Pen 連線
     */
    public void disconnect(AppCompatActivity activity2) {
        // Press state and the timer are cleared even when not connected or when activity2 is null,
        // so this also works as a plain reset.
        this.pressed = false;
        actionValue = 0;
        pressTime = 0;
        lastPressTime = 0;
        stopTimer();
        if (!isConnected()) {
            return;
        }
        if (activity2 == null) {
            return;
        }
        // Unregisters using the same feature flags and unit indices as registerListeners.
        if (isButtonEnabled) {
            try {
                SpenUnit unit = unitManager.getUnit(0);
                if (unit != null) {
                    unitManager.unregisterSpenEventListener(unit);
                }
            } catch (NoClassDefFoundError | Exception e) {
            }
        }
        if (isAirMotionEnabled) {
            try {
                SpenUnit unit = unitManager.getUnit(1);
                if (unit != null) {
                    unitManager.unregisterSpenEventListener(unit);
                }
            } catch (NoClassDefFoundError | Exception e) {
            }
        }
        try {
            if (remote == null) {
                remote = SpenRemote.getInstance();
            }
            if (remote != null && remote.isConnected()) {
                remote.disconnect(activity2);
            }
        } catch (NoClassDefFoundError | Exception e) {
        }
        // Clearing both fields makes isConnected false, so a later connect starts over.
        this.unitManager = null;
        this.remote = null;
        this.pressed = false;
        actionValue = 0;
        pressTime = 0;
        lastPressTime = 0;
    }

    public void start(AppCompatActivity activity2, ReadingListener listener) {
        // The listener is stored before connecting so it is already in place when events start
        // arriving after registration.
        this.listener = listener;
        connect(activity2);
    }

    public boolean isConnected() {
        // unitManager is set only in the success callback, so a remote instance alone does not
        // count as connected.
        return unitManager != null && remote != null;
    }

    /**
     * Called from the connect success callback. An exception while subscribing either unit skips
     * startTimer, so no tap will ever fire.
     */
    public void registerListeners() {
        if (!isConnected()) {
            return;
        }
        try {
            if (isButtonEnabled) {
                SpenUnit unit1 = unitManager.getUnit(0);
                SpenEventListener spenEventListener1 = spenEvent -> SpenGestureController.this.onButtonEvent(spenEvent);
                unitManager.registerSpenEventListener(spenEventListener1, unit1);
            }
            if (isAirMotionEnabled) {
                SpenUnit unit2 = unitManager.getUnit(1);
                SpenEventListener spenEventListener2 = spenEvent -> SpenGestureController.this.onAirMotionEvent(spenEvent);
                unitManager.registerSpenEventListener(spenEventListener2, unit2);
            }
            startTimer();
        } catch (NoClassDefFoundError | Exception e) {
        }
    }

    /**
     * Holds the pending tap: onButtonEvent sets it, and the timer task fires and clears it.
     */
    private static class GestureState {
        /**
         * Set on release when a deadline is pending and cleared on the next down, so the timer
         * never fires while the button is held.
         */
        public boolean armed = false;
        /**
         * True when this press began within 300 ms of the previous accepted down. It makes the
         * timer choose onLongPress over onShortPress.
         */
        public boolean doubleTap = false;
        /**
         * 延迟校验的目标时间（ms）。按下后置为 ~350ms 后；若距上次按下不超过 300ms 则置为 ~50ms。
         */
        public long deadline = 0L;
    }
}
