package app.viewer;

import java.util.List;

import app.settings2.ListFactory;

/** 単一 object を List として包む補助です。 */
public abstract class ObjectListUtil {

    /**
     * Wraps one object, null included, as a single-element list.
     */
    public static List wrapAsList(Object item) {
        return ListFactory.of(new Object[]{item});
    }
}
