package app.viewer;

/**
 * The audio route that speech goes to, as TtsManager's device callback reports it: 0 the
 * device's own output, 2 a Bluetooth device.
 */
public final class AudioOutput {
    private static volatile int route = 0;

    private AudioOutput() {
    }

    public static void setRoute(int value) {
        route = value;
    }
}
