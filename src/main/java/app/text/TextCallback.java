package app.text;

/**
 * Told when the text view has finished opening or closing a file (on the thread that ran it).
 */
public interface TextCallback {
    void onResult(String path, boolean success);
}
