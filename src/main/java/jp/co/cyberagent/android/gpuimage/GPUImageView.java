/*
 * Puts a GLSurfaceView in the frame and builds a GPUImage that draws on it through a renderer for
 * a BaseImageFilter.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.FrameLayout;

/** A frame holding the GL surface that a GPUImage draws on. */
public class GPUImageView extends FrameLayout {
	private final GPUImage mGPUImage;

	public GPUImageView(Context context) {
		super(context);
		GLSurfaceView surfaceView = new GLSurfaceView(context);
		addView(surfaceView);
		// The same filter object goes to both the renderer and the GPUImage.
		BaseImageFilter filter = new BaseImageFilter();
		mGPUImage = new GPUImage(context, new GPUImageRenderer(filter), filter);
		mGPUImage.setGLSurfaceView(surfaceView);
	}

	public GPUImage getGPUImage() {
		return mGPUImage;
	}
}
