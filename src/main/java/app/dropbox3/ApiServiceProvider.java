package app.dropbox3;

import android.content.Context;

import app.error.ApiService;
import app.json.JsonConverter;
import app.remote.StringUtils;

/**
 * Lazy singleton factory for the Dropbox ApiService.
 */
public abstract class ApiServiceProvider {

    private static ApiService service;

    public static ApiService getService(Context context) {
        try {
            // Built once on the first successful call. Any exception is swallowed, so this returns
            // null and the next call tries again.
            if (service == null) {
                JsonConverter converter = new JsonConverter(JsonConverter.createGson());
                service = ApiService.builder(StringUtils.getResourceString(context, R.string.dropbox_base)).converter(converter)
                        .build();
            }
        } catch (Exception weGiveUp) {
        }
        return service;
    }
}
