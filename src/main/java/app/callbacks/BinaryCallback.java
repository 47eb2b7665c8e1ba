package app.callbacks;

import H6.c_2;

/**
 * Extends c_2 with an invoke that takes two Objects and returns an Object.
 */
public interface BinaryCallback extends c_2 {

    Object invoke(Object first, Object second);
}
