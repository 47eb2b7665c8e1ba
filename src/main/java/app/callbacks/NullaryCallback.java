package app.callbacks;

import kotlin.Function;

/**
 * Extends Function with a single no-argument invoke that returns an Object.
 */
public interface NullaryCallback extends Function {

    Object invoke();
}
