// Stands in for MakeupAlgos's load of the native makeup library (makeup-<abi>).
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.MakeupAlgos", isInAndroidSdk = false)
public class ShadowMakeupAlgos {
	@Implementation public static void loadLibrary() {}
}
