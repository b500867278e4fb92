package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Framebuffer handler of a filter: owns the framebuffer the filter renders into, receives the
 * output textures of the filters linked to its inputs and hands its own output to its targets.
 * A link into slot -1 only orders the filters and carries no texture.
 */
public class FramebufferHandler {
	private int[] mInputTextures = new int[0];
	private final List<FramebufferHandler> mTargets = new ArrayList<FramebufferHandler>();
	private final List<Integer> mTargetSlots = new ArrayList<Integer>();
	private int mLinkedInputs;
	private int mFramebuffer = -1;
	private int mTexture = -1;
	private int mWidth, mHeight;

	/** Sets the number of inputs; inputs kept keep their texture. */
	public void setInputCount(int inputs) {
		int old = mInputTextures.length;
		mInputTextures = Arrays.copyOf(mInputTextures, inputs);
		for (int i = old; i < inputs; i++) {
			mInputTextures[i] = -1;
		}
	}

	/** Links this output into the given input slot of the target. */
	public void addTarget(FramebufferHandler target, int slot) {
		mTargets.add(target);
		mTargetSlots.add(slot);
		target.mLinkedInputs++;
	}

	/** Removes every target link. */
	public void removeAllTargets() {
		for (FramebufferHandler target : mTargets) {
			target.mLinkedInputs--;
		}
		mTargets.clear();
		mTargetSlots.clear();
	}

	/** The texture received on the input slot, or -1. */
	public int getInputTexture(int slot) {
		if (slot < 0 || slot >= mInputTextures.length) {
			return -1;
		}
		return mInputTextures[slot];
	}

	/** Whether a framebuffer exists. */
	public boolean hasFramebuffer() {
		return mFramebuffer != -1;
	}

	/** Creates the framebuffer and its texture at the given size (an old one is deleted). */
	public void createFramebuffer(int width, int height) {
		deleteFramebuffer();
		int[] ids = new int[1];
		GLES20.glGenFramebuffers(1, ids, 0);
		mFramebuffer = ids[0];
		GLES20.glGenTextures(1, ids, 0);
		mTexture = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mTexture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		mWidth = width;
		mHeight = height;
		FramebufferHandlerRegistry.getInstance().add(this);
	}

	/** Whether the framebuffer has the given size. */
	public boolean hasSize(int width, int height) {
		return mWidth == width && mHeight == height;
	}

	/** Binds the framebuffer for drawing. */
	public void bindFramebuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebuffer);
	}

	/** After a draw: hands the output texture to the input slot of each target. */
	public void passOutputToTargets() {
		for (int i = 0; i < mTargets.size(); i++) {
			int slot = mTargetSlots.get(i);
			FramebufferHandler target = mTargets.get(i);
			if (slot >= 0 && slot < target.mInputTextures.length) {
				target.mInputTextures[slot] = mTexture;
			}
		}
	}

	/** Unbinds the framebuffer (drawing goes to the screen again). */
	public void unbindFramebuffer() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

	/** After a draw: the received input textures are used up. */
	public void clearInputTextures() {
		Arrays.fill(mInputTextures, -1);
	}

	/** Whether another handler is linked into one of the inputs. */
	public boolean hasLinkedInputs() {
		return mLinkedInputs > 0;
	}

	private void deleteFramebuffer() {
		if (mFramebuffer != -1) {
			GLES20.glDeleteFramebuffers(1, new int[] { mFramebuffer }, 0);
			GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
		}
		forget();
	}

	/** Drops the ids without deleting them (their GL context is gone). */
	void forget() {
		mFramebuffer = -1;
		mTexture = -1;
		mWidth = 0;
		mHeight = 0;
	}
}
