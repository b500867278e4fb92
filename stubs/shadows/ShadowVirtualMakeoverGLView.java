// Stands in for VirtualMakeoverGLView's native makeover engine: a renderer, so drawing does nothing; it keeps the image, sizes and hair it is handed.
package shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.makeup.base.layout.VirtualMakeoverGLView", isInAndroidSdk = false)
public class ShadowVirtualMakeoverGLView extends ShadowglView {
	private Bitmap mImage;
	private int mContentWidth, mContentHeight;
	private boolean mHairSet;

	@Implementation public static void registerApplicationNatives() {}
	@Implementation public static void registerHairNatives() {}

	@Implementation public void jniSetImage(Bitmap image) { mImage = image; }
	@Implementation public void jniSetContentSize(int width, int height) { mContentWidth = width; mContentHeight = height; }
	@Implementation public float jniGetDisplayWidth() { return mContentWidth; }
	@Implementation public float jniGetDisplayHeight() { return mContentHeight; }

	/** The shown image is the one last set (no effects are drawn). */
	@Implementation public void jniGetOpenGLDisplayedImage(Bitmap image) {
		if (mImage != null && !mImage.isRecycled()) Pixels.copy(mImage, image);
	}

	/** The face-lift face box: the whole default area. */
	@Implementation public int[] jniGetFaceliftFacebox(int defaultWidth, int defaultHeight) { return new int[] { 0, 0, defaultWidth, defaultHeight }; }

	@Implementation public void jniSetHairBitmap(Bitmap hairBitmap) { mHairSet = hairBitmap != null; }
	@Implementation public int jniIsHairSet() { return mHairSet ? 1 : 0; }
}
