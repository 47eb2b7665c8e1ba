package config;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The language the app's screens show, applied to each context they attach. An empty language
 * keeps the system's.
 */
public class ContextConfig {

    private static String language = "";

    public static void setup(Context context, String lang) {
        language = lang == null ? "" : lang;
    }

    public static Context wrap(Context context) {
        if (context == null || language.isEmpty()) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(Locale.forLanguageTag(language));
        return context.createConfigurationContext(config);
    }
}
