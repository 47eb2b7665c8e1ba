/*
 * Creates a Task from a name and an untyped data object.
 */
package app.tasks;

public interface TaskFactory {
    Task create(String name, Object data);
}
