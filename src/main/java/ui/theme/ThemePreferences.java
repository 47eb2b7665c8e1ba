/*
 * Caches a theme read from SharedPreferences, where it is stored as a decimal ordinal string under
 * the key "theme", and writes the new value back on each setTheme.
 */
package ui.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemePreferences
{
	private final SharedPreferences prefs;
	public final String themeKey = "theme";

	private ThemeMode theme;

	public ThemePreferences(SharedPreferences prefs)
	{
		this.prefs = prefs;

		try 
		{
			// A missing or empty value becomes "0", which is SYSTEM. fromId turns an unknown
			// number into DARK, while a non-numeric string makes parseInt throw, so theme keeps
			// its default of null.
			String themeId = prefs.getString(themeKey, "0");
			theme = ThemeMode.fromId(Integer.parseInt(themeId == null || themeId.isEmpty() ? "0" : themeId));
		} 
		catch (Exception ignored) 
		{
		}
	}

	public ThemeMode resolveTheme(Context ctx)
	{
		return ThemeMode.resolve(ctx, theme);
	}

	public ThemePreferences setTheme(ThemeMode themeMode)
	{
		theme = themeMode;
		// apply() saves asynchronously. The ordinal is written as a string in the same form the
		// constructor parses, and the method returns this so calls can be chained.
		prefs.edit().putString(themeKey, Integer.toString(theme.getId())).apply();
		return this;
	}
}
