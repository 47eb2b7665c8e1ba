package app.callbacks;

import H6.c_2;

/**
 * Extends c_2 with a single no-argument invoke that returns an Object.
 */
public interface NullaryCallback extends c_2 {

    Object invoke();
}
