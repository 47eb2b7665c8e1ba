/*
 * Empty abstract base that implements Value without adding members.
 */
package app.model;

public abstract class AbstractValue implements Value {
}
