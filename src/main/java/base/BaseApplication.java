package base;

import app.viewer.PendingTaskCounter;

/**
 * Base of the app's Application class.
 */
public abstract class BaseApplication extends PendingTaskCounter {
}
