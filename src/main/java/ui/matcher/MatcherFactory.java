package ui.matcher;

/**
 * Makes the matcher for one load: told where the data came from and whether it is the first
 * result of the request.
 */
public interface MatcherFactory
{
	DataSource create(com.bumptech.glide.load.DataSource context, boolean first);
}
