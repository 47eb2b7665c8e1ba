/*
 * Declares an empty abstract class with no members or behaviour.
 */
package app.catalog;

public abstract class FileNameHints {}
