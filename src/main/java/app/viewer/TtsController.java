package app.viewer;

import app.reader.options.VisibilityMode;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.service.ttsService;

import app.remote.ActivityTracker;
import app.remote.ContextHolder;

/**
 * Static wrapper around a single ttsService and an optional main-looper Handler shared by all
 * callers.
 */
public abstract class TtsController {

    private static ttsService service;
    private static Handler handler;

    public static boolean canPlay(VisibilityMode mode) {
        // Identificador de status do player
        return true;
    }

    public static boolean isTtsBlocked() {
        // Não está bloqueado
        return false;
    }

    /** Libera o TTS se a tela principal não estiver visível. */
    public static void restartTts(Context context) {
        if (ActivityTracker.isMainViewing()) {
            return;
        }
        quitHandler(context);
        releaseService(context);
        quitLooper();
    }

    public static void stopSpeaking(Context context) {
        try {
            if (service == null) return;
            // peekInstance returning null means nothing is running, so there is nothing to stop.
            if (service.peekInstance() == null) return;
            service.peekInstance().shutdown(context);
        } catch (Exception e) { }
    }

    // Libera serviço apenas se a tela principal não estiver visível.
    private static void releaseService(Context context) {
        if (ActivityTracker.isMainViewing()) return;
        if (service == null) return;
        try {
            service.shutdown(context);
            service.stopIfNotEnabled(context);
        } catch (Exception e) {
        }
    }

    // Limpa conexão do serviço e para a thread, se houver.
    public static void quitHandler(Context context) {
        try {
            if (service != null) service.unbindConnection(context);
            // Android refuses to quit the main looper (it throws); only another looper is quit.
            if (handler != null && handler.getLooper() != Looper.getMainLooper()) handler.getLooper().quit();
        } catch (Exception e) {
        } finally {
            // The handler is always cleared, even when quit throws, so ensureHandler will build a
            // new one.
            handler = null;
        }
    }

    public static Context getAppContext(Activity activity) {
        return ContextHolder.baseContextOf(activity);
    }

    public static Context getBaseContext(Context context) {
        return ContextHolder.sameContext(context);
    }

    public static Context getActivityContext(Activity activity) {
        return ContextHolder.asAppContext(activity);
    }

    public static Context getWrapContext(Context context) {
        return ContextHolder.asAppContext(context);
    }

    public static Context getPlainContext(Context context) {
        return ContextHolder.asAppContext(context);
    }

    /** Para a fala se o TTS estiver desativado; senão repassa ao serviço. */
    public static void pauseSpeaking(Context context) {
        try {
            if (!MyApp.core.isTtsEnabled()) {
                stopSpeaking(context);
                return;
            }
            if (service == null) return;
            if (service.peekInstance() == null) return;
            service.peekInstance().speak(context);
        } catch (Exception e) { }
    }

    /** Handler único para UI (usa Looper principal). */
    private static void ensureHandler() {
        if (handler != null) return;
        // Bound to the main looper, so posted tasks run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), TtsController::handleMessage);
    }


    // Para o looper do handler, se houver.
    public static void quitLooper() {
        try {
            // Android refuses to quit the main looper (it throws); only another looper is quit.
            if (handler != null && handler.getLooper() != Looper.getMainLooper()) handler.getLooper().quit();
        } catch (Exception e) {
        } finally {
            handler = null;
        }
    }


    /** Copia a mensagem recebida sem consumi-la. */
    private static boolean handleMessage(Message msg) {
        Message msgcpy = new Message();
        msgcpy.copyFrom(msg);
        return false;
    }

    private static void startService(Context context) {
        try {
            service.peekInstance().startPlayback(context);
        } catch (Exception ex) {
        }
    }

    public static void resumeSpeaking(final Context context) {
        try {
            if (!MyApp.core.isTtsEnabled()) {
                stopSpeaking(context);
                return;
            }
            if (service == null)
                return;

            if(service.peekInstance() == null) return;
            if (handler != null) {
                // With a handler present, playback starts 200 ms later on the main looper. Without
                // one, it starts at once on the calling thread.
                handler.postDelayed(() -> startService(context), 200);
            } else {
                service.peekInstance().startPlayback(context);
            }
        } catch (Exception ex){

        }
    }

    /** Se EnableTts ligado: reúsa serviço existente ou cria novo; então associa listener. */
    public static void startSpeaking(Context context, ttsService.TtsCallback listener) {
        if (context == null) {
            return;
        }
        try {
            // When TTS is disabled, everything is torn down instead of attached.
            if (!MyApp.core.isTtsEnabled()) { restartTts(context); return; }


            ensureHandler();
            // Se o serviço não foi iniciado ainda ele cria
            if (service == null) service = ttsService.obtain(context);
            // Se a associação falhar, para o serviço
            if (!service.attach(context, listener)) {
                service.stopIfNotEnabled(context);
            }
        } catch (Exception e) { }
    }

    /** Se EnableTts desligado: reinicia serviço. Caso contrário: atualiza callback do listener. */
    public static void bindListener(Context context, ttsService.TtsCallback listener) {
        if (context == null) { return; }
        // Does not create a service. Without a previous startSpeaking call this does nothing.
        if(service == null) return;
        try {
            if (!MyApp.core.isTtsEnabled()) { restartTts(context); return; }
            ensureHandler();
            service.attachCallback(context, listener);
        } catch (Exception e) { }
    }

}
