package com.selverel.libs.livefacetracking.thread;

import android.graphics.Bitmap;

import com.selverel.libs.livefacetracking.FaceTrackerImpl;
import com.selverel.libs.livefacetracking.camera.FaceTrackingCameraUtils;
import com.selverel.libs.livefacetracking.container.FaceTrackingFrame;
import com.selverel.libs.livefacetracking.container.FaceTrackingResult;
import com.selverel.libs.livefacetracking.utils.BitmapConverter;

import java.util.LinkedList;

/**
 * Runs the face tracker off the camera and GL threads. Live camera frames are copied and only the
 * newest waiting one is tracked; still images are tracked in the order posted. The listener hears
 * of each finished track on this thread. Continuous tracking resets the tracker whenever the last
 * live frame showed no face.
 */
public class FaceTrackerThread extends Thread {

	public interface FaceTrackingThreadListener {
		void onFaceTrackDone();
	}

	private final FaceTrackingThreadListener mListener;
	private volatile FaceTrackerImpl mTracker;

	private final Object mLock = new Object();
	private final LinkedList<Bitmap> mImages = new LinkedList<Bitmap>();
	private final LinkedList<Boolean> mImagesTracked = new LinkedList<Boolean>();
	private FaceTrackingFrame mPendingFrame, mSpareFrame;
	private boolean mLiveTracking, mPaused, mResetNext = true, mClosed, mLiveHandedOut;
	private FaceTrackingResult mLiveResult, mSpareResult, mStaticResult;
	private int mSession;

	public FaceTrackerThread(FaceTrackingThreadListener listener) {
		super("FaceTrackerThread");
		mListener = listener;
		start();
	}

	public void setTracker(FaceTrackerImpl tracker) {
		mTracker = tracker;
	}

	/** Queues a copy of the camera frame (NV21) for live tracking, replacing one not yet tracked. */
	public void postFrame(int width, int height, byte[] data, FaceTrackingCameraUtils.CameraOrientation orientation) {
		synchronized (mLock) {
			if (!mLiveTracking || mPaused) return;
			FaceTrackingFrame frame = mPendingFrame != null ? mPendingFrame : mSpareFrame;
			mSpareFrame = null;
			if (frame == null || frame.data == null || frame.data.length != data.length) {
				frame = new FaceTrackingFrame(width, height, data.clone(), FaceTrackingFrame.FrameFormat.FRAME_ANDROID_CAMERA, orientation);
			} else {
				System.arraycopy(data, 0, frame.data, 0, data.length);
				frame.width = width;
				frame.height = height;
				frame.cameraOrientation = orientation;
			}
			mPendingFrame = frame;
			mLock.notifyAll();
		}
	}

	/** Queues a still image to track; its result becomes the static result. */
	public void postImage(Bitmap image) {
		post(image, true);
	}

	/** Queues a still image to show untracked (no face) as the static result. */
	public void postImageWithoutTracking(Bitmap image) {
		post(image, false);
	}

	private void post(Bitmap image, boolean track) {
		synchronized (mLock) {
			mImages.add(image);
			mImagesTracked.add(track);
			mLock.notifyAll();
		}
	}

	/** The newest live result, or null. */
	public FaceTrackingResult getTrackerResult() {
		synchronized (mLock) {
			mLiveHandedOut = true;
			return mLiveResult;
		}
	}

	/** The result of the last still image, or null. */
	public FaceTrackingResult getStaticResult() {
		synchronized (mLock) {
			return mStaticResult;
		}
	}

	public void enableLiveTracking() {
		synchronized (mLock) {
			mLiveTracking = true;
		}
	}

	public void disableLiveTracking() {
		synchronized (mLock) {
			mLiveTracking = false;
			mPendingFrame = null;
		}
	}

	/** The next live frame is tracked from scratch. */
	public void resetFaceTrackingContinuous() {
		synchronized (mLock) {
			mResetNext = true;
		}
	}

	public void pauseSession() {
		synchronized (mLock) {
			mPaused = true;
		}
	}

	public void unPauseSession() {
		synchronized (mLock) {
			mPaused = false;
			mLock.notifyAll();
		}
	}

	/** Ends the session: drops waiting work and results and stops live tracking. */
	public void stopFaceTrackingThread() {
		synchronized (mLock) {
			mLiveTracking = false;
			mPendingFrame = null;
			mImages.clear();
			mImagesTracked.clear();
			mLiveResult = null;
			mStaticResult = null;
			mResetNext = true;
			mSession++;
		}
	}

	/** Ends the thread once the work in hand is done. */
	public void close() {
		synchronized (mLock) {
			mClosed = true;
			mLock.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			FaceTrackingFrame frame = null;
			Bitmap image = null;
			boolean track = false, reset = false;
			int session = 0;
			synchronized (mLock) {
				while (!mClosed && (mPaused || (mImages.isEmpty() && mPendingFrame == null))) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mClosed) return;
				if (!mImages.isEmpty()) {
					image = mImages.removeFirst();
					track = mImagesTracked.removeFirst();
				} else {
					frame = mPendingFrame;
					mPendingFrame = null;
					reset = mResetNext;
					mResetNext = false;
					session = mSession;
				}
			}
			FaceTrackerImpl tracker = mTracker;
			if (image != null) {
				FaceTrackingResult result = track && tracker != null ? tracker.trackImage(image, true)
						: new FaceTrackingResult(image.getWidth(), image.getHeight(), BitmapConverter.ConvertBitmapToBGRByteArray(image),
								FaceTrackingFrame.FrameFormat.FRAME_BGR, 0, false, null, null, null);
				synchronized (mLock) {
					mStaticResult = result.deepCopy();
				}
			} else if (tracker != null) {
				FaceTrackingResult result = tracker.trackFrame(frame, reset);
				synchronized (mLock) {
					if (session != mSession) continue;
					// the tracker may reuse its buffers: keep a copy, in the result not handed out
					FaceTrackingResult copy = mSpareResult != null ? mSpareResult : new FaceTrackingResult();
					result.cloneOrCopyTo(copy);
					mSpareResult = mLiveHandedOut ? null : mLiveResult;
					mLiveHandedOut = false;
					mLiveResult = copy;
					if (!result.faceDetected) mResetNext = true;
					mSpareFrame = frame;
				}
			} else {
				if (reset) {
					synchronized (mLock) {
						mResetNext = true;
					}
				}
				continue;
			}
			mListener.onFaceTrackDone();
		}
	}
}
