/*
 * A DataSource whose matches returns false for every input, shared as one static instance that its
 * factory returns from every create call.
 */
package ui.matcher;

public class NullMatcher implements DataSource
{
	private static final MatcherFactory defaultFactory = new NullMatcherFactory();
	static final NullMatcher instance = new NullMatcher();

	public static MatcherFactory getDefaultFactory()
	{
		return defaultFactory;
	}

	@Override
	public boolean matches(Object value, DataSource.MatchOptions options)
	{
		return false;
	}

	public static class NullMatcherFactory implements MatcherFactory 
	{
		/**
		 * The context parameter is Glide's DataSource type, not the ui.matcher DataSource this
		 * method returns, and neither argument is read.
		 */
		@Override
		public DataSource create(com.bumptech.glide.load.DataSource context, boolean first) 
		{
			return NullMatcher.instance;
		}
	}
}
