// Stands in for VisageTracker's native part (tracker state and the masked colour averages).
package shadows;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.facedetector_vis.VisageTracker", isInAndroidSdk = false)
public class ShadowVisageTracker {
	private static long sNextInstance = 1;

	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void registerNatives() {}
	@Implementation protected long jniNativeCreate() { synchronized (ShadowVisageTracker.class) { return sNextInstance++; } }
	@Implementation protected void jniNativeDestroy(long nativeInstance) {}
	@Implementation protected static void jniInit(long nativeInstance, String configFilePath, String dataPath, Context context) {}

	/** srcBuffer gets the mean RGB inside the mask (the lips), maskBuffer the mean RGB outside it (the skin); returns the share of the mask. */
	@Implementation protected static float jniGetRGBAverageWithMask(Bitmap src, Bitmap mask, int[] srcBuffer, int[] maskBuffer) {
		int inside = Pixels.average(src, mask, true, srcBuffer);
		int outside = Pixels.average(src, mask, false, maskBuffer);
		return inside + outside == 0 ? 0 : inside / (float) (inside + outside);
	}
}
