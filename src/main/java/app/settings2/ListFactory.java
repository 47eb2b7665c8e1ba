package app.settings2;

import java.util.Arrays;
import java.util.List;

/**
 * Builds a fixed-size list over the given items.
 */
public abstract class ListFactory {

    public static List of(Object... items) {
        return Arrays.asList(items);
    }
}
