/*
 * Fetches the current Dropbox account on a background thread and hands the outcome to a callback
 * on the UI thread. doInBackground delegates to fetchInfo, which records any exception in error
 * and returns null. onPostExecute then goes through deliverResult, which calls onError when error
 * is set and onSuccess otherwise.
 */
package app.dropbox3;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;
import android.os.AsyncTask;
import com.dropbox.core.DbxException;

/**
 * Background task that fetches the current Dropbox account info.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {
    private final DbxClientV2 client;
    private final Callback callback;
    /**
     * Set only on the background thread and read in deliverResult after it completes; null means
     * the fetch succeeded.
     */
    private Exception error;

    AccountInfoTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        return fetchInfo(null);
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
    }

    protected FullAccount fetchInfo(Void params) {
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException dropboxException) {
            error = dropboxException;
        } catch (Exception otherException) {
            error = otherException;
        }
        return null;
    }

    protected void deliverResult(FullAccount result) {
        // Exceptions thrown by either callback method are swallowed, so a failing handler cannot
        // break the post-execute step.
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
        public abstract void onSuccess(FullAccount info);

        public abstract void onError(Exception error);
    }
}
