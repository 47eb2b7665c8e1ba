/*
 * Detects whether the device runs a desktop-style mode, first through a "desktopmode" system
 * service read by reflection, then a Configuration field, then a desk UI mode at 160 dpi.
 * isDesktopMode stops at the first of these that reports desktop. Every reflective failure is
 * swallowed and read as no desktop mode.
 */
package app.remote;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public abstract class DesktopModeUtils {

  public enum DesktopMode {
    NONE, DUAL, STANDALONE
  }

  public static DesktopMode getDesktopMode(Context context) {
    try {
      if (!ViewUtils.supportsDesktopMode())
        return DesktopMode.NONE;
      try {
        // Looked up by its string name; where no such service exists the result is null and the
        // mode is NONE.
        Object dm = context.getApplicationContext().getSystemService("desktopmode");
        if (dm == null)
          return DesktopMode.NONE;

        try {
          Class clDesktopModeListener = dm.getClass();
          Object objDMState = clDesktopModeListener.getDeclaredMethod("getDesktopModeState").invoke(dm);
          Class clsDMState = objDMState.getClass();
          int enabledValue = (Integer) clsDMState.getDeclaredMethod("getEnabled").invoke(objDMState);
          // These constants are static, so Field.getInt ignores its argument; enabled means the
          // state's value equals ENABLED, and the display type then picks STANDALONE or DUAL, with
          // any other type giving NONE.
          int mode = clsDMState.getDeclaredField("ENABLED").getInt(clsDMState);
          int displayTypeValue = (Integer) clsDMState.getDeclaredMethod("getDisplayType").invoke(objDMState);
          boolean isAnyEnabled = false, isDualDesktopEnabled = false, isStandaloneEnableds = false;
          int dualDex = clsDMState.getDeclaredField("DISPLAY_TYPE_DUAL").getInt(clsDMState);
          int dualStandalone = clsDMState.getDeclaredField("DISPLAY_TYPE_STANDALONE").getInt(clsDMState);

          isAnyEnabled = (enabledValue == mode);
          isDualDesktopEnabled = isAnyEnabled && displayTypeValue == dualDex;
          isStandaloneEnableds = isAnyEnabled && displayTypeValue == dualStandalone;

          return !isAnyEnabled ? DesktopMode.NONE :
            (isStandaloneEnableds ? DesktopMode.STANDALONE :
              (isDualDesktopEnabled ? DesktopMode.DUAL : DesktopMode.NONE));
        } catch (Exception ex) { }
      } catch (Exception ignored) {}
    } catch (Exception ignored) {}
    return DesktopMode.NONE;
  }

  public static boolean isDesktopMode(Context context) {
    boolean result = false;
    try {
      if (!ViewUtils.supportsDesktopMode())
        return false;
      result = getDesktopMode(context) != DesktopMode.NONE;
      if (result) return result;

      result = isSemDesktopMode(context);
      if (result) return  result;

      UiModeManager p = (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
      if (p == null) return false;
      // Holds densityDpi; a desk UI mode counts as desktop only at exactly 160 dpi.
      float sw = context.getResources().getDisplayMetrics().densityDpi;
      if (p != null && p.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK
          && sw == 160.0
      ) {
        result = true;
      }
    } catch (Exception ex) { }
    return result;
  }

  public static boolean isSemDesktopMode(Context context) {
    boolean result = false;
    try {
      if (!ViewUtils.supportsDesktopMode())
        return false;
      Configuration configuration = context.getResources().getConfiguration();
      Class cl = configuration.getClass();
      // Compares the instance field semDesktopModeEnabled with the static constant
      // SEM_DESKTOP_MODE_ENABLED; where Configuration lacks them, getField throws and the result
      // stays false.
      int fallback = cl.getField("SEM_DESKTOP_MODE_ENABLED").getInt(cl);
      int value = cl.getField("semDesktopModeEnabled").getInt(configuration);
      result = (fallback == value);
    } catch (Exception ignore) { }
    return result;
  }
}
