/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not served from Maven
 * Central). An activity with fragments and result launchers (FragmentActivity); only the members
 * that the app calls are added here.
 */
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    /** The action bar of the window, or null when the theme has none. */
    public ActionBar getSupportActionBar() {
        return ActionBar.wrap(getActionBar());
    }
}
