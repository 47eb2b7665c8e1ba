package app.dropbox;

import app.settings2.ListFactory;

import java.util.List;

/**
 * Static helper for creating single-element lists.
 */
public abstract class SingletonLists {
    /**
     * Wrap a single value as a single-element list.
     *
     * @param value the single value to wrap
     * @return a single-element list
     */
    public static List singletonList(Object value) {
        // The result comes from ListFactory.of with the single value as its only argument.
        return ListFactory.of(value);
    }
}
