// Stand-in for the support library's FragmentActivity (obfuscated y): a framework Activity whose j() hands out its FragmentManager.
package android.support.v4.app;

import android.app.Activity;

public class y extends Activity {
    /** getSupportFragmentManager */
    public ac j() {
        return new ac(getFragmentManager());
    }
}
