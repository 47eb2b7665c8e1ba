package language;

import android.content.Context;

import com.alvario.easyview.MyApp;

import java.util.List;
import java.util.Locale;

import app.remote.ViewUtils;

/**
 * The app's display language: the code stored in the settings ("App", "Language"), or, when none
 * is stored, the device's language if the given list of codes holds it, else the list's first code.
 */
public class LanguageSetting {
    private final String code;

    public LanguageSetting(Context context, int codesRes) {
        String stored = "";
        try {
            stored = MyApp.prefs.getFileStore2().getString("App", "Language", "");
        } catch (Exception ignored) {
        }
        if (stored == null || stored.isEmpty()) {
            List<String> codes = ViewUtils.getStringList(context, codesRes);
            String device = Locale.getDefault().getLanguage();
            stored = codes.isEmpty() ? device : codes.get(0);
            for (String c : codes) {
                if (c.equalsIgnoreCase(device)) {
                    stored = c;
                    break;
                }
            }
        }
        this.code = stored;
    }

    public String getCode() {
        return code;
    }
}
