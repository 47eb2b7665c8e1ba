/*
 * An empty abstract base for runnable tasks; each subclass supplies its own run().
 */
package app.tasks;

public abstract class Task implements Runnable {}
