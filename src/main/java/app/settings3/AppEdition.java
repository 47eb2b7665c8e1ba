/*
 * Maps a stored edition name back to its constant, falling back to APP_ADS when the name is null,
 * empty or unknown.
 */
package app.settings3;

public enum AppEdition
{
    APP_NO_ADS, APP_ADS, APP_PRO, APP_TEST_GKO, APP_TEST_GKO_N;

    public String getName()
    {
        return name();
    }

    /**
     * Comparison is case-sensitive, so "app_pro" also yields APP_ADS.
     */
    public static AppEdition fromName( String name )
    {
        if( name == null || name.isEmpty() ) {
            return APP_ADS;
        }

        for( AppEdition item : AppEdition.values() )
        {
            if( name.equals( item.getName() ) )
            {
                return item;
            }
        }

        return APP_ADS;
    }
}
