/*
 * Opens the preferences file named by PREF_NAME in private mode (0) and wraps it in a
 * ThemePreferences, which loads the stored theme at once. getTheme resolves that cached theme
 * against the given context.
 */
package ui.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemeManager
{
	private final ThemePreferences store;

	public ThemeManager(Context ctx)
	{
		final String PREF_NAME = "ezview.theme.util";
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, 0);
		store = new ThemePreferences(prefs);
	}

	public ThemeMode getTheme(Context ctx) { return store.resolveTheme(ctx); }

	public ThemePreferences getStore() { return store; }
}
