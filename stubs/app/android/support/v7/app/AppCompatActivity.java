package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the Android support library's AppCompatActivity (not served here): the platform's
 * Activity, with the platform's action bar as the support one.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
