/*
 * Fetches the current Dropbox account off the main thread and reports the result to a
 * ResultCallback. doInBackground calls getCurrentAccount and, on failure, stores the exception in
 * the error field and returns null. onPostExecute then passes the result to deliver. deliver calls
 * onError if error is set and onSuccess otherwise, and swallows anything the callback throws.
 */
package app.dropbox2;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.v2.users.FullAccount;

public class AccountInfoTask extends AsyncTask {
	private final DbxClientV2 client;
	private final ResultCallback callback;
	private Exception error;

	AccountInfoTask(DbxClientV2 client, ResultCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	public abstract static class ResultCallback {
		public abstract void onSuccess(FullAccount result);

		public abstract void onError(Exception e);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return fetchAccount(null);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliver((FullAccount) result);
	}

	@Override
	protected void onPreExecute() {}

	protected FullAccount fetchAccount(Void ignore) {
		try {
			return client.users().getCurrentAccount();
		} catch (DbxException e) {
			// The exception is kept in a field so that onPostExecute, which AsyncTask runs after
			// this method on the main thread, can route it to onError.
			error = e;
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	protected void deliver(FullAccount result) {
		try {
			if (error != null) {
				callback.onError(error);
			} else {
				callback.onSuccess(result);
			}
		} catch (Exception e) {}
	}
}
