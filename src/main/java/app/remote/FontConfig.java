package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

// The font configuration the text view uses, kept by name in the app's preferences.
public class FontConfig {
  private static final String PREFS = "font_config";

  public String name = "";

  /** The configuration named name; a missing name gives the one saved last. */
  public static FontConfig load(Context context, String name) {
    FontConfig config = new FontConfig();
    SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    config.name = name != null && !name.isEmpty() ? name : sp.getString("name", "");
    return config;
  }

  public static void save(Context context, FontConfig config) {
    if (config == null) return;
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("name", config.name).apply();
  }
}
