/*
 * Holds a pair of a PageViewMode and a ViewDirection read from a comma-separated string, and fills
 * any missing or unparsable part from the current MyApp.settings values. parse splits the text and
 * passes the pieces to the string constructor, which applies the per-field fallback. toString
 * writes the same two-field, comma-separated layout back out.
 */
package app.settings3;

import app.reader.options.PageViewMode;
import app.reader.options.ViewDirection;
import com.alvario.easyview.MyApp;

public class CustomValue {

    private PageViewMode listMode;
    private ViewDirection quality;

    /**
     * コンストラクタ
     */

    public CustomValue(PageViewMode listMode, ViewDirection quality) {
        this.listMode = listMode;
        this.quality = quality;
    }


    // パースして取り出し

    public static CustomValue parse(String value) {
        if (value == null || value.isEmpty()) {
            return new CustomValue();
        }

        // The limit of 10 caps the pieces; only the first two are read, so "A,B,C" ignores C, and
        // text without a comma leaves quality empty.
        String[] values = value.split(",", 10);
        if (values == null || values.length == 0) {
            return new CustomValue();
        }

        try {
            String listMode = values[0];
            String quality = values.length >= 2 ? values[1] : "";
            CustomValue customValue = new CustomValue(listMode, quality);
            return customValue;
        } catch (Exception e) {
            return new CustomValue();
        }
    }


    public PageViewMode getListMode() {
        return listMode;
    }

    public ViewDirection getQuality() {
        return quality;
    }

    /**
     * 内容物の文字列をまとめて表示
     */
    @Override
    public String toString() {
        // Both fields must be non-null here, because name() is called on each.
        return this.listMode.name() + "," +
                this.quality.name();
    }


    /**
     * コンストラクタ
     *
     * @param listMode 文字列
     * @param quality  文字列
     */
    public CustomValue(String listMode, String quality) {
        // If either conversion throws, both fields are reset to the settings values, so a bad
        // quality also replaces a good listMode.
        try {
            if (listMode != null && !listMode.isEmpty()) {
                this.listMode = PageViewMode.fromString(listMode);
            } else {
                this.listMode = MyApp.settings.getPageViewMode();
            }
            if (quality != null && !quality.isEmpty()) {
                this.quality = ViewDirection.parse(quality);
            } else {
                this.quality = MyApp.settings.getViewDirection();
            }
        } catch (Exception e) {
            this.listMode = MyApp.settings.getPageViewMode();
            this.quality = MyApp.settings.getViewDirection();
        }
    }

    /**
     * コンストラクタ
     */
    public CustomValue() {
        this.listMode = MyApp.settings.getPageViewMode();
        this.quality = MyApp.settings.getViewDirection();
    }
}
