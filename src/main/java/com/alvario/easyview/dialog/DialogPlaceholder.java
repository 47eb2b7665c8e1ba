/*
 * Declares an empty abstract class with no state or behaviour.
 */
package com.alvario.easyview.dialog;

public abstract class DialogPlaceholder {
}
