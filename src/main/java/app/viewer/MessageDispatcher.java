/*
 * Turns AppMessage codes into toasts, progress changes and on-screen messages. postMessage lazily
 * builds one main-looper Handler tied to a ViewMode and sends the code to it. That handler's
 * callback maps the code back with AppMessage.fromValue and runs handleMessage. The show and
 * notify methods all funnel into showTextMessage, which filters by the configured level, expands
 * templates and hands the text to ErrorLogger. A change of mode discards the handler, so the next
 * post creates a new one.
 */
package app.viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import app.remote.ActivityTracker;
import app.remote.ErrorLogger;
import app.remote.ViewUtils;
import app.reader.options.ViewMode;
import app.settings3.AppMessage;
import app.settings3.LogLevel;

public abstract class MessageDispatcher {
	/**
	 * Shared handler; null until initHandler runs, and null again after a release or a mode
	 * change.
	 */
	private static Handler handler;
	private static ViewMode mode = ViewMode.NONE;
	
	// 释放当前模式的资源
	public static void releaseForMode(ViewMode newMode) {
		// Acts when asked for NONE or for the mode that owns the handler; any other mode leaves
		// the handler in place.
		if (newMode == ViewMode.NONE || newMode == mode) {
			try {
				if (handler != null) {
					// The handler is built on the main looper, so this quit call is attempted on
					// the main looper. The finally block clears the state whether or not the call
					// succeeds.
					// Android refuses to quit the main looper (it throws); only another looper is quit.
					if (handler.getLooper() != Looper.getMainLooper())
					handler.getLooper().quit();
				}
			} catch (Exception ignored) {
			} finally {
				handler = null;
				mode = ViewMode.NONE;
			}
		} else {
			return;
		}
	}

	/**
	 * Unlike releaseForMode, this clears the handler only when the mode differs, so repeated posts
	 * from one mode keep reusing it.
	 */
	public static void resetForMode(ViewMode newMode) {
		if (newMode == mode) {
			return;
		}

		try {
			if (handler != null) {
				if (handler.getLooper() != Looper.getMainLooper())
				handler.getLooper().quit();
			}
		} catch (Exception ignored) {
		} finally {
			handler = null;
			mode = ViewMode.NONE;
		}
	}

	/**
	 * Returns true when the message was consumed. WM_MSG_PROGRESS_SHOW stops speech but still
	 * returns false, as do unlisted codes, so the Handler's own handling runs afterwards.
	 */
	public static boolean handleMessage(Context context, Message m, AppMessage lmsg) {
		switch (lmsg) {
		case WM_MSG_PROGRESS_DELAY_NOW:
			MyApp.instance.showToastWithDelay(context, 500);
			return true;
		case WM_MSG_PROGRESS_DELAY:
			int intValue = 0;
			try {
				// The delay arrives as the string extra "time". For example, 300 shows a toast
				// after 300 ms, while 0, a missing value or unparsable text falls back to
				// showLongToast.
				intValue = Integer.parseInt(m.getData().getString("time", "0"));
			} catch (Exception ignored) {
			}
			if (intValue > 0) {
				MyApp.instance.showToastWithDelay(context, intValue);
			} else
				MyApp.instance.showLongToast(context);
			return true;
		case WM_MSG_PROGRESS_DELAY_THUMB:
			MyApp.instance.showShortToast(context);
			return true;
		case WM_MSG_PROGRESS_DELAY_NETWORK:
			MyApp.instance.showToastWithResId(context, R.string.txt_network_connecting, 200);
			return true;
		case MSG_WAIT_DOWNLOAD:
			MyApp.instance.showToastWithResId(context, R.string.txt_wait_download, 1700);
			return true;
		case WM_MSG_PROGRESS_SHOW:
			MyApp.instance.stopSpeech();
			break;
		case WM_MSG_PROGRESS_DELAY_CLOSE:
			MyApp.instance.closeProgress();
			return true;
		case MSG_HIDE:
			ErrorLogger.hide();
			return true;
		case MSG_WAIT_CONNECT:
			showSystemResource(context, R.string.err_wait_connect);
			return true;
		case MSG_CONNECT_ERROR:
			MyApp.instance.postSimpleMessage(lmsg.getValue());
			MyApp.instance.enterPlayMode(context);
			return true;
		case MSG_ERROR_NETWORK_SCAN:
			showErrorResource(context, R.string.err_network_not_found, false);
			return true;
		default:
			break;
		}
		return false;
	}

	public static void hideProgress() {
		ErrorLogger.hide();
	}

