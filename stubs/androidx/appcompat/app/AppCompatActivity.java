/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is not served from Maven
 * Central). A plain platform Activity; only the members that the app calls are added here.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
