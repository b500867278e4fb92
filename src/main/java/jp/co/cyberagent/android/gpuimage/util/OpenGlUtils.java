package jp.co.cyberagent.android.gpuimage.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/** GL helpers of the filters: shader programs, bitmap textures and the error check. */
public class OpenGlUtils {
	static final String TAG = "OpenGlUtils";

	/** Compiles and links the two shaders; returns the program id, or 0 when either step fails. */
	public static int loadProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
		if (vertexShader == 0) return 0;
		int fragmentShader = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
		if (fragmentShader == 0) {
			GLES20.glDeleteShader(vertexShader);
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		if (linked[0] == 0) {
			Log.d(TAG, "Linking failed");
			return 0;
		}
		return program;
	}

	private static int loadShader(String source, int type) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.d(TAG, "Compilation failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Uploads the bitmap into a new texture (usedTexId -1) or into the given one; recycles the
	 * bitmap afterwards when asked. Returns the texture id.
	 */
	public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
		int[] textures = new int[1];
		if (usedTexId == -1) {
			GLES20.glGenTextures(1, textures, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		} else {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
			textures[0] = usedTexId;
		}
		if (recycle) {
			bitmap.recycle();
		}
		return textures[0];
	}

	/** Logs a pending GL error, if any. */
	public static void checkGlError() {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			Log.e(TAG, "GL error 0x" + Integer.toHexString(error));
		}
	}
}
