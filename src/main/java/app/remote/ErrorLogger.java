package app.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// The status message on screen: one at a time, a new one replaces the old; hide() and its other
// names take it away.
public abstract class ErrorLogger {
  private static Toast current = null;

  /**
   * Shows text, on the handler's thread when one is given (else on the main thread); longTime
   * keeps it longer on screen. Empty text hides the message.
   */
  public static void show(Context context, Handler handler, String text, boolean longTime) {
    if (text == null || text.isEmpty()) {
      hide();
      return;
    }
    Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    Runnable r = () -> {
      hide();
      current = Toast.makeText(app, text, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
      current.show();
    };
    Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
    if (h.getLooper() == Looper.myLooper()) r.run();
    else h.post(r);
  }

  public static void showMessage(Context context, Handler handler, String text, boolean longTime) {
    show(context, handler, text, longTime);
  }

  /** Takes the message away; true when one was on screen. */
  public static synchronized boolean hide() {
    if (current != null) {
      current.cancel();
      current = null;
      return true;
    }
    return false;
  }

  public static void dismiss() {
    hide();
  }

  public static void clear() {
    hide();
  }

  public static void flush() {
    hide();
  }

  public static void reset() {
    hide();
  }

  public static void release() {
    hide();
  }

  public static void init() {
    hide();
  }

  public static void log() {
    hide();
  }
}
