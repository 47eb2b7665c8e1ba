/*
 * Declares an empty abstract class with no members or behavior of its own.
 */
package com.alvario.easyview.recyclerview;

public abstract class AbstractPlaceholder
{
}
