package com.samsung.android.sdk.penremote;

import com.samsung.android.sdk.SsdkVendorCheck;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.samsung.android.feature.SemFloatingFeature;

/**
 * The SpenRemote class manages the connection between your application and the S Pen
 * remote service by providing methods to open and close a connection. <br><br>
 * The result of {@link #connect} is delivered through {@link ConnectionResultCallback};
 * on success the callback receives the instance of {@link SpenUnitManager}.<br>
 * Connection state changes are delivered through {@link ConnectionStateChangeListener}.
 * @see ConnectionStateChangeListener
 */

public class SpenRemote {
    public static class Error {
        public static final int UNSUPPORTED_DEVICE = -1;
        public static final int CONNECTION_FAILED = -2;
        public static final int UNKNOWN = -100;

        private Error() {
        }
    }

    /**
     * The State class defines the connection states between this device and the S Pen remote service.
     */
    public static class State {
        /**
         * This state indicates you succeeded in setting up connection with the S Pen.
         */
        public static final int CONNECTED = 0;

        /**
         * This state indicates the connection was closed by {@link SpenRemote#disconnect}.
         */
        public static final int DISCONNECTED = -1;
        /**
         * This state indicates the connection to the service was lost unexpectedly.
         */
        public static final int DISCONNECTED_BY_UNKNOWN_REASON = -2;

        private State() {
        }
    }

    /**
     * The ConnectionStateChangeListener interface must be implemented by the app.
     * The onChange method is called when a connection state is changed.
     * To register a ConnectionStateChangeListener callback function,
     * use {@link SpenRemote#setConnectionStateChangeListener}.
     */
    public interface ConnectionStateChangeListener {
        public void onChange(int state);
    }

    /**
     * The ConnectionResultCallback interface must be implemented by the app.
     * When the onSuccess method is called, it contains the instance of {@link SpenUnitManager}
     * which is used to obtain an instance of {@link SpenUnit}
     * for each type of connected S Pen unit.
     *
     * @see SpenUnitManager
     */
    public interface ConnectionResultCallback {
        /**
         * when a connection is successful, the onSuccess method is called,
         * and then it contains the instance of {@link SpenUnitManager}.
         * @param spenUnitManager instance of {@link SpenUnitManager}
         */
        public void onSuccess(SpenUnitManager spenUnitManager);

        /**
         * when a connection can not be made successfully, the onFailure method is called
         * with the following errorCode. There are two causes of failed connections.
         * <br>
         * 1) It is not a supported device. <br>
         * errorCode : {@link Error} #UNSUPPORTED_DEVICE <br>
         * 2) It cannot be connected to the Bluetooth S Pen service. <br>
         * errorCode : {@link Error} #CONNECTION_FAILED <br>
         * @param errorCode returned by internal errors
         */
        public void onFailure(int errorCode);
    }

    private static final String TAG = "SM_SDK";

    private static final String BIND_PACKAGE_NAME = "com.samsung.android.service.aircommand";
    private static final String BIND_COMPONENT_NAME = "com.samsung.android.service.aircommand.remotespen.external.RemoteSpenBindingService";
    private static final String EXTRA_BINDER_TYPE = "binderType";
    private static final String EXTRA_CLIENT_VERSION = "clientVersion";
    private static final String EXTRA_CLIENT_PACKAGE_NAME = "clientPackageName";
    private static final int BINDER_TYPE_AIDL_3RD_PARTY = 2;
    private static final int SDK_VERSION = 0x01000001;

    private static final String FEATURE_BUTTON = "button";
    private static final String FEATURE_AIR_MOTION = "airmotion";

    /**
     * This feature type is used to get an instance of
     * the {@link SpenUnit} class for an S Pen button unit.
     */
    public static final int FEATURE_TYPE_BUTTON = 0;

    /**
     * This feature type is used to get an instance of
     * the {@link SpenUnit} class for an S Pen air motion unit.
     */
    public static final int FEATURE_TYPE_AIR_MOTION = 1;

    private boolean[] mSupportedFeature;
    private boolean mIsFeaturesChecked = false;

    private ConnectionStateChangeListener mConnectionStateChangeListener;
    private ISPenRemoteService mSpenRemoteService;
    private boolean mShouldUnbind = false;

