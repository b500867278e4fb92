/*
 * Runs a filter once over a source bitmap through an off-screen pixel buffer and copies the output
 * into a destination bitmap of the same size. initRenderer must come before renderToBitmap, which
 * destroys the buffer and deletes the image, so every render needs a new initRenderer call.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;

import com.selverel.libs.facedetector.gpuimage.MFGPUImageRenderer;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;

/**
 * 
 * Renders a source bitmap off screen into a destination bitmap of the same size, applying a filter to it.
 * 
 *
 */
public class GPUImageOffScreen {
	MFGPUImageRenderer mRenderer;
	PixelBuffer mBuffer;
	Bitmap mSrc, mDst;

	/**
	 * Throws if the two sizes differ. A null filter is replaced by a plain BaseImageFilter, and
	 * the renderer is kept across calls.
	 */
	public void initRenderer(BaseImageFilter filter, Bitmap src, Bitmap dst) {
		int w = src.getWidth();
		int h = src.getHeight();
		mSrc = src;
		mDst = dst;
		if( w != dst.getWidth() || h != dst.getHeight() ) {
			throw new RuntimeException(String.format("Source and destination bitmap must have same size (%d x %d) vs (%d x %d)"
					, w, h, dst.getWidth(), dst.getHeight()));
		}
		if( filter == null ) filter = new BaseImageFilter();
		if( mRenderer == null ) {
			mRenderer = new MFGPUImageRenderer(filter);
		} else {
			mRenderer.setFilter(filter);
		}

		mBuffer = new PixelBuffer(w, h);
		mBuffer.setRenderer(mRenderer);
	}
	
	/**
	 * The pixels are read back into mDst before the buffer is destroyed, and the filter is reset
	 * to a plain one afterwards.
	 */
	public void renderToBitmap() {
		mRenderer.setImageBitmap(mSrc, false);
		mBuffer.getBitmap(mDst);
		mRenderer.setFilter(new BaseImageFilter());
		mBuffer.destroy();
		mRenderer.deleteImage();
	}
}
