// Stand-in for the support library's AppCompatActivity (obfuscated f_2): the FragmentActivity stand-in y over a framework Activity.
package android.support.v7.app;

import android.support.v4.app.y;

public class f_2 extends y {
}
