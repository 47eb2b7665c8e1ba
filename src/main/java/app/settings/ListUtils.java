/*
 * Wraps one element in a list through ListFactory.of.
 */
package app.settings;

import java.util.List;

import app.settings2.ListFactory;

public abstract class ListUtils {
    public static List asList(Object element) {
        return ListFactory.of(new Object[]{element});
    }
}
