package app.callbacks;

import kotlin.Function;

/**
 * Declares no method of its own; implementers get only what Function declares.
 */
public interface CloseCallback extends Function {}
