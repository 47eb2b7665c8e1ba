package app.callbacks;

import H6.c_2;

/**
 * Declares no method of its own; implementers get only what c_2 declares.
 */
public interface BindCallback extends c_2 {}
