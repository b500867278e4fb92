// Stands in for CameraHelper's native part (its load of mffacedetector and the frame converters).
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.libs.facedetector.widgets.camera.CameraHelper", isInAndroidSdk = false)
public class ShadowCameraHelper {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation public static void registerNatives() {}

	/** NV21 frame to the bitmap, turned by rotation degrees (0, 90, 180, 270). */
	@Implementation public static void jniConvertToBitmap(Bitmap out, byte[] data, int width, int height, int rotation) {
		int id = ((rotation / 90) % 4) * 2;
		ShadowJNIWrapper.jniYUV2ARGBWithOpenCV(out, data, width, height, id);
	}

	@Implementation public static void jniMirrorX(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h], out = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[y * w + x] = px[y * w + w - 1 - x];
		bmp.setPixels(out, 0, w, 0, 0, w, h);
	}
}
