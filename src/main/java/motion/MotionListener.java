package motion;

/** The device motions a reader can answer: tilting forward or back, turning face down, shaking. */
public abstract class MotionListener {

    /** first is true when the tilt begins; value is positive for a tilt past the threshold. */
    public abstract void onTiltForward(boolean first, float value);

    public abstract void onTiltBack(boolean first, float value);

    public abstract void onFlip();

    public abstract void onShake();
}
