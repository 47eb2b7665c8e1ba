package ui.theme;

import android.content.Context;
import android.content.res.Configuration;

import com.alvario.easyview.MyApp;

import app.remote.ColorUtils;
import app.remote.ViewUtils;

public enum ThemeMode
{
	SYSTEM,
	BLACK,
	DARK,
	LIGHT,
	USER;


	/**
	 * The ordinal is the persisted id, so reordering or inserting constants changes which theme a
	 * saved id restores.
	 */
	public int getId() 
	{
		return ordinal();
	}

	public static ThemeMode resolve(Context ctx, ThemeMode mode)
	{
		// System is an explicit option that lets you choose
		// a different theme for light/dark mode
		if (mode == ThemeMode.SYSTEM) mode = systemTheme(ctx);

		return mode;
	}

	public String getName() 
	{
		return name().toLowerCase();
	}

	/**
	 * Any failure while reading the stored day or night theme falls back to DARK.
	 */
	public static ThemeMode systemTheme(Context ctx)
	{
		try
		{
			if (isNightMode(ctx))
			{
				return MyApp.settings.getNightTheme();
			}

			return MyApp.settings.getDayTheme();
		}
		catch (Exception e)
		{
			return ThemeMode.DARK;
		}
	}

	/**
	 * Undefined or unknown night bits, or any error reading them, count as day.
	 */
	public static boolean isNightMode(Context ctx)
	{
		boolean nightMode;

		try
		{
			int currentNightMode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (currentNightMode)
			{
				case Configuration.UI_MODE_NIGHT_NO:
					// Night mode is not active
					nightMode = false;
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					// Night mode is active
					nightMode = true;
					break;
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
				default:
					// We don't know what mode we're in, assume not night
					nightMode = false;
					break;
			}
		}
		catch (Exception e)
		{
			nightMode = false;
		}

		return nightMode;
	}

	/**
	 * Null, empty and unmatched names all give DARK. getName lowercases with the default locale.
	 */
	public static ThemeMode fromName(String name)
	{
		if (name == null || name.isEmpty()) name = ThemeMode.DARK.getName();

		for (ThemeMode theme : values())
		{
			if (ViewUtils.textEquals(name, theme.getName(), true))
			{
				return theme;
			}
		}

		return ThemeMode.DARK;
	}

	// Like resolve, but User becomes light or dark depending on the fixed color
	public static ThemeMode resolveWithUser(Context context, ThemeMode mode)
	{
		if (mode == ThemeMode.SYSTEM)
		{
			mode = systemTheme(context);
		}
		else
		if (mode == ThemeMode.USER)
		{
			// The input is fixed, so USER always resolves to the same mode.
			mode = ColorUtils.isLightHex("#FFFFFF") ? ThemeMode.LIGHT : ThemeMode.DARK;
		}

		return mode;
	}

	/**
	 * Ids with no matching ordinal fall back to DARK.
	 */
	public static ThemeMode fromId(int ID)
	{
		for (ThemeMode theme : values())
		{
			if (ID == theme.getId())
			{
				return theme;
			}
		}

		return ThemeMode.DARK;
	}
}
