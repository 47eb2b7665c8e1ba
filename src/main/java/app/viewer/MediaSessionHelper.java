/*
 * Routes hardware and Bluetooth media keys to whichever reader mode registered last. Each mode
 * registers a SessionEntry; the newest sits at the front of a shared list, and only its callback
 * receives keys, through the MediaSession callback or handleKeyEvent. While an entry is active,
 * one shared MediaSession is kept in a playing state, and a muted AudioTrack is started on a
 * background thread and released shortly after by a main-looper handler. When releaseSessions
 * empties the list, the session is deactivated and both it and the track are released on separate
 * threads. All state is static.
 */
package app.viewer;

import media.MediaGuard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.alvario.easyview.MyApp;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.reader.options.ViewMode;
import app.remote.PermissionHelper;
import app.remote.ViewUtils;
import app.tts.TtsManager;

/*
 * 管理 MediaSession、静音音轨以及媒体按键回调
 */
public abstract class MediaSessionHelper {
	/**
	 * Set by the first allowActionWithin call, which also starts the extra 800 ms quiet period.
	 */
	public static boolean started = false; // 是否已经执行过一次
	// 新创建的条目插入列表最前面
	public static class SessionEntry {
		/**
		 * Mode the entry belongs to; indexOfSession matches on it by identity, and because
		 * addSession removes the old entry first, each mode has at most one entry.
		 */
		public ViewMode mode;
		/**
		 * Only an active entry at the front makes hasActiveSession true and exposes its callback.
		 */
		public boolean active;
		public MediaKeyHandler callback;

		public SessionEntry(ViewMode target, boolean want, MediaKeyHandler callback) {
			this.mode = ViewMode.AUTO;
			this.mode = target;
			this.active = want;
			this.callback = callback;
		}
	}

	/**
	 * Each method returns true when it consumed the key; the flag is true when called from
	 * handleKeyEvent and false from the MediaSession callback.
	 */
	public abstract static class MediaKeyHandler {
		public abstract boolean onVolumeUp(boolean kv);

		public abstract boolean onVolumeDown(boolean kv);

		public abstract boolean onNext(boolean kv);

		public abstract boolean onPrevious(boolean kv);

		public abstract boolean onPlay2(boolean kv);

		public abstract boolean onPause2(boolean kv);

		public void onKeyStart(boolean kv) {
		}
	}

	/**
	 * Raw list of SessionEntry with the newest at index 0; getActiveCallback and hasActiveSession
	 * look only at that first entry.
	 */
	private static final List sessions = new ArrayList();
	
	
	
	/**
	 * One session shared by all modes; created in registerSession and set to null before it is
	 * released.
	 */
	private static MediaSession mediaSession = null;
	private static AudioTrack silentTrack = null;

	/**
	 * Created once on the main looper by registerSession; it releases the silent track when the
	 * delayed message from playSilentTrack arrives.
	 */
	private static Handler releaseHandler = null;
	/**
	 * Background runner for playSilentTrack.
	 */
	private static final BackgroundTask executor = new BackgroundTask();
	/**
	 * Time of the last accepted key in ms; after the first call it lies 800 ms in the future.
	 */
	private static long lastActionTime = 0; // 上次按键时间

	/**
	 * Removes the mode's entry whether or not it is returned; the entry comes back only if it was
	 * active and had a callback and a session existed, otherwise null.
	 */
	public static SessionEntry takeSession(ViewMode targetMode) {
		if (!isEnabled())
			return null;

		try {
			int idx = indexOfSession(targetMode);
			if (idx >= 0) {
				SessionEntry entry = (SessionEntry) sessions.get(idx);
				sessions.remove(idx);
	
				if (entry != null && entry.active && mediaSession != null && entry.callback != null) {
					return entry;
				}
			}
		} catch (Exception ignored) {
		}
	
		return null;
	}

	static MediaSession getMediaSession() {
		return mediaSession;
	}

	static void setMediaSession(MediaSession ms) {
		mediaSession = ms;
	}

	static void keepAlive(Context context) {
		startSilentTrack(context);
	}

