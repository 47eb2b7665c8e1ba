package motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the accelerometer and reports tilts, a face-down flip and shakes to a MotionListener.
 */
public class MotionSensor implements SensorEventListener {

    private static final float TILT = 4.5f;          // m/s^2 along the device's y axis
    private static final float FLIP = -8.0f;         // z of a device lying face down
    private static final float SHAKE = 2.7f;         // g-force of a shake
    private static final long SHAKE_GAP = 700L;

    private SensorManager manager;
    private MotionListener listener;
    private int tilt;                                // -1 back, 0 level, 1 forward
    private boolean flipped;
    private long lastShake;

    /** Starts reporting to listener; a running sensor is restarted with the new listener. */
    public boolean start(Context context, MotionListener listener) {
        stop();
        this.listener = listener;
        manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (manager == null) return false;
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return sensor != null && manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        if (manager != null) manager.unregisterListener(this);
        manager = null;
        tilt = 0;
        flipped = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener == null || event.values.length < 3) return;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float g = (float) Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (g > SHAKE) {
            long now = System.currentTimeMillis();
            if (now - lastShake > SHAKE_GAP) {
                lastShake = now;
                listener.onShake();
            }
            return;
        }
        boolean down = z < FLIP;
        if (down && !flipped) listener.onFlip();
        flipped = down;
        int now = y < -TILT ? 1 : (y > TILT ? -1 : 0);
        if (now != tilt) {
            if (now == 1) listener.onTiltForward(true, -y);
            else if (now == -1) listener.onTiltBack(true, y);
            else if (tilt == 1) listener.onTiltForward(false, 0f);
            else listener.onTiltBack(false, 0f);
            tilt = now;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
