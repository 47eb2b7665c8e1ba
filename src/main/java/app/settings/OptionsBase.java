/*
 * Declares an empty abstract class with no members.
 */
package app.settings;

public abstract class OptionsBase {
}