	/**
	 * Any old entry for the mode is removed first, and a new one goes to the front only when want
	 * is true, so want false just unregisters the mode.
	 */
	public static boolean addSession(ViewMode target, boolean want, MediaKeyHandler callback) {
		if (!isEnabled())
			return false;

		try {
			takeSession(target);
			if (!want) {
				return false;
			}
			sessions.add(0, new SessionEntry(target, want, callback));
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static boolean allowAction(boolean now) {
		return allowActionWithin(now, 100L);
	}

	/**
	 * Debounces key actions. Example with a 100 ms interval: the first call at t=1000 returns true
	 * and sets the mark to 1800. Calls at 1500 or 1850 are refused because their difference from
	 * 1800 is below 100. A call at 1950 is accepted and moves the mark to 1950.
	 */
	public static boolean allowActionWithin(boolean onceOnly, long minIntervalMs) {
		if (!started) {
			started = true;
			// 第一次操作后额外延时 800 毫秒
			lastActionTime = System.currentTimeMillis() + 800L;
			return true;
		}

		if (lastActionTime != 0 && System.currentTimeMillis() - lastActionTime < minIntervalMs) {
			return false;
		}
		lastActionTime = System.currentTimeMillis();
		return true;
	}

	/**
	 * A false flag skips the check and returns true; otherwise both BLUETOOTH and BLUETOOTH_ADMIN
	 * must pass, and an exception counts as denied.
	 */
	public static boolean checkBluetoothPermission(AppCompatActivity activity, boolean now) {
		if (!now)
			return true;
		if (!isEnabled())
			return true;
		try {
			if (!PermissionHelper.checkPermission(activity, Manifest.permission.BLUETOOTH, now))
				return false;
			return PermissionHelper.checkPermission(activity, Manifest.permission.BLUETOOTH_ADMIN, now);
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Needs the two older Bluetooth permissions to pass; the connect request is made only on
	 * Android 12 and later and only when isBtWait is set.
	 */
	public static boolean checkBluetoothConnectPermission(AppCompatActivity activity, boolean now) {
		if (!now)
			return true;
		if (!isEnabled())
			return true;
	
		try {
			if (!checkBluetoothPermission(activity, true))
				return false;
	
			// 请求 BLUETOOTH_CONNECT 权限，结果不影响返回值
			if (MyApp.instance.isBtWait() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				PermissionHelper.checkPermission(activity, Manifest.permission.BLUETOOTH_CONNECT, true);
			}
		} catch (Exception ignored) {
			return false;
		}
	
		return true;
	}

	/**
	 * Removes the mode's entry and tears everything down only when no entries remain. The session
	 * is detached and deactivated here but released on a new thread, and the field is cleared
	 * first so later calls cannot reuse it.
	 */
	public static void releaseSessions(ViewMode mode) {
		if (!isEnabled())
			return;

		try {
			takeSession(mode);
			if (sessions.isEmpty()) {
				if (isEnabled()) {
					try {
						if (mediaSession != null) {
							try {
								mediaSession.setCallback(null);
								mediaSession.setActive(false);
							} catch (Exception ignored) {
							}
							final MediaSession final_mediaSession = mediaSession;
							mediaSession = null;
							new Thread(() -> {
								releaseMediaSession(final_mediaSession);
							}).start();
						}
					} catch (Exception ignored) {
					}
				}
	
				mediaSession = null;
	
				releaseSilentTrack();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Clears the field before stop and release run on a new thread, so a later playSilentTrack
	 * builds a fresh track.
	 */
	private static void releaseSilentTrack() {
		if (!isEnabled())
			return;

		try {
			if (silentTrack == null) {
				return;
			}
	
			AudioTrack track = silentTrack;
			silentTrack = null;
			new Thread(() -> {
				releaseAudioTrack(track);
			}).start();
		} catch (Exception ignored) {
		} finally {
			silentTrack = null;
		}
	}

	public static int getIdleState(Context context) {
		return 0;
	}

	public static MediaKeyHandler getActiveCallback() {
		if (!isEnabled())
			return null;

		try {
			if (sessions.isEmpty()) {
				return null;
			}
			if (!((SessionEntry) sessions.get(0)).active) {
				return null;
			}
			return ((SessionEntry) sessions.get(0)).callback;
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Linear search from the front; -1 when the mode has no entry.
	 */
	public static int indexOfSession(ViewMode mode) {
		if (!isEnabled())
			return -1;
		try {
			for (int i = 0; i < sessions.size(); i++) {
				if (((SessionEntry) sessions.get(i)).mode == mode) {
					return i;
				}
			}
		} catch (Exception ignored) {
		}
		return -1;
	}

	/**
	 * Posts its work to the UI thread. A mode that already had a usable entry is re-added; if
	 * still wanted and a session existed, the session is kept alive and reactivated. Otherwise the
	 * new entry is added, and when no active entry remains the mode's resources are released. An
	 * active front entry leads to building the session, its playing state and key callback, and
	 * then the silent track and activation.
	 */
	public static void registerSession(Activity activity, ViewMode mode, boolean wantActive, MediaKeyHandler callback) {
		if (!isEnabled())
			return;

		try {

			if (releaseHandler == null) {
				releaseHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(Message myMsg) {
						Message m = new Message();
						m.copyFrom(myMsg);
						
						// Only the code sent by playSilentTrack releases the track; returning
						// false leaves the handler's default handling in place.
						if (m.what == 38317) {
							releaseSilentTrack();
						}
						return false;
					}
				});
			}

			final Context appContext = activity.getApplicationContext();
			ThreadUtils.runOnUi(activity, new Runnable() {
				@Override
				public void run() {
					try {
						if (!isEnabled()) {
							return;
						}
						// 移除数据
					boolean sysBt = (MediaSessionHelper.getMediaSession() != null);
					// sysBt records whether a session existed before the entries change;
					// takeSession removes the mode's entry either way.
					if (MediaSessionHelper.takeSession(mode) != null) {
						if (MediaSessionHelper.addSession(mode, wantActive, callback)) {
							if (sysBt && MediaSessionHelper.getMediaSession() != null) {
								MediaSessionHelper.keepAlive(appContext);
								MediaSessionHelper.getMediaSession().setActive(true);
							}
						} else if (!MediaSessionHelper.hasActiveSession()) {
							MediaSessionHelper.releaseSessions(mode);
						}

						return;
					}
						
					if (!MediaSessionHelper.addSession(mode, wantActive, callback)) {
						if (!MediaSessionHelper.hasActiveSession()) {
							MediaSessionHelper.releaseSessions(mode);
						}

						return;
					}
						

					if (!MediaSessionHelper.hasActiveSession()) {
						MediaSessionHelper.releaseSessions(mode);
						return;
					}


				{
					// The session is created lazily and reused by later registrations.
					if (MediaSessionHelper.getMediaSession() == null) {
						MediaSessionHelper.setMediaSession(new MediaSession(appContext, appContext.getPackageName()));
					}

					// Advertises a playing state with the listed transport actions, so play,
					// pause, skip and related commands can be delivered to this session.
					PlaybackState state = new PlaybackState.Builder()
					.setActions(PlaybackState.ACTION_PLAY | // start play
							PlaybackState.ACTION_PAUSE | // pause play
							PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | // stop
							PlaybackState.ACTION_FAST_FORWARD | // 快进
							PlaybackState.ACTION_REWIND | // 快退
							PlaybackState.ACTION_SKIP_TO_PREVIOUS | // 上一个
							PlaybackState.ACTION_SKIP_TO_NEXT) // 下一个
					.setState(PlaybackState.STATE_PLAYING, 0L, 1.0f).build();
					MediaSessionHelper.getMediaSession().setPlaybackState(state);
			}
				

					if (MediaSessionHelper.isEnabled()) {
						MediaSessionHelper.getMediaSession().setCallback(new MediaSession.Callback() {
							@Override
							public void onFastForward() {
								super.onFastForward();
							}

							@Override
							public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
								// Only key-down events of media button intents are dispatched;
								// anything a callback does not consume, and every key-up, falls
								// through to the default handling.
								if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {
									KeyEvent keyEvent = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
									if (keyEvent == null)
										return super.onMediaButtonEvent(mediaButtonIntent);
							
									int keyCode = keyEvent.getKeyCode();

									int action = keyEvent.getAction();
									if (action == KeyEvent.ACTION_DOWN) {
										switch (keyCode) {
										case KeyEvent.KEYCODE_VOLUME_UP:
											if (MediaSessionHelper.getActiveCallback() != null) {
											if (MediaSessionHelper.getActiveCallback().onVolumeUp(false))
												return true;
										}
											break;
										case KeyEvent.KEYCODE_VOLUME_DOWN:
											if (MediaSessionHelper.getActiveCallback() != null) {
											if (MediaSessionHelper.getActiveCallback().onVolumeDown(false))
												return true;
										}
											break;
										// With play toggling on, a pause key acts as play and is
										// swallowed while TTS is on; otherwise it goes to
										// onPause2.
										case KeyEvent.KEYCODE_MEDIA_PAUSE:
											// A blocked guard hands the key to the default
											// handling untouched.
											if (MediaGuard.isBlocked()) {
												return super.onMediaButtonEvent(mediaButtonIntent);
											}

											if (MyApp.instance.isBtPlayToggle()) {
												if (TtsManager.isTtsEnabled()) {
													return true;
												}
												if (MediaSessionHelper.getActiveCallback() != null) {
												if (MediaSessionHelper.getActiveCallback().onPlay2(false))
													return true;
											}
											} else {
												if (MediaSessionHelper.getActiveCallback() != null) {
												if (MediaSessionHelper.getActiveCallback().onPause2(false))
													return true;
											}
											}

											break;
										case KeyEvent.KEYCODE_MEDIA_PLAY:

											if (MediaGuard.isBlocked()) {
												return super.onMediaButtonEvent(mediaButtonIntent);
											}

											// Both branches treat play the same way: swallowed
											// while TTS is on, otherwise passed to onPlay2.
											if (MyApp.instance.isBtPlayToggle()) {
												if (TtsManager.isTtsEnabled()) {
													return true;
											}
												if (MediaSessionHelper.getActiveCallback() != null) {
												if (MediaSessionHelper.getActiveCallback().onPlay2(false))
													return true;
													}
											} else {
												if (TtsManager.isTtsEnabled()) {
													return true;
											}
												if (MediaSessionHelper.getActiveCallback() != null) {
												if (MediaSessionHelper.getActiveCallback().onPlay2(false)) {
													return true;
												}
											}
										}
											break;
										case KeyEvent.KEYCODE_MEDIA_NEXT:
											if (MediaSessionHelper.getActiveCallback() != null) {
											if (MediaSessionHelper.getActiveCallback().onNext(false))
												return true;
										}
											break;
										case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
											if (MediaSessionHelper.getActiveCallback() != null) {
											if (MediaSessionHelper.getActiveCallback().onPrevious(false))
												return true;
										}
											break;
										default:
											break;
										}
									}
							
									// Key-up only notifies onKeyStart and then continues to the
									// default handling.
									if (action == KeyEvent.ACTION_UP) {
										if (MediaSessionHelper.getActiveCallback() != null) {
										MediaSessionHelper.getActiveCallback().onKeyStart(false);
									}
									}
								}

								return super.onMediaButtonEvent(mediaButtonIntent);
							}

							/**
							 * 播放媒体
							 */
							@Override
							public void onPlay() {
								// While TTS is on, play commands are consumed without reaching the
								// callback.
								if (TtsManager.isTtsEnabled()) {
									return;
								}

								if (MediaSessionHelper.getActiveCallback() != null) {
									if (MediaSessionHelper.getActiveCallback().onPlay2(false)) {
										return;
									}
									}

								super.onPlay();
							}

							/*
							 * 暂停播放
							 */
							@Override
							public void onPause() {
								if (MediaSessionHelper.getActiveCallback() != null) {
									if (MediaSessionHelper.getActiveCallback().onPause2(false)) {
										return;
									}
									}

								super.onPause();
							}

							@Override
							public void onSkipToNext() {
								if (MediaSessionHelper.getActiveCallback() != null) {
									if (MediaSessionHelper.getActiveCallback().onNext(false)) {
										return;
									}
									}

								super.onSkipToNext();
							}

							@Override
							public void onSkipToPrevious() {
								if (MediaSessionHelper.getActiveCallback() != null) {
									if (MediaSessionHelper.getActiveCallback().onPrevious(false)) {
										return;
									}
									}

								super.onSkipToPrevious();
							}

							@Override
							public void onRewind() {
								super.onRewind();
							}

							@Override
							public void onStop() {
								super.onStop();
							}

						});
				}
				
					
						// Starts the silent track and activates the session; a new entry reaches
						// here only when the front entry is active.
						MediaSessionHelper.keepAlive(appContext);
						MediaSessionHelper.getMediaSession().setActive(true);
					} catch (Exception ignored) {
				}
					
				}
			});
		} catch (Exception ignored) {
		}
	}

	public static boolean hasActiveSession() {
		if (!isEnabled())
			return false;
		try {
			if (sessions.isEmpty())
				return false;
			return ((SessionEntry) sessions.get(0)).active;
		} catch (Exception ignored) {
			return false;
		}
}

	public static boolean isEnabled() {
		return true;
	}

	private static void releaseMediaSession(MediaSession toRelease) {
		try {
			if (toRelease != null) {
				toRelease.release(); // release
			}
		} catch (Exception ignored) {
		}
	}

	private static void releaseAudioTrack(AudioTrack track) {
		try {
			track.stop();
		} catch (Exception ignored) {
		}

		try {
			track.release();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Builds the muted 44.1 kHz stereo 16-bit streaming track once and restarts it on later calls;
	 * the finally block schedules its release 100 ms later even when creation fails.
	 */
	private static void playSilentTrack(Context context) {
		try {
			// 播放16位双声道的 PCM 静音音频
			if (silentTrack == null) {
				silentTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
						AudioTrack.MODE_STREAM);

				silentTrack.setVolume(0.0f);
			} else {
				try {
					silentTrack.stop();
				} catch (Exception ignored) {
				}
			}

			silentTrack.play();

			getIdleState(context);
		} catch (Exception ignored) {
		} finally {
			// 延时发送 38317 消息，由 releaseHandler 释放静音音轨
			ViewUtils.sendDelayed(releaseHandler, 38317, 100L);
		}
	}

	// 将按键分发给当前激活的回调
	public static boolean handleKeyEvent(int code, KeyEvent event) {
		if (!isEnabled())
			return false;

		if (getActiveCallback() == null) {
			return false;
		}

		// onKeyStart fires first. The loop makes two passes: the first uses the given code, the
		// second the event's own key code. For example, code 0 with a VOLUME_UP event reaches
		// onVolumeUp(true) on the second pass. No match in either pass returns false, as does any
		// exception.
		try {
			getActiveCallback().onKeyStart(false);

			for (int i = 0; i < 2; i++) {
				if (i > 0) {
					code = event.getKeyCode();
				}
				switch (code) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					return getActiveCallback().onVolumeUp(true);
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					return getActiveCallback().onVolumeDown(true);
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					if (MediaGuard.isBlocked()) {
						return false;
					}

					return getActiveCallback().onPause2(true);
				case KeyEvent.KEYCODE_MEDIA_PLAY:

					if (MediaGuard.isBlocked()) {
						return false;
					}
					// Play is consumed while TTS is on, matching the session callback.
					if (TtsManager.isTtsEnabled()) {
						return true;
					}
					return getActiveCallback().onPlay2(true);
				case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					return getActiveCallback().onNext(true);
				case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					return getActiveCallback().onPrevious(true);
				default:
					break;
				}
			}

			return false;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * 在后台线程播放静音音轨
	 */
	private static void startSilentTrack(Context context) {
		if (!isEnabled())
			return;

		// Without an active front entry, a running track is released first; the new play still
		// runs on the executor.
		if (!hasActiveSession()) {
			releaseSilentTrack();
		}
		try {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					MediaSessionHelper.playSilentTrack(context);
				}
			};

			executor.execute(task);
		} catch (Exception ignored) {
		}
	}
}
