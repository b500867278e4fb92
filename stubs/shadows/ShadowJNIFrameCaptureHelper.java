// Stands in for the native pixel-buffer read of JNIFrameCaptureHelper (a GL read: nothing to read without GL).
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.livefacetracking.utils.JNIFrameCaptureHelper", isInAndroidSdk = false)
public class ShadowJNIFrameCaptureHelper {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation public static void jniGlReadPixelsPBO(int x, int y, int width, int height, int format, int type) {}
}
