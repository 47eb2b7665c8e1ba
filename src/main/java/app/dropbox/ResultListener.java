package app.dropbox;

import java.util.List;

/**
 * Callback for receiving a list of results.
 *
 * <p>The default implementation does nothing, so consumers only override
 * what they need.</p>
 */
public abstract class ResultListener {
    /**
     * Called when results are available.
     *
     * @param results list of results
     */
    public void onResult(List<String> results) {
    }
}
