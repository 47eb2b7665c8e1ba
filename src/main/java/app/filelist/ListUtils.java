/*
 * Wraps a single object in a one-element list built by ListFactory.
 */
package app.filelist;

import java.util.List;

import app.settings2.ListFactory;

public abstract class ListUtils {
    public static List asList(Object object) {
        return ListFactory.of(new Object[]{object});
    }
}
