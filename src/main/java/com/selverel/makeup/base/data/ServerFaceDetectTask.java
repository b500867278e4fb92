/*
 * Runs face detection in the AsyncTask background thread on the first bitmap passed to execute. It
 * hands the int array result to an optional listener on the main thread. Cancellation is only
 * logged.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.facedetector.MFLocalFaceDetect;

public class ServerFaceDetectTask extends AsyncTask<Bitmap, Void, int[]> {
    public static interface FaceDetectListener {
        void onFacesDetected(ServerFaceDetectTask task, int[] result);
    }
    
    private final String tag = "MFServerFaceDetect";
    FaceDetectListener listener;
    
    public void setListener(FaceDetectListener listener) {
        this.listener = listener;
    }

    @Override
    protected int[] doInBackground(Bitmap... params) {
        return detectFaces(params);
    }

    /**
     * Only params[0] is used, so calling execute with no bitmap throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int[] detectFaces(Bitmap... params) {
        return MFLocalFaceDetect.detect(params[0]);
    }
    
    @Override
    protected void onCancelled(int[] result) {
        handleCancelled(result);
    }
    
    @Override
    protected void onPostExecute(int[] result) {
        notifyListener(result);
    }
    
    /**
     * With no listener set, the result is dropped without notice.
     */
    protected void notifyListener(int[] result) {
        if (listener != null) {
            listener.onFacesDetected(this, result);
        }
    }
    
    protected void handleCancelled(int[] result) {
        Log.d(tag, "Task has been canceled.");
    }
}
