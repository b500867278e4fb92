package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;

/** Joins a renderer (which draws through the filter given to both) to a GL surface view and a camera. */
public class GPUImage {
	private final GPUImageRenderer mRenderer;
	private GLSurfaceView mGlSurfaceView;

	public GPUImage(final Context context, final GPUImageRenderer renderer, final BaseImageFilter filter) {
		mRenderer = renderer;
	}

	/** Draws on the view with an OpenGL ES 2 context, redrawing whenever asked. */
	public void setGLSurfaceView(final GLSurfaceView view) {
		mGlSurfaceView = view;
		mGlSurfaceView.setEGLContextClientVersion(2);
		mGlSurfaceView.setRenderer(mRenderer);
		mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGlSurfaceView.requestRender();
	}

	public void setUpCamera(final Camera camera) {
		setUpCamera(camera, 0, false, false);
	}

	/** Feeds the camera's frames to the renderer, turned by degrees (0, 90, 180, 270) and flipped. */
	public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal, final boolean flipVertical) {
		mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mRenderer.setUpSurfaceTexture(camera);
		mRenderer.setRotation(Rotation.fromInt(degrees), flipHorizontal, flipVertical);
	}

	/** Draws through the filter from the next frame on. */
	public void setFilter(final BaseImageFilter filter) {
		mRenderer.setFilter(filter);
		mGlSurfaceView.requestRender();
	}
}
