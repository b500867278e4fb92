// Stand-in for the support library's AppCompatActivity: the FragmentActivity stand-in over a framework Activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
