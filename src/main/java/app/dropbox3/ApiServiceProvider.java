/*
 * Builds one shared Dropbox request configuration on first use and returns the cached instance
 * afterward. The client identifier comes from an app string resource, and requests use the default
 * HTTP requestor.
 */
package app.dropbox3;

import android.content.Context;

import app.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import app.remote.ViewUtils;

/**
 * Lazy singleton factory for the Dropbox ApiService.
 */
public abstract class ApiServiceProvider {

    private static DbxRequestConfig service;

    public static DbxRequestConfig getService(Context context) {
        try {
            if (service == null) {
                StandardHttpRequestor converter = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);
                service = DbxRequestConfig.newBuilder(ViewUtils.getResourceString(context, R.string.dropbox_base)).withHttpRequestor(converter)
                        .build();
            }
        } catch (Exception weGiveUp) {
        }
        // If building failed, service stays null and null is returned, so the next call tries
        // again.
        return service;
    }
}
