package app.dropbox3;

import app.dropbox.client.DropboxApi;
import app.dropbox.model.AccountInfo;
import app.download.BackgroundTask;
import app.error.AppException;

/**
 * Background task that fetches the current Dropbox account info.
 */
public class AccountInfoTask extends BackgroundTask<Void, AccountInfo> {
    private final DropboxApi client;
    private final Callback callback;
    /**
     * Set by fetchInfo on the background side and read in deliverResult. When it is non-null, the
     * result goes to onError instead.
     */
    private Exception error;

    AccountInfoTask(DropboxApi client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected AccountInfo runInBackground(Void params) {
        return fetchInfo(params);
    }

    @Override
    protected void onResult(AccountInfo result) {
        deliverResult(result);
    }

    @Override
    protected void onStart() {
    }

    /**
     * Every exception is caught into error and null is returned, so failures reach onError instead
     * of escaping the task.
     */
    protected AccountInfo fetchInfo(Void params) {
        try {
            return client.getUsers().getCurrentAccount();
        } catch (AppException dropboxException) {
            error = dropboxException;
        } catch (Exception otherException) {
            error = otherException;
        }
        return null;
    }

    /**
     * A null account with no error still goes to onSuccess. Exceptions thrown by the callback are
     * swallowed.
     */
    protected void deliverResult(AccountInfo result) {
        try {
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(result);
            }
        } catch (Exception ignore) {
        }
    }

    public static abstract class Callback {
        public abstract void onSuccess(AccountInfo info);

        public abstract void onError(Exception error);
    }
}
