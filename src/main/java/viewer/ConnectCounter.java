package viewer;

/**
 * Counts the storage re-checks started by device-connect messages, so the file list stops
 * re-checking after ten tries.
 */
public class ConnectCounter {
    public static int attempts = 0;
}
