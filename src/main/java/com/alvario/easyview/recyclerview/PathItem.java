/*
 * Wraps one path line as a list item, together with its view type and display flags. displayName
 * turns such a line into the name shown in the list, using a different rule for separator lines,
 * image paths and all other paths.
 */
package com.alvario.easyview.recyclerview;

import app.catalog.AppPaths;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.remote.ViewUtils;

public class PathItem implements list.ListItem {
    /**
     * The raw line as given; PathItemDelegate unescapes it before passing it to displayName.
     */
    public final String path;
    public int sortWeight = 0;
    /**
     * When true, PathItemDelegate hides the row's icon.
     */
    public boolean hidden = false;
    public boolean selected = false;
    private final int type;
    public PathItem(String line, int viewType) {
        this.type = viewType;
        this.path = line;
    }

    @Override
    public int getViewType() {
        return this.type;
    }

    /**
     * Returns an empty string when BookEntry cannot parse the text.
     */
    public static String displayName(String text) {
        try {
            BookEntry temp = BookEntry.parse(text);
            if (temp == null) {
                return "";
            }
            String name;
            String line2 = text;
            // A separator found after the first character wins, and the name is everything after
            // it.
            int index3 = text.indexOf(BookEntry.SEP_FIVE);
            if (index3 > 0) {
                name = ViewUtils.substringFrom(text, index3 + 1);
            } else {
                temp = BookEntry.parse(text);
                if (temp == null) {
                    return "";
                }
                // Image paths are trimmed and normalized, then reduced either to the part after
                // the first tab, when the first segment is a zip, or to the plain file name.
                if (ViewUtils.hasExtension(text, AppPaths.getImageExtensionsLiteral())) {
                    line2 = ViewUtils.trimPath(text);
                    line2 = ViewUtils.normalizePath(line2);

                    if (FileType.typeOfName(temp.getFirstSegment()) == FileType.ZIP) {
                        // entries inside a zip follow a tab
                        index3 = line2.indexOf('\t');
                        if(index3 >= 0) line2 = ViewUtils.substringFrom(line2, index3 + 1);
                    } else {
                        line2 = ViewUtils.getFileName(line2);
                    }
                    name = line2;
                } else {
                    // All other paths join their segments with "/", and one leading slash is
                    // dropped.
                    name = temp.joinWith(true, true, "/");
                    if (name.startsWith("/")) {
                        name = ViewUtils.substringFrom(name, 1);
                    }
                }
            }
            // Falls back to the processed line when no name was derived.
            String display = name.isEmpty() ? line2 : name;
            name = display.trim();

            // A leading "_$_" and the two characters after it are cut, so "_$_01Notes" becomes
            // "Notes".
            if (name.startsWith("_$_")) {
                ViewUtils.substringRange(name, 3, 5);
                name = ViewUtils.substringFrom(name, 5);
            }
            return name;
        } catch (Exception e) {
        }
        // Any exception yields an empty name.
        return "";
    }
}
