/*
 * Contract for a matcher that tests a value against options, which are passed as the empty nested
 * MatchOptions type.
 */
package ui.matcher;

public interface DataSource
{
	boolean matches(Object value, DataSource.MatchOptions options);

	interface MatchOptions
	{
	}
}
