package app.callbacks;

import H6.c_2;

/**
 * Extends c_2 with an invoke that takes one Object and returns an Object.
 */
public interface UnaryCallback extends c_2 {

    Object invoke(Object input);
}
