// Stands in for GPUImageEyelid's native eyelid deformation (mffaceffects).
package shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.selverel.mfaam.effects.GPUImageEyelid", isInAndroidSdk = false)
public class ShadowGPUImageEyelid {
	@Implementation protected static void __staticInitializer__() {}
	@Implementation protected static void registerNatives() {}
	@Implementation protected static long jniAllocate() { return 1; }
	@Implementation protected void jniDestroy() {}

	/** Column-major 4x4 matrix that moves the eyelid quad by the offsets (no deformation). */
	@Implementation protected void jniGetTransformMatrix(float[] trackingData, int[] contourY, int contourMinX, int contourMaxX, int width, int height,
			boolean isTop, int sampleWidth, int sampleHeight, float[] matrix, float offX, float offY, boolean isLeft) {
		java.util.Arrays.fill(matrix, 0);
		matrix[0] = 1; matrix[5] = 1; matrix[10] = 1; matrix[15] = 1;
		matrix[12] = offX; matrix[13] = offY;
	}

	/** The deformed y of a grid point: unchanged. */
	@Implementation protected float jniHandle(float gx, float gy, int column, int[] contourY, boolean isLeft) { return gy; }
}
