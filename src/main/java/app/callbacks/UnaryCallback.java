package app.callbacks;

import kotlin.Function;

/**
 * Extends Function with an invoke that takes one Object and returns an Object.
 */
public interface UnaryCallback extends Function {

    Object invoke(Object input);
}