    private ConnectionResultCallback mConnectionResultCallback;
    private Handler mHandler = new Handler();

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder services) {
            Log.d(TAG, "SpenRemoteService : Connected!");
            // A null binder counts as a failed connection: neither the service nor the CONNECTED
            // state is recorded.
            if (services == null) {
                if (mConnectionResultCallback != null) {
                    mConnectionResultCallback.onFailure(Error.CONNECTION_FAILED);
                }
                return;
            }
            // The binder is stored before the callback runs, so getUnit() on the manager handed to
            // onSuccess already sees a live service.
            mSpenRemoteService = ISPenRemoteService.Stub.asInterface(services);
            // Handing over a new service also clears the cached units, so units fetched from an
            // earlier connection are never handed out again.
            SpenUnitManager spenUnitManager = SpenUnitManager.getInstance();
            spenUnitManager.setSpenRemoteService(mSpenRemoteService);

            if (mConnectionResultCallback != null) {
                mConnectionResultCallback.onSuccess(spenUnitManager);
            }
            // The result callback runs directly on this thread, while the state change is posted,
            // so onSuccess always comes before the CONNECTED notification.
            sendConnectionState(State.CONNECTED);
        }

        // Only the system calls this, when the bound process dies; the binding itself stays, so
        // mShouldUnbind stays true and disconnect() still has to unbind.
        public void onServiceDisconnected(ComponentName className) {
            mSpenRemoteService = null;
            // Clearing the manager's service makes getUnit() return null until a new connection
            // arrives.
            SpenUnitManager.getInstance().setSpenRemoteService(null);
            Log.d(TAG, "SpenRemoteService : Disconnected!");
            sendConnectionState(State.DISCONNECTED_BY_UNKNOWN_REASON);
        }
    };

    /**
     * The holder class makes the singleton lazy and thread-safe through class initialisation.
     */
    private static class SingletonHelper {
        private static final SpenRemote INSTANCE = new SpenRemote();
    }

    private SpenRemote() {
    }

    /**
     * Retrieves the singleton SpenRemote instance.
     *
     * @return SpenRemote instance
     */
    public static SpenRemote getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private boolean isAirCommandExisted(Context context) {
        try {
            context.getPackageManager()
                    .getPackageInfo(BIND_PACKAGE_NAME,
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Could not find S Pen Framework");
            return false;
        }
        return true;
    }

    /**
     * Types beyond the cached array report false rather than throwing.
     */
    private boolean isSupportedFeature(int type) {
        loadSupportedFeatures();

        if (mSupportedFeature == null) {
            return false;
        }
        if (type >= mSupportedFeature.length) {
            return false;
        }
        return mSupportedFeature[type];
    }

    private void loadSupportedFeatures() {
        if (mIsFeaturesChecked) {
            return;
        }
        // The flag is set before the lookup, so the spec is read at most once per process; later
        // calls reuse whatever array, or null, this first pass leaves.
        mIsFeaturesChecked = true;

        SemFloatingFeature floating = SemFloatingFeature.getInstance();
        String supportedFeatureList = floating.getString(
                "SEC_FLOATING_FEATURE_COMMON_CONFIG_BLE_SPEN_SPEC", "");

        // An empty spec string still splits into one empty element, so the length check below only
        // fires when the string holds nothing but commas; such a string makes split() return an
        // empty array.
        String features[] = supportedFeatureList.split(",");
        if (features.length == 0) {
            mSupportedFeature = null;
            return;
        }
        mSupportedFeature = new boolean[FEATURE_TYPE_AIR_MOTION + 1];
        // Entries are matched exactly, without trimming, so a name with surrounding spaces sets no
        // flag; unknown names are ignored.
        for (String feature : features) {
            if (FEATURE_BUTTON.equals(feature)) {
                mSupportedFeature[FEATURE_TYPE_BUTTON] = true;
            } else if (FEATURE_AIR_MOTION.equals(feature)) {
                mSupportedFeature[FEATURE_TYPE_AIR_MOTION] = true;
            }
        }
    }

    private void sendConnectionErrorResult(final int errorResult) {
        // Posting keeps onFailure off the caller's stack, so it is never called from inside
        // connect() itself; it runs on the Looper of the thread that created this singleton.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectionResultCallback != null) {
                    mConnectionResultCallback.onFailure(errorResult);
                }
            }
        });
    }

    private void sendConnectionState(final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectionStateChangeListener != null) {
                    mConnectionStateChangeListener.onChange(state);
                }
            }
        });
    }

    private void startServiceBind(Context context) {
        Log.d(TAG, "bind SpenRemoteService");

        try {
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName(BIND_PACKAGE_NAME, BIND_COMPONENT_NAME);
            serviceIntent.putExtra(EXTRA_BINDER_TYPE, BINDER_TYPE_AIDL_3RD_PARTY);
            serviceIntent.putExtra(EXTRA_CLIENT_VERSION, SDK_VERSION);
            serviceIntent.putExtra(EXTRA_CLIENT_PACKAGE_NAME, context.getPackageName());
            context.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            // Set only when bindService() did not throw, so disconnect() calls unbindService()
            // only for a binding that was actually requested.
            mShouldUnbind = true;
        } catch (SecurityException e) {
            Log.e(TAG, "Add com.samsung.android.sdk.penremote.BIND_SPEN_REMOTE permission");
        }
    }

    private void stopServiceBind(Context context) {
        if (mShouldUnbind) {
            Log.d(TAG, "unbind SpenRemoteService");
            // Listeners are removed while the binder can still carry the unregister calls, before
            // the connection is dropped.
            SpenUnitManager.getInstance().unregisterSpenEventListeners();
            context.unbindService(mConnection);
            mShouldUnbind = false;
            // DISCONNECTED is reported only for a binding made by this class; calling disconnect()
            // twice sends it once.
            sendConnectionState(State.DISCONNECTED);
        }
    }

    /**
     * Gets the SpenRemote version code.
     *
     * @return integer value of internal SpenRemote version code
     */
    public int getVersionCode() {
        return SDK_VERSION;
    }

    /**
     * Gets the SpenRemote version as a String.
     *
     * @return  String value of SpenRemote version
     */
    public String getVersionName() {
        return String.format("%d.%d.%d",
                1, 0, 1);
    }

    /**
     * Checks whether this device supports the S Pen remote service and binds to it.
     * The result is delivered to the given callback. Only an Activity context is allowed.
     */
    public void connect(
            Context context,
            ConnectionResultCallback callback
    ) {
        Log.d(TAG, "SPen Remote SDK version : " + getVersionName());

        if (context == null) {
            throw new IllegalArgumentException("context is null.");
        }

        // Only an Activity is accepted, so the binding follows that Activity, which must be the
        // same context later passed to disconnect().
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Activity context is only allowed.");
        }

        // The callback is stored before the checks, so failures on the early-return paths reach
        // it as well.
        mConnectionResultCallback = callback;

        if (!SsdkVendorCheck.isSamsungDevice()) {
            Log.e(TAG, "This is not Samsung device.");
            sendConnectionErrorResult(Error.UNSUPPORTED_DEVICE);
            return;
        }
        if (!isAirCommandExisted(context)) {
            Log.e(TAG, "This device does not support S Pen.");
            sendConnectionErrorResult(Error.UNSUPPORTED_DEVICE);
            return;
        }

        // This check returns early; on devices without this floating feature, no bind is
        // attempted.
        SemFloatingFeature floating = SemFloatingFeature.getInstance();
        if (!floating.getBoolean(
                "SEC_FLOATING_FEATURE_COMMON_SUPPORT_BLE_SPEN")) {
            Log.e(TAG, "This device does not support SPen Remote.");
            sendConnectionErrorResult(Error.UNSUPPORTED_DEVICE);
            return;
        }

        // Both this call and isFeatureEnabled() read the same cached spec, so the first of them
        // fixes the result.
        loadSupportedFeatures();
        if (mSupportedFeature == null) {
            Log.e(TAG, "This device does not support SPen Remote features.");
            sendConnectionErrorResult(Error.UNSUPPORTED_DEVICE);
            return;
        }

        startServiceBind(context);
    }

    /**
     * Disconnects from the S Pen remote service.
     * All registered {@link SpenEventListener}s are unregistered.
     *
     * @param context the Context used to connect.
     */
    public void disconnect(Context context) {
        stopServiceBind(context);
    }

    /**
     * Checks whether this app is bound to the S Pen remote service now.
     *
     * @return true if bound to the service
     */
    public boolean isConnected() {
        // This reports that a bind was requested and not yet released, not that the binder is
        // live; it stays true after onServiceDisconnected.
        return mShouldUnbind;
    }

    /**
     * Checks whether the feature type is enabled.
     *
     * @param type one of FEATURE_TYPE_BUTTON or FEATURE_TYPE_AIR_MOTION
     * @return     true if the feature is supported
     */
    public boolean isFeatureEnabled(int type) {
        return isSupportedFeature(type);
    }

    /**
     * Sets a {@link ConnectionStateChangeListener}.
     * Through this interface, the app can detect whenever a connection state changes.
     *
     * @param listener  instance of ConnectionStateChangeListener
     * @see ConnectionStateChangeListener
     */
    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener) {
        mConnectionStateChangeListener = listener;
    }
}
