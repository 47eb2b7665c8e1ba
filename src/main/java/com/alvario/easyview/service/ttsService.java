/*
 * Runs as an Android service that keeps one live instance in a static field, binds to itself and
 * drives a text-to-speech notification for the text viewer. A caller hands attach a TtsCallback
 * that supplies the text and an active flag; attach binds, and when the connection comes up the
 * callback is copied to the live instance and the viewer's separate foreground service is started.
 * Notification button intents reach onStartCommand and, on a background thread, become app
 * messages for the viewer when one exists. speak and startPlayback show the notification only
 * after checking the current screen, the TTS setting and the callback text, and call shutdown
 * otherwise. shutdown, reset and unbindConnection tear down the notification, foreground state and
 * binding, and the unbind step is skipped while the main or text screen shows.
 */
package com.alvario.easyview.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewText;

import app.remote.ActivityTracker;
import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.settings3.AppMessage;
import app.viewer.TtsController;

public class ttsService extends Service {

    /**
     * Static, so one value for the whole process; shutdown resets it to empty, while speak and
     * startPlayback read text into locals of the same name that shadow it.
     */
    public static String currentText = "";

    /**
     * The one live service, stored by onCreate and by onServiceConnected and cleared by the reset,
     * unbind and disconnect paths; obtain and peek return it, so they give null until one of those
     * has set it.
     */
    private static ttsService instance;

    private final IBinder binder = new ServiceBinder();

    /**
     * One connection reused across attach calls: obtainConnection builds it once and
     * unbindConnection or reset drop it. bound becomes true only after bindService returned true
     * with it.
     */
    private ServiceConnection connection = null;
    private boolean bound = false;

    /**
     * Lets onServiceConnected reach the enclosing running service from the binder it receives.
     */
    class ServiceBinder extends Binder {
        ttsService getService() { // 서비스 객체를 리턴
            return ttsService.this;
        }
    }

    /**
     * Built on the first getServiceIntent call and reused after that, so context arguments of
     * later calls are ignored.
     */
    private Intent serviceIntent = null;
    private TtsCallback callback = null;

    /**
     * getText supplies the notification text, and an empty or null result makes speak and
     * startPlayback shut down; isActive false makes dispatchAction shut down and startPlayback
     * skip the notification.
     */
    public static abstract class TtsCallback {
        public abstract String getText();

        public abstract boolean isActive();
    }

    /**
     * Built lazily by ensureNotifier with the callback current at that moment; shutdown discards
     * it, so the next speak or startPlayback rebuilds it with the callback current then.
     */
    private TtsNotification notifier = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The running service, which the system creates: asks for it to be started and returns it
     * once it is up (null until then).
     */
    public static ttsService obtain(Context context) {
        // startService is asynchronous, so the first call returns null and only a later call,
        // after onCreate has run, returns the instance.
        if (instance == null && context != null) {
            context.startService(new Intent(context, ttsService.class));
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        shutdown(null);
        if (instance == this) instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A stop request leaves foreground and ends the service for this start id. An intent
            // whose action is null throws here; the exception is ignored and handling continues
            // below.
            if (intent != null && intent.getAction().equals("ACTION_STOP_FOREGROUND")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } else stopForeground(true);
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
        } catch (Exception e) {
        }

        // Requests that come while the text viewer is not showing, or with the null intent of a
        // restart, are dropped without asking to be restarted.
        if (!ActivityTracker.isTextViewing()) return START_NOT_STICKY;
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Dispatch runs on a new thread so onStartCommand returns at once; START_STICKY lets the
        // system restart the service after it is killed.
        new Thread(() -> handleIntentAsync(intent)).start();

        return START_STICKY;
    }

    private void handleIntentAsync(Intent intent){
        try { dispatchAction(getBaseContext(), intent);} catch (Exception e){}

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding removes the notification and foreground state just as onDestroy does.
        shutdown(null);

        return super.onUnbind(intent);
    }

    public ttsService peekInstance() {
        return ttsService.instance;
    }

    public Intent getServiceIntent(Context context) {
        if (serviceIntent == null) {
            serviceIntent = new Intent(
                    context,
                    ttsService.class
            );
        }
        return serviceIntent;
    }

