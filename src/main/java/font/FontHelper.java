package font;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvario.easyview.MyApp;

import java.io.File;

/**
 * The typeface of the font setting: a font file path or a family name; empty keeps the system
 * font. Applying it to an activity sets it on every text view of its window.
 */
public final class FontHelper {
    private static String loadedName = "";
    private static Typeface typeface = null;

    private FontHelper() {
    }

    /** Loads the named font (once per name); an unknown name leaves the system font. */
    public static void apply(Context context, String fontName) {
        String name = fontName == null ? "" : fontName;
        if (name.equals(loadedName)) return;
        loadedName = name;
        typeface = null;
        if (name.isEmpty()) return;
        try {
            File file = new File(name);
            typeface = file.isFile() ? Typeface.createFromFile(file) : Typeface.create(name, Typeface.NORMAL);
        } catch (Exception e) {
            typeface = null;
        }
    }

    public static void applyFont(Activity activity) {
        if (activity == null) return;
        apply(activity, fontNameOf(MyApp.settings.getFontName()));
        if (typeface != null && activity.getWindow() != null) {
            setTypeface(activity.getWindow().getDecorView(), typeface);
        }
    }

    public static void applyToActivity(Activity activity) {
        applyFont(activity);
    }

    private static void setTypeface(View view, Typeface face) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(face);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setTypeface(group.getChildAt(i), face);
        }
    }

    /**
     * Lets the user hear the page-turn sound just chosen: each of the six sounds is one of the
     * system's sound effects; NONE plays nothing.
     */
    public static void applyListOrder(Activity activity, app.settings3.ListOrder sound) {
        if (activity == null || sound == null || sound == app.settings3.ListOrder.NONE) return;
        int[] effects = {android.media.AudioManager.FX_KEY_CLICK, android.media.AudioManager.FX_KEYPRESS_STANDARD,
                android.media.AudioManager.FX_KEYPRESS_SPACEBAR, android.media.AudioManager.FX_KEYPRESS_RETURN,
                android.media.AudioManager.FX_KEYPRESS_DELETE, android.media.AudioManager.FX_FOCUS_NAVIGATION_RIGHT};
        try {
            android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            int index = Math.min(sound.ordinal() - 1, effects.length - 1);
            if (audio != null && index >= 0) audio.playSoundEffect(effects[index]);
        } catch (Exception ignored) {
        }
    }

    /** The typeface name or font file the UI font setting stands for ("" keeps the system font). */
    public static String fontNameOf(app.reader.options.FontType type) {
        if (type == null) return "";
        switch (type) {
            case SERIF: return "serif";
            case SANS_SERIF: return "sans-serif";
            case MONOSPACE: return "monospace";
            case SYSTEM: return "";
            default: return MyApp.settings.getFontFile();
        }
    }
}
