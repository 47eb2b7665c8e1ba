package app.dropbox2;

import app.download.BackgroundTask;

import app.error.AppException;

import app.cloud.DropboxApiClient;

import app.account.AccountInfo;

/**
 * Fetches the current account off the main thread and hands the result or error to the callback.
 */
public class AccountInfoTask extends BackgroundTask {
	private final DropboxApiClient client;
	private final ResultCallback callback;
	private Exception error;

	AccountInfoTask(DropboxApiClient client, ResultCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	public abstract static class ResultCallback {
		public abstract void onSuccess(AccountInfo result);

		public abstract void onError(Exception e);
	}

	@Override
	protected Object doInBackground(Object params) {
		return fetchAccount((Void) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliver((AccountInfo) result);
	}

	@Override
	protected void onPreExecute() {}

	/**
	 * Any failure is kept in error and null is returned, so deliver can pick onError.
	 */
	protected AccountInfo fetchAccount(Void ignore) {
		try {
			return client.users().getCurrentAccount();
		} catch (AppException e) {
			error = e;
		} catch (Exception e) {
			error = e;
		}
		return null;
	}

	protected void deliver(AccountInfo result) {
		try {
			// The error is checked first, because a null result alone could not tell failure from
			// success.
			if (error != null) {
				callback.onError(error);
			} else {
				callback.onSuccess(result);
			}
		} catch (Exception e) {}
	}
}
