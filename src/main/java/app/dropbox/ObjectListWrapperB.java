/*
 * Puts the given value alone into a list made by ListFactory.of.
 */
package app.dropbox;

import app.settings2.ListFactory;

import java.util.List;

public abstract class ObjectListWrapperB
{
	public static List wrap(final Object value)
	{
		return ListFactory.of(
			new Object[]{value});
	}
}