    /**
     * Each failed check calls shutdown; with TTS turned off in the settings, for example, nothing
     * is shown. When all pass, the caller's class and actMain.class go to showNotification with
     * the text.
     */
    public void speak(Context context) {
        if (context == null) return;

        try {
            // 1) 뷰어 활동 중이 아닐 때 - 정지 등 처리
            if (!ActivityTracker.isTextViewing()) {
                shutdown(context);
                return;
            }

            // 2) 설정 TTS사용 체크 체크 해제시 서비스 종료 **
            if (!MyApp.app.isTtsEnabled()) {
                shutdown(context);
                return;
            }

            // 3) 현재 텍스트 확인
            String currentText = getCallbackText();

            // 3-1) 텍스트가 없거나 공백일 경우 - 정지 등 처리
            if (currentText == null || currentText.isEmpty()) {
                shutdown(context);
                return;
            }

            // 5) TTS 노티 처리
            ensureNotifier();
            if (notifier == null) return;

            // 5-1) 노티 객체가 있을 경우 액션 셋
            notifier.showNotification(
                    this,
                    context,
                    context.getClass(),
                    actMain.class,
                    currentText
            );
        } catch (Exception e) {
        }
    }

    /**
     * Receives actions that dispatchAction does not map; here it handles none and returns false.
     */
    public boolean handleCustomIntent(Context context, Intent intent) {
        return false;
    }

    public void setCallback(TtsCallback callback_) {
        if (callback_ == null) return;

        this.callback = callback_;
    }

    /**
     * Stores the callback on this object and also on the static instance when that is another
     * object, so the service created by the system sees the callback given to any instance. Null
     * is ignored, so an existing callback is never cleared here.
     */
    public void updateCallback(TtsCallback callback_) {
        if (callback_ == null) return;

        setCallback(callback_);

        if (instance != null) {
            try {
                instance.setCallback(callback_);
            } catch (Exception e) {
            }
        }
    }

    public void attachCallback(Context context, TtsCallback callback_) {
        if (callback_ == null) return;

        updateCallback(callback_);
    }

