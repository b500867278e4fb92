package jp.co.cyberagent.android.gpuimage.a;

/** Vertex positions of the full-screen quad (triangle strip, x,y pairs in clip space). */
public class c_2 {
	public static final float[] a = {
			-1.0f, -1.0f,
			1.0f, -1.0f,
			-1.0f, 1.0f,
			1.0f, 1.0f,
	};
}
