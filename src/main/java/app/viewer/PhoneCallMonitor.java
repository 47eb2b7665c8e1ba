/*
 * Watches the phone's call state and reports an incoming call and its later end to a dialog
 * callback. Callers first check or request the phone-state permission through the static helpers.
 * startListening then builds a monitor and registers its listener with the telephony service.
 * stopListening unregisters that same listener. Nearly every step catches its own exceptions, so
 * failures give false or null instead of throwing.
 */
package app.viewer;

import android.Manifest;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.BaseDialog;
import app.remote.PermissionHelper;
import app.settings3.ColorMode;

import com.alvario.easyview.R;

public class PhoneCallMonitor {
	public abstract static class CallStateListener extends PhoneStateListener {
	}

	/**
	 * The single listener registered by startListening; stopListening needs this exact instance to
	 * unregister it.
	 */
	private PhoneCallMonitor.CallStateListener listener = null;

	private ColorMode mode = ColorMode.TEXT;
	private BaseDialog callback = null;
	public static boolean enabled = false;

	/**
	 * Returns true only when the helper's result is 0; any exception counts as no permission.
	 */
	public static boolean checkPermission(AppCompatActivity context, boolean always){
		try{	
			return new PermissionHelper().requestMissingVarargs(context, always, Manifest.permission.READ_PHONE_STATE)==0;
		}catch(Exception ex){;}
		return false;
	}

	/**
	 * Any exception is swallowed, so the callback may never be called when the request fails.
	 */
	public static void requestPermission(AppCompatActivity context, PermissionHelper.PermissionCallback callback) {
		try{
			new PermissionHelper().showRationaleAndRequestVarargs(context, R.string.permission_read_phone_state_rationale, callback,
						Manifest.permission.READ_PHONE_STATE
						);
		}catch(Exception ex){;}
	}
	
	/**
	 * Always returns null, so a caller can write monitor = stopListening(ctx, monitor) to
	 * unregister and drop its reference in one step; a null monitor is a no-op.
	 */
	public static PhoneCallMonitor stopListening(AppCompatActivity context, PhoneCallMonitor monitor){
		if(monitor!=null){
			try{
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// LISTEN_NONE removes every event subscription this listener holds.
				manager.listen(monitor.listener, PhoneStateListener.LISTEN_NONE);
			}catch(Exception ex){;};
		}
		return null;
	}

	public static PhoneCallMonitor startListening(AppCompatActivity context, ColorMode mode, BaseDialog callback) {
		try
		{
			// Without the permission nothing is registered and the caller gets null, the same
			// result as any failure below.
			if(!checkPermission(context, true)){
				return null;
			}
	
			// The callback is stored on the monitor before registration, because the listener
			// reads monitor.callback each time an event arrives.
			final PhoneCallMonitor monitor = new PhoneCallMonitor();
			monitor.callback = callback;
			monitor.mode = mode;
			
			// create listener for phone state changed
			monitor.listener = new CallStateListener() {
				// Per-listener flag that pairs a ring with the idle state that follows it; an idle
				// state with no earlier ring, such as after an outgoing call, reports nothing.
				boolean inCall = false;

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					// callback on ringing.
					if (TelephonyManager.CALL_STATE_RINGING == state) {
						try{
							// The flag is set before the callback runs, so an exception inside
							// onRinging still leaves the later end of the call reported.
							this.inCall = true;
						if(monitor.callback!=null)
							monitor.callback.onRinging(incomingNumber);
						}catch(Exception ex){;}
					}
	
					// callback on end call, only after a ringing call.
					try{
						// Idle after ringing reports an end whether or not the call was answered:
						// RINGING then IDLE, and RINGING, OFFHOOK, IDLE, both reach onCallEnded
						// once; OFFHOOK by itself is ignored.
						if (TelephonyManager.CALL_STATE_IDLE == state) {
							if(this.inCall==true){
								// Clearing the flag first makes a repeated idle event report
								// nothing.
								this.inCall=false;
								if(monitor.callback!=null)
									monitor.callback.onCallEnded(incomingNumber);
							}							
						}
					}catch(Exception ex){;}					
					
				}
			};
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Registering for call-state events is what routes changes to onCallStateChanged
			// above.
			manager.listen(monitor.listener, PhoneStateListener.LISTEN_CALL_STATE);
			return monitor;
		}catch (Exception ex) { 
			return null;
		}
	}
}
