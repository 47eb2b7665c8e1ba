/*
 * Empty abstract base type that declares no fields or methods for subclasses to inherit.
 */
package com.alvario.easyview.recyclerview;

public abstract class AbstractListItem {
}
