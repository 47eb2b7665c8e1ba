/*
 * Wraps one object in a list by passing it to ListFactory.of.
 */
package app.dropbox;

import app.settings2.ListFactory;

import java.util.List;

public abstract class ListWrapper {
    public static List wrapSingleton(Object obj) {
        return ListFactory.of(obj);
    }
}