    /**
     * Returns true once obtainConnection gave a connection and bindToService ran without throwing,
     * even when bindToService itself returned false; a null callback or a disabled service resets
     * and returns false.
     */
    public boolean attach(Context context, TtsCallback callback_) {
        updateCallback(callback_);

        boolean result = false;

        Context wrapped = TtsController.getWrapContext(context);
        if (this.callback == null || !isServiceEnabled()) {
            stopIfNotEnabled(wrapped);
            return result;
        }

        try {
            connection = obtainConnection(wrapped);

            if (connection == null) {
                stopIfNotEnabled(wrapped);
                return result;
            }

            bindToService(wrapped);

            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Maps notification actions, compared without case, to app messages while a text viewer
     * activity exists. A message the app reports as handled ends processing; otherwise APP_CLOSE
     * shuts down and any other action goes to handleCustomIntent.
     */
    public void dispatchAction(Context context, Intent intent) {
        try {
            // An inactive callback shuts the service down on any action, before the action is
            // read.
            if (callback != null && !callback.isActive()) {
                shutdown(context);
                return;
            }
            if (intent == null) {
                shutdown(context);
                return;
            }

            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            // The two desktop-mode actions return without touching any state.
            if (action.equals("android.app.action.ENTER_KNOX_DESKTOP_MODE")) {
                return;
            }

            if (action.equals("android.app.action.EXIT_KNOX_DESKTOP_MODE")) {
                return;
            }

            // Cleared for every action that gets past the checks above, before the viewer is
            // messaged.
            StoragePaths.initialized = false;

            boolean isConsumed = false;

            // Example: "tts_page_next" matches TTS_PAGE_NEXT and sends WM_VIEW_PAGE_NEXT; if
            // sendMessage returns false, the action falls through to handleCustomIntent below.
            if (actViewText.instanceCount > 0 && MyApp.app.getViewTextActivity() != null) {
                if (action.equalsIgnoreCase("TTS_START")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_NOTI_TTS_START.getValue()
                    );
                } else if (action.equalsIgnoreCase("TTS_PAUSE")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_NOTI_TTS_PAUSE.getValue()
                    );
                } else if (action.equalsIgnoreCase("TTS_STOP")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_NOTI_TTS_STOP.getValue()
                    );
                } else if (action.equalsIgnoreCase("TTS_OPTION")) {
                    // This result is not kept, so isConsumed stays false and the option action
                    // continues below to handleCustomIntent.
                    MyApp.app.sendMessage(
                            AppMessage.WM_NOTI_TTS_OPTION.getValue()
                    );
                } else if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_VIEW_PAGE_PREV.getValue()
                    );
                } else if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_VIEW_PAGE_NEXT.getValue()
                    );
                } else if (action.equalsIgnoreCase("APP_CLOSE")) {
                    isConsumed = MyApp.app.sendMessage(
                            AppMessage.WM_TOUCH_APP_EXIT.getValue()
                    );
                }

                if(isConsumed) return;
            }

            // Reached when no viewer activity exists or no message was consumed; APP_CLOSE then
            // ends TTS here.
            if (action.equalsIgnoreCase("APP_CLOSE")) {
                shutdown(context);
            } else {
                if(handleCustomIntent(context, intent)) return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the same three checks as speak and then calls speak, which shows the notification. It
     * then calls ensureNotification on the same notifier, targeting actViewText when a viewer
     * instance exists and actMain otherwise.
     */
    public void startPlayback(Context context) {
        try {
            // 1) 뷰어 활동 중이 아닐 때 - 정지 등 처리
            if (!ActivityTracker.isTextViewing()) {
                shutdown(context);
                return;
            }

            // 2) 설정 TTS사용 체크 체크 해제시 서비스 종료 **
            if (!MyApp.app.isTtsEnabled())  {
                shutdown(context);
                return;
            }

            // 3) 현재 텍스트 확인
            String currentText = getCallbackText();

            // 3-1) 텍스트가 없거나 공백일 경우 - 정지 등 처리
            if (currentText == null || currentText.isEmpty()) {
                shutdown(context);
                return;
            }

            // 4-1) speak() 호출
            speak(context);

            // 5) TTS 노티 처리
            ensureNotifier();
            if (notifier == null) return;

            // 5-1) 노티 객체가 있을 경우 액션 셋
            if (callback == null || callback.isActive()) {
                Class<? extends Context> targetClass =
                        actViewText.instanceCount > 0 ? actViewText.class : actMain.class;

                notifier.ensureNotification(this, context, context.getClass(), targetClass, currentText);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when TTS is on in the settings and the main or the text screen is showing; attach,
     * obtainConnection, bindToService and stopIfNotEnabled all gate on it.
     */
    public boolean isServiceEnabled() {
        if (!MyApp.app.isTtsEnabled()) return false;
        if (ActivityTracker.isMainViewing()) return true;
        if (ActivityTracker.isTextViewing()) return true;

        return false;
    }

    public void startForegroundMode(Context context) {
        sendServiceAction(context, "ACTION_START_FOREGROUND");
    }

    /**
     * Starts the viewer's separate foreground service, not this one, using startForegroundService
     * from Android O on. A null or empty action sends the intent without an action.
     */
    public void sendServiceAction(Context context, String action) {
        if (context == null) return;

        try {
            Intent intent = new Intent(context, actViewText.TtsForegroundService.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (action != null && !action.isEmpty()) {
                intent.setAction(action);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else context.startService(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Only while that foreground service runs, this drops the callback and asks the service to
     * leave foreground mode.
     */
    private void stopForegroundIfNeeded(Context context) {
        if (ViewUtils.isServiceRunning(context, actViewText.TtsForegroundService.class)) {
            callback = null;
            sendServiceAction(context, "ACTION_STOP_FOREGROUND");
        }
    }

    private void ensureNotifier() {
        try {
            if (notifier == null) {
                notifier = new TtsNotification(callback);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empty when no callback is set or getText throws; a null from getText is passed on, and
     * callers treat it like empty.
     */
    private String getCallbackText() {
        String currentText = "";

        try {
            if (callback != null) {
                currentText = callback.getText();
            }
        } catch (Exception e) {
        }

        return currentText;
    }

    /**
     * Takes a null context, as onDestroy and onUnbind pass, and may run repeatedly: the notifier
     * is released and nulled, foreground state is removed, and stopForeground errors are ignored.
     */
    public void shutdown(Context context) {
        try {
            if (notifier != null) {
                notifier.setTtsListener(null);

                notifier.cancelNotification(context);

                notifier.dismiss();
            }

            notifier = null;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                } else stopForeground(true);
            } catch (Exception e) {
            }

            currentText = "";
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while the main or text screen shows; otherwise it stops the foreground service
     * if that runs and clears the static instance.
     */
    public void stopIfDisabled(Context context) {
        if (context == null) return;

        if (ActivityTracker.isMainViewing() || ActivityTracker.isTextViewing()) {
            return;
        }

        try {
            stopForegroundIfNeeded(context);
        } catch (Exception e) {
        }

        instance = null;
    }

    public void stopIfNotEnabled(Context context) {
        try {
            if (isServiceEnabled()) return;

            reset(context);
        } catch (Exception e) {
        }
    }

    /**
     * unbindConnection and stopIfDisabled both return early while the main or text screen shows,
     * but the fields below are cleared in every case.
     */
    public void reset(Context context) {
        try {
            unbindConnection(context);

            stopIfDisabled(context);

            connection = null;

            this.instance = null;

            bound = false;
        } catch (Exception e) {
        }
    }

    /**
     * Returns null and clears instance, connection and bound when there is no callback or the
     * service is disabled. Otherwise it reuses the held connection, or clears any old instance and
     * builds a new connection whose callbacks use the wrapped context.
     */
    private ServiceConnection obtainConnection(Context context) {
        ServiceConnection connection = null;

        try {
            Context wrapped = TtsController.getWrapContext(context);

            if (callback == null || !isServiceEnabled()) {
                stopIfNotEnabled(wrapped);

                this.instance = null;

                this.connection = null;

                bound = false;

                return connection;
            }

            if (this.connection == null) {
                if (instance != null) {
                    try {
                        // The service was found enabled just above, so this call returns without
                        // resetting; only the field clears below take effect.
                        stopIfNotEnabled(wrapped);
                    } catch (Exception e) {
                    }

                    this.instance = null;

                    this.connection = null;

                    bound = false;
                }

                this.connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        try {
                            // The bind intent names this service class, so the binder is its
                            // ServiceBinder, and the cast reaches the running service.
                            ServiceBinder binder = (ServiceBinder) service;

                            ttsService.this.instance = binder.getService();

                            if (instance == null) return;

                            // Copies this object's callback onto the connected instance before the
                            // foreground service starts.
                            updateCallback(callback);

                            startForegroundMode(wrapped);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        try {
                            // On a disconnect the foreground service is stopped and the stored
                            // instance dropped.
                            stopForegroundIfNeeded(wrapped);

                            ttsService.this.instance = null;
                        } catch (Exception e) {
                        }
                    }
                };
            }

            connection = this.connection;
        } catch (Exception e) {
        }

        return connection;
    }

    /**
     * A disabled service resets and returns false, and an existing binding returns true without
     * binding again. A bind that throws is unbound; one that returns false leaves bound false.
     */
    public boolean bindToService(Context context) {
        context = TtsController.getWrapContext(context);

        if (context == null) return false;

        if (!isServiceEnabled()) {
            reset(context);
            return false;
        } else if (bound) return true;

        try {
            // bound is already false here, so this branch runs only when no connection was
            // obtained.
            if (bound || connection == null) bound = false;
            else {
                // bindService 플래그 값 BIND_AUTO_CREATE(1)
                if (
                        context.bindService(
                                getServiceIntent(context),
                                connection,
                                Context.BIND_AUTO_CREATE
                        )
                ) {
                    bound = true;
                }
            }
        } catch (Exception e) {
            unbindConnection(context);
        }

        return bound;
    }

    public void unbindConnection(Context context) {
        // While the main or text screen shows, nothing is unbound or cleared.
        if (ActivityTracker.isMainViewing() || ActivityTracker.isTextViewing()) {
            return;
        }

        try {
            stopIfDisabled(context);
        } catch (Exception e) {
        } finally {
            this.instance = null;
        }

        // unbindService runs only after a bind succeeded; bound, instance and connection are
        // cleared even if it throws.
        if (bound) {
            try {
                if (context != null && connection != null) {
                    // 정상 상태에서만 언바인드 실행
                    context.unbindService(connection);
                }
            } catch (Exception e) {
            } finally {
                bound = false;

                this.instance = null;

                this.connection = null;
            }
        }
    }

    /** The running service, or null when none runs (it is not started). */
    public static ttsService peek() {
        return instance;
    }

    /** Drops the text source, so the notification stops asking the viewer for text. */
    public void clearCallback() {
        callback = null;
        if (notifier != null) notifier.setTtsListener(null);
    }
}
