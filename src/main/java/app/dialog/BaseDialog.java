package app.dialog;

/**
 * Receives the phone call events of PhoneCallMonitor: a ringing call, and the return to idle after
 * a call that rang (the reader pauses speech on the first and resumes it on the second).
 */
public interface BaseDialog {

    void onRinging(String number);

    void onCallEnded(String number);
}
