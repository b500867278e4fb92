package jp.co.cyberagent.android.gpuimage.util;

/** Vertex positions of the full-screen quad (triangle strip, x,y pairs in clip space). */
public class QuadVertices {
	public static final float[] CUBE = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};
}
