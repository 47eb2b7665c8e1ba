package app.callbacks;

import kotlin.Function;

/**
 * Extends Function with an invoke that takes two Objects and returns an Object.
 */
public interface BinaryCallback extends Function {

    Object invoke(Object first, Object second);
}
