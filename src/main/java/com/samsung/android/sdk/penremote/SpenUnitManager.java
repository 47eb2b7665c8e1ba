package com.samsung.android.sdk.penremote;

import android.os.RemoteException;
import android.util.Log;

/**
 * SpenUnitManager manages {@link SpenUnit} which used to control the S Pen features (button, air motion).
 * It can be obtained in {@link SpenRemote.ConnectionResultCallback}.
 * To manually manage a lifecycle of SpenUnit, see the following example.
 * <br><br>
 *
 * <pre>
 *     SpenRemote spenRemote = SpenRemote.getInstance();
 *     spenRemote.connect(this, new SpenRemote.ConnectionResultCallback() {
 *         private void setDragSwipeEvent() {
 *             SpenUnit unit = mSpenUnitManager.getUnit(SpenUnit.TYPE_BUTTON);
 *             mSpenUnitManager.registerSpenEventListener(mSpenEventListener, unit);
 *         }
 *
 *         &#64;Override
 *         public void onSuccess(SpenUnitManager spenUnitManager) {
 *             // Needs to store this instance
 *             mSpenUnitManager = spenUnitManager;
 *
 *             ...
 *         }
 *
 *         &#64;Override
 *         public void onFailure(int i) {
 *             ...
 *         }
 *     });
 *
 *     ...
 *
 *     SpenUnit unit = mSpenUnitManager.getUnit(SpenUnit.TYPE_BUTTON);
 *     mSpenUnitManager.unregisterSpenEventListener(unit);
 *     mSpenUnitManager = null;
 * </pre>
 *
 * @see SpenRemote.ConnectionResultCallback
 */
public class SpenUnitManager {
    private static final String TAG = "SM_SDK";
    private ISPenRemoteService mSpenRemoteService;
    private SpenUnit mButtonUnit;
    private SpenUnit mAirMotionUnit;

    private static class SingletonHelper {
        private static final SpenUnitManager INSTANCE = new SpenUnitManager();
    }

    private SpenUnitManager() {
    }

    /**
     * Units are created lazily and cached per connection, so repeated getUnit() calls with the
     * same type return the same instance.
     */
    private SpenUnit getAirMotionUnit() {
        if (mAirMotionUnit == null) {
            mAirMotionUnit = new SpenUnit(SpenUnit.TYPE_AIR_MOTION, mSpenRemoteService);
        }
        return mAirMotionUnit;
    }

    private SpenUnit getButtonUnit() {
        if (mButtonUnit == null) {
            mButtonUnit = new SpenUnit(SpenUnit.TYPE_BUTTON, mSpenRemoteService);
        }
        return mButtonUnit;
    }

    static SpenUnitManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Get SpenUnit depending on the pass-in value.
     *
     * @param type The type value of SpenUnit to be obtained.
     * @return SpenUnit instance, or null if not connected or the type is unknown
     * @see SpenUnit#TYPE_BUTTON
     * @see SpenUnit#TYPE_AIR_MOTION
     */
    public SpenUnit getUnit(int type) {
        // connect() should be called before getUnit()
        if (mSpenRemoteService == null) {
            Log.d(TAG, "Not connected. connect() is not Called first.");
            return null;
        }

        if (type == SpenUnit.TYPE_BUTTON) {
            return getButtonUnit();
        } else if (type == SpenUnit.TYPE_AIR_MOTION) {
            return getAirMotionUnit();
        } else {
            return null;
        }
    }

    /**
     * Sets a {@link SpenEventListener} for the given unit.
     * Failures to register are logged.
     *
     * @param listener SpenEventListener interface instance
     * @param spenUnit SpenUnit instance obtained by calling {@link #getUnit}
     * @see #unregisterSpenEventListener(SpenUnit)
     * @see #getUnit(int)
     * @see SpenEventListener
     * @see SpenUnit
     */
    public void registerSpenEventListener(SpenEventListener listener, SpenUnit spenUnit) {
        // Registration failures are only logged, so callers cannot tell whether events will
        // arrive.
        try {
            spenUnit.setSpenEventListener(listener);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException : unable to set SpenEventListener!");
        }
    }

    /**
     * Unsets a {@link SpenEventListener}.
     *
     * @param spenUnit SpenUnit instance obtained by calling {@link #getUnit}
     * @see #registerSpenEventListener(SpenEventListener, SpenUnit)
     * @see #getUnit(int)
     * @see SpenUnit
     */
    public void unregisterSpenEventListener(SpenUnit spenUnit) {
        // A null unit, for example one returned by getUnit() while not connected, throws
        // NullPointerException here.
        spenUnit.removeSpenEventListener();
    }

    /**
     * Passing null on disconnect also drops the cached units, so the next connection builds new
     * ones bound to the new binder.
     */
    void setSpenRemoteService(ISPenRemoteService service) {
        mSpenRemoteService = service;
        mButtonUnit = null;
        mAirMotionUnit = null;
    }

    /**
     * Only units created since the last service change are reached; units dropped earlier by
     * setSpenRemoteService() are not unregistered here.
     */
    void unregisterSpenEventListeners() {
        if (mButtonUnit != null) {
            mButtonUnit.removeSpenEventListener();
        }
        if (mAirMotionUnit != null) {
            mAirMotionUnit.removeSpenEventListener();
        }
    }
}
