/*
 * Wraps one object in a one-element List built by ListFactory.
 */
package app.viewer;

import java.util.List;

import app.settings2.ListFactory;

public abstract class ObjectListHelper {

    public static List wrapAsList(Object item) {
        return ListFactory.of(new Object[]{item});
    }
}