	/**
	 * resetForMode first drops a handler from another mode; a new one is built only when none
	 * remains, and its mode is recorded with it.
	 */
	public static void initHandler(Context context, ViewMode newMode) {
		try {
			resetForMode(newMode);
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message myMsg) {
						try {
							Message m = new Message();
							// Works on a copy of the message; any exception inside returns false
							// instead of propagating.
							m.copyFrom(myMsg);
							AppMessage lmsg = AppMessage.fromValue(m.what);

							if (MessageDispatcher.handleMessage(context, m, lmsg)) {
								return true;
							}
						} catch (Exception ignored) {
						}
						// 如果没有找到，继续 父对象继续处理
						return false;
					}
				});

				mode = newMode;
			}
		} catch (Exception ignored) {
		}
	}

	public static void postMessage(Context context, ViewMode nowMode, AppMessage msg) {
		postMessageDelayed(context, nowMode, msg, 0);
	}

	/**
	 * The delay is not a posting delay: it is packed with the "time" key and read back by the
	 * WM_MSG_PROGRESS_DELAY case.
	 */
	public static void postMessageDelayed(Context context, ViewMode nowMode, AppMessage msg, int delay) {
		try {
			initHandler(context, nowMode);
			String[] extras = new String[] { "time", String.valueOf(delay) };
			ViewUtils.sendWithExtras(handler, msg.getValue(), extras);
		} catch (Exception ignored) {
		}
	}

	public static void showLevelResource(Context context, LogLevel level, int resId) {
		showResourceMessage(context, level, resId, true);
	}

	public static void showLevelResourceFlagged(Context context, LogLevel level, int resId, boolean z) {
		showResourceMessage(context, level, resId, z);
	}

	public static void showLevelText(Context context, LogLevel level, String text) {
		showTextMessage(context, level, text, true);
	}

	public static void showLevelTextFlagged(Context context, LogLevel level, String text, boolean flag) {
		showTextMessage(context, level, text, flag);
	}

	public static void showErrorResource(Context context, int resId, boolean flag) {
		showResourceMessage(context, LogLevel.ERROR, resId, flag);
	}

	public static void showNormalResource(Context context, int resId) {
		showNormalResourceFlagged(context, resId, true);
	}

	public static void showNormalResourceFlagged(Context context, int resId, boolean flag) {
		showResourceMessage(context, LogLevel.NORMAL, resId, flag);
	}

	public static void showSystemResource(Context context, int resId) {
		showSystemResourceFlagged(context, resId, true);
	}

	public static void showSystemResourceFlagged(Context context, int resId, boolean flag) {
		showResourceMessage(context, LogLevel.SYSTEM, resId, flag);
	}

	private static void showResourceMessage(Context context, LogLevel level, int resId, boolean flag) {
		try {
			// A non-positive resource id hides the current message instead of showing one.
			if (resId <= 0) {
				ErrorLogger.hide();
				return;
			}
			String text = ViewUtils.getResString(context, resId);

			showTextMessage(context, level, text, flag);
		} catch (Exception ignored) {
		}
	}

	private static void showTextMessage(Context context, LogLevel level, String text, boolean flag) {
		try {
			// Null or empty text hides the current message.
			if (text == null || text.isEmpty()) {
				ErrorLogger.hide();
				return;
			} else {
				// When the configured level is ERROR, only ERROR and SYSTEM messages are shown; a
				// NORMAL message then just hides the current one.
				LogLevel tmp = MyApp.instance.getMessageLevel();
				// 仅显示错误级别时，忽略普通级别的消息
				if (tmp == LogLevel.ERROR && level != LogLevel.ERROR) {
					if (level != LogLevel.SYSTEM) {
						ErrorLogger.hide();
						return;
					}
				}

				text = MyApp.instance.expandTemplate(context, text);

				// 文本或图像浏览时改用辅助句柄
				Handler h = MyApp.instance.getMainHandler();
				// Text and image viewing both use the text handler; everything else uses the main
				// handler.
				if (ActivityTracker.isTextViewing()) {
					h = MyApp.instance.getTextHandler();
				} else if (ActivityTracker.isImageViewing()) {
					h = MyApp.instance.getTextHandler();
				}
				
				ErrorLogger.show(context, h, text, flag);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The methods from here on are aliases; the variants without a flag pass true.
	 */
	public static void show(Context context, LogLevel level, String text) {
		showLevelText(context, level, text);
	}

	public static void showToast(Context context, LogLevel level, int resId) {
		showLevelResource(context, level, resId);
	}

	public static void showToast(Context context, LogLevel level, int resId, boolean flag) {
		showLevelResourceFlagged(context, level, resId, flag);
	}

	public static void showMessage(Context context, LogLevel level, int resId) {
		showLevelResource(context, level, resId);
	}

	public static void showText(Context context, LogLevel level, String text, boolean flag) {
		showLevelTextFlagged(context, level, text, flag);
	}

	public static void notifyRes(Context context, LogLevel level, int resId, boolean flag) {
		showLevelResourceFlagged(context, level, resId, flag);
	}

	public static void notifyResDefault(Context context, LogLevel level, int resId) {
		showLevelResource(context, level, resId);
	}

	public static void notifyText(Context context, LogLevel level, String text, boolean flag) {
		showLevelTextFlagged(context, level, text, flag);
	}

	/** The progress message goes away. */
	public static void dismiss() {
		hideProgress();
	}
}
