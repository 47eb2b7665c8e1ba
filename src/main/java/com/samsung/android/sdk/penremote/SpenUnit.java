package com.samsung.android.sdk.penremote;

import android.os.RemoteException;

/**
 * The SpenUnit class represents an AIR BUTTON or AIR MOTION unit of the S Pen.
 * To receive events from an AIR BUTTON or AIR MOTION provided by the S Pen framework,
 * you should register a {@link SpenEventListener}.
 * @see SpenEventListener
 * <br>
 * An instance of this object can be obtained through the {@link SpenUnitManager}
 * like the following statement.
 * <br><br>
 *
 * <pre>
 *     SpenRemote spenRemote = SpenRemote.getInstance();
 *     if (!spenRemote.isConnected() &&
 *             spenRemote.isFeatureEnabled(SpenRemote.FEATURE_TYPE_AIR_MOTION)) {
 *         spenRemote.connect(activity, new SpenRemote.ConnectionResultCallback() {
 *             &#64;Override
 *             public void onSuccess(SpenUnitManager spenUnitManager) {
 *                 SpenUnit unit = spenUnitManager.getUnit(SpenUnit.TYPE_AIR_MOTION);
 *                 spenUnitManager.registerSpenEventListener(mSpenEventListener, unit);
 *             }
 *
 *             &#64;Override
 *             public void onFailure(int errorCode) {
 *             }
 *         });
 *     }
 * </pre>
 *
 * @see SpenUnitManager
 * @see SpenRemote#connect
 * @see SpenRemote#isFeatureEnabled
 */

public class SpenUnit {
    private static final String TAG = "SM_SDK";

    /**
     * This type indicates the S Pen AIR BUTTON.
     */
    public static final int TYPE_BUTTON = 0;

    /**
     * This type indicates the S Pen AIR MOTION.
     */
    public static final int TYPE_AIR_MOTION = 1;

    private int mType = -1;
    private SpenEventListener mSpenEventListener;
    private ISPenRemoteService mSpenRemoteService;
    /**
     * This single stub is what the service holds, so registering again for the same unit replaces
     * the app listener without creating another binder object.
     */
    private ISpenEventListener mInternalSpenEventListener = new ISpenEventListener.Stub() {
        public void onEvent(SpenEvent pEvent) {
            if (mSpenEventListener != null) {
                mSpenEventListener.onEvent(pEvent);
            }
        }
    };

    SpenUnit(int unitType, ISPenRemoteService spenRemoteService) {
        mType = unitType;
        mSpenRemoteService = spenRemoteService;
    }

    /**
     * The app listener is cleared first, so events still in flight during the remote call are
     * dropped.
     */
    void removeSpenEventListener() {
        mSpenEventListener = null;
        if (mInternalSpenEventListener == null) {
            return;
        }
        // A dead service throws RemoteException here; it is ignored so that the teardown in
        // disconnect() can continue.
        try {
            mSpenRemoteService
                    .unregisterSpenEventListener(mType, mInternalSpenEventListener);
        } catch (RemoteException e) {
            // if the service is dead, it ignores this exception
        }
    }

    /**
     * Sets a {@link SpenEventListener}.
     *
     * @param listener SpenEventListener interface instance
     * @throws RemoteException throw Exception when service is not available
     * @see SpenEventListener
     * @see SpenEvent
     * @see SpenUnitManager#registerSpenEventListener
     */
    void setSpenEventListener(SpenEventListener listener) throws RemoteException {
        // A unit keeps the service it was built with; a unit from a lost connection holds its old
        // binder, not null.
        if (mSpenRemoteService == null) {
            throw new RemoteException("SpenRemote is not connected.");
        }
        // The listener is set before the remote call, so it stays set even if registration throws.
        mSpenEventListener = listener;
        mSpenRemoteService.registerSpenEventListener(mType, mInternalSpenEventListener);
    }
}
