/*
 * Obtains a photo for a PhotoListener from the gallery, the camera, a Facebook friend's photos or
 * the Google+ app, and writes or reads face point data in .dat files. Each pick method starts an
 * external activity and sets awaitingResult. The activity result must come back through onSignal
 * with the "onActivityResult" message; handleActivityResult then matches the request code to its
 * source and, on most paths, ends with onPhotoLoaded or onPhotoFailed. Paths that arrive as
 * strings go through loadPhoto, while a Google+ URI is resolved and decoded in a LoadPhotoTask.
 * The Activity is held only weakly, so getActivity returns null once it has been collected.
 */
package com.selverel.lakme.makeuppro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.facebook.Session;
import com.selverel.libs.CameraHelper2;
import com.selverel.libs.IdGenerator;
import com.selverel.libs.async.BasicTask;
import com.selverel.libs.facebook.FacebookManager;
import com.selverel.libs.facedetector_vis.FacePoints2;
import com.selverel.libs.lifecycle.SignalManager;
import com.selverel.makeup.base.util.MemoryManager;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;
import com.selverel.utils.GalleryUtils;
import com.selverel.utils.MessageUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

/**
 * A pure class to facilitate getting a photo from external sources such as Facebook and the gallery.
 */
public class PhotoPicker implements SignalManager.Listener, GalleryUtils.PathListener
	{
	public interface PhotoListener
		{
		// called as soon as a photo has been selected and decoded if necessary.
		abstract public void onPhotoLoaded(PhotoPicker photoPicker, Bitmap photo);
		// called when no photo could be obtained, e.g. when the user presses cancel in the external activity.
		abstract public void onPhotoFailed(PhotoPicker photoPicker);
		}

	static final String logTag=PhotoPicker.class.getSimpleName();

	WeakReference<Activity> activityRef;
	private PhotoListener delegate;
	boolean awaitingResult;
	public boolean facebookLoginPending;
	/**
	 * Request code used only for the Google+ pick, obtained from IdGenerator for this instance.
	 */
	int pickRequestCode = IdGenerator.getIdForTag(this, Integer.valueOf(1));
	CameraHelper2 cameraCapture;
	
	Activity getActivity() { return activityRef==null?null:activityRef.get(); }
	
	// constructor
	public PhotoPicker(Activity a, PhotoListener c)
		{
		if(a==null)
			throw new NullPointerException("activity cannot be null.");
		if(c==null)
			throw new NullPointerException("delegate cannot be null.");

		activityRef = new WeakReference<Activity>(a);
		delegate = c;
		awaitingResult=false;
		facebookLoginPending=false;
		}
	
	public boolean isAwaitingResult()
		{ return awaitingResult; }


	public static boolean isWebUrl(String str)
		{ return str.contains("http://") || str.contains("https://") || str.contains("ftp://"); }

	/**
	 * Writes the bitmap as PNG and returns true only when compress and close finish without an
	 * IOException; a null bitmap or a null file returns false after a log line.
	 */
	public static boolean saveBitmap(Bitmap bitmap, File file)
		{
		Log.d(logTag, "Saving bmp");
		if(bitmap == null || file == null){
			if(bitmap == null)
				Log.d(logTag, "null bitmap");
			else
				Log.d(logTag, "null file");

			return false;
		}
		boolean returnVal = false;
		FileOutputStream out = null;

		try
			{
			out = new FileOutputStream(file);

				// PNG is a lossless format, the compression factor (100) is ignored
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			returnVal = true;
			}
		 catch (FileNotFoundException e)
			 {
			 e.printStackTrace();
			 Log.d(logTag, "File not found");
			 returnVal = false;
			 }
		 catch (IOException e)
			 {
			 e.printStackTrace();
			 Log.d(logTag, "IO exception");
			 returnVal = false;
			 }
		finally{
			// Runs after the explicit close as well, so the stream is closed even when an
			// exception skipped that close; closing an already closed FileOutputStream has no
			// effect.
			IOUtils.closeQuietly(out);
			}

		return returnVal;
		}
	
	void registerListener()
		{
		// awaitingResult is set to true whatever startPickerIfAvailable did.
		GalleryUtils.startPickerIfAvailable(getActivity(), this);
		awaitingResult=true;
		}

	void initCamera()
		{
		cameraCapture = new CameraHelper2(this);
		// Takes startCapture's boolean result, whereas the other pick methods set awaitingResult
		// to true directly.
		awaitingResult = cameraCapture.startCapture(getActivity());
		}

	/**
	 * Offline, a dialog is shown and awaitingResult is left unchanged. Online, an already opened
	 * session goes straight to the friend picker. Otherwise login runs first, facebookLoginPending
	 * stays true until its callback fires, and the picker opens only if login succeeded.
	 */
	void pickFromFacebook()
		{
		// make sure we have an internet connection.
		if(!DisplayUtils.isNetworkAvailable())
			{ MessageUtils.showDialog(getActivity(), R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message); }
		else
			{
			try
				{
				final Session fSession = Session.getActiveSession();
				if (fSession != null && fSession.isOpened() && !fSession.isClosed())
					{ FacebookManager.pickFriendPhoto(getActivity()); }
				else
					{
					facebookLoginPending=true;
					FacebookManager.login(getActivity(), new FacebookManager.LoginListener()
						{
						@Override
						public void onResult(FacebookManager facebookManager, boolean success, String errorMsg)
							{
							facebookLoginPending=false;
							if(success)
								{ FacebookManager.pickFriendPhoto(getActivity()); }
							}
						});
					}
				}
			catch(UnsupportedOperationException e)
				{e.printStackTrace(); }

			// Set even while login is still in flight or after an UnsupportedOperationException
			// was caught.
			awaitingResult=true;
			}
		}
	
	void pickFromGooglePlus()
		{
		// create an intent first.
		Intent it = new Intent(Intent.ACTION_PICK);
	    it.setPackage("com.google.android.apps.plus");
	    it.setType("image/*");

	    
	    // Set before the activity starts, so it stays true when the Google+ app is missing and
	    // only a toast appears.
	    awaitingResult=true;

	    // try to start the activity.
	    try
	    	{ getActivity().startActivityForResult(it, pickRequestCode); }
	    // if it fails, tell the user we can't find the app.
	    catch (ActivityNotFoundException ex)
			{ MessageUtils.showToast(R.string.google_plus_app_not_available); }	    
		}

	// from Listener interface, to route android activity messages for result into here.
	@Override
	public void onSignal(Object sender, Comparable<?> message, Object[] extras)
		{
		// Any other message is ignored; extras hold the request code, the result code and the
		// Intent, in that order.
		if(message.equals("onActivityResult"))
			{ handleActivityResult(SignalManager.toInt(extras[0]), SignalManager.toInt(extras[1]), (Intent)extras[2]); }
		}

	void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared first for every result, including request codes this picker does not own.
		awaitingResult = false;
		// Facebook's session and friend picker take their results first, as in LoginActivity: a picked
		// friend opens that friend's photos, whose result comes back as PHOTO_PICKER_REQUEST.
		if (FacebookManager.handleActivityResult(getActivity(), requestCode, resultCode, data))
			return;
		// Only the four request codes this picker uses go further, and a cancel on any of them
		// reports failure at once.
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this) ||
				requestCode == FacebookManager.PHOTO_PICKER_REQUEST ||
				requestCode == CameraHelper2.getRequestCode(this) || requestCode == pickRequestCode) {
			if (resultCode == Activity.RESULT_CANCELED) {
				delegate.onPhotoFailed(this);
			} else {
				// gallery
				if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
					Log.d(logTag, "Request code is for gallery.");
					if (resultCode == Activity.RESULT_OK) {
						GalleryUtils g = new GalleryUtils(getActivity(), this);

						// GalleryUtils handles the result from here and reports back through the
						// PathListener callback this class implements.
						g.onActivityResult(requestCode, resultCode, data, this);

						return;
					}
				}
				// facebook
				if (requestCode == FacebookManager.PHOTO_PICKER_REQUEST) {
					Log.d(logTag, "Request code is for facebook.");
					if (resultCode == Activity.RESULT_OK) {
						String uri;
						try {
							// A null Intent throws here and is reported as a failure; a null data
							// string goes to loadPhoto, which only shows the bad-photo dialog.
							uri = data.getDataString();
							loadPhoto(uri);
							return;
						} catch (NullPointerException e) {
							delegate.onPhotoFailed(this);
							e.printStackTrace();
							return;
						}
					}

				}
				// camera
				if (requestCode == CameraHelper2.getRequestCode(this)) {
					Log.d(logTag, "Request code is for camera.");
					if (resultCode == Activity.RESULT_OK) {
						// Recreated when none is kept, so getResultBitmap has an instance even if
						// initCamera did not run on this object.
						if (cameraCapture == null)
							cameraCapture = new CameraHelper2(this);

						Bitmap out = null;
						out = cameraCapture.getResultBitmap(getActivity(), requestCode, resultCode, data);
						// Cleared after one use, so each capture result is read only once.
						cameraCapture = null;

						if (out != null) {
							delegate.onPhotoLoaded(this, out);
							return;
						} else {
							// A null camera bitmap shows this dialog and reports failure to the
							// delegate.
							MessageUtils.showDialog(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
							delegate.onPhotoFailed(this);
						}
					}
				}

				if (requestCode == pickRequestCode) {
					Log.d(logTag, "Request code is for google plus.");
					if (resultCode == Activity.RESULT_OK) {
						Log.d(logTag, "google plus result ok true");

						// The URI is resolved to a path and decoded inside LoadPhotoTask, not on
						// this call.
						Uri uri = data.getData();

						new GalleryUtils(getActivity(), "googleplus");
						GalleryUtils.ResolveUriTask resolver = GalleryUtils.resolveUri(uri);

						LoadPhotoTask loadPhotoTask = new LoadPhotoTask(resolver);
						loadPhotoTask.execute();
					} else {
						// Only logged, so the delegate gets no call for this result.
						Log.d(logTag, "google plus result ok false");
					}
				}
			}
		}
	}

	/**
	 * Returns the MediaStore DATA column of the first row for the URI. The finally block closes
	 * the cursor on every path, including when getColumnIndexOrThrow throws because the column is
	 * absent.
	 */
	String getPathFromUri(Context context, Uri contentUri) {
		Cursor cursor = null;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };

			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();

			return cursor.getString(column_index);
		}
		finally
			{
			if(cursor != null)
				cursor.close();
			}
		}

	// GalleryUtils.PathListener call
	@Override
	public void onError(String message)
	{
		// The received string is passed to loadPhoto as a photo path, so a null message ends at
		// the bad-photo dialog.
		loadPhoto(message);
	}

	/**
	 * On success the delegate gets a bitmap limited to MemoryManager.getScreenBufferSize(); every
	 * failure here shows a dialog, and a failed decode also calls onPhotoFailed.
	 */
	void loadPhoto(String photoPath)
		{
		// A null path, or a web URL while offline, shows its dialog and returns without calling
		// the delegate.
		if(photoPath == null)
			MessageUtils.showDialog(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
		// make sure we have an internet connection.
		else if(isWebUrl(photoPath) && !DisplayUtils.isNetworkAvailable())
			{ MessageUtils.showDialog(getActivity(), R.string.dialogok_needinternet_photo_title, R.string.dialogok_needinternet_photo_message); }
		else
			{
			Bitmap photo=null;
			try
				{

				// Limited to MemoryManager.getScreenBufferSize(), unlike the Google+ path, which
				// calls loadBitmap instead.
				photo = CameraHelper2.loadScaledBitmap(photoPath, MemoryManager.getScreenBufferSize());

				}
			catch (FileNotFoundException ex)
				{ MessageUtils.showDialog(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message); }
			catch (IOException ex)
				{ MessageUtils.showDialog(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message); }
			catch(OutOfMemoryError ex)
				{
				MessageUtils.showDialog(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
				// Marks memory as low in MemoryManager before the delegate is told of the failure.
				MemoryManager.setLowMemory(true);
				}

			if(photo!=null)
				delegate.onPhotoLoaded(this, photo);
			else
				delegate.onPhotoFailed(this);
			}
		}

	// Saves the face data to <Pictures>/lakme/<path>.dat if that folder exists.
	public void saveFaceData(String path, FacePoints2 facePoints, float zoom)
		{
		// The path serves as a bare file name, so "face1" becomes <Pictures>/lakme/face1.dat; the
		// folder is not created here, and a missing folder only logs an error.
		String fileName = path;
		final File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File lakmeDir = new File(rootDir, "lakme");
		if (!lakmeDir.exists())
		{
			Log.e(logTag, lakmeDir.getPath() + " does not exist. ");
			return;
		}
		File detFile = new File(lakmeDir, fileName + ".dat");

		writeFaceData(facePoints, detFile, zoom);
	}
	
	
	
	/**
	 * Serializes the points through facePoints.save with the zoom value; returns true only when
	 * save and close complete without an IOException.
	 */
	private boolean writeFaceData(FacePoints2 facePoints, File detFile, float zoom)
	{
		boolean returnVal = false;
		FileOutputStream out = null;
		DataOutputStream outsr = null;
		
		
		try
		{
			out = new FileOutputStream(detFile);
			outsr = new DataOutputStream(out);
			facePoints.save(outsr, zoom);
			out.close();
			returnVal = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			returnVal = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			returnVal = false;
		}
		finally
		{
			IOUtils.closeQuietly(out);
		}

		return returnVal;
	}

	public void loadFaceData(String path, FacePoints2 facePoints) 
	{
		boolean returnVal = false;
		
		// The file read is the path passed through FileUtils.removeExtension with ".dat" appended,
		// so unlike saveFaceData the directory comes from the path itself.
		String fileName = FileUtils.removeExtension(path);
		fileName += ".dat";
		File detFile = new File(fileName);
		
		// A missing file, or a directory with that name, is logged and leaves facePoints
		// untouched; read errors are printed and never reported to the caller.
		if (!detFile.exists() || !detFile.isFile())
		{
			Log.d(logTag, fileName + " doesn't exist.");
			return;
		}

		returnVal = true;

		FileInputStream in = null;
		DataInputStream insr = null;

		try
		{
			in = new FileInputStream(detFile);
			insr = new DataInputStream(in);
			facePoints.load(insr);
			in.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			returnVal = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			returnVal = false;
		}
		finally
		{
			IOUtils.closeQuietly(in);
		}

		return ;		
	}
	
	/**
	 * doInBackground decodes the photo and onPostExecute delivers it, with the bitmap passed
	 * between them as an Object.
	 */
	class LoadPhotoTask extends BasicTask
		{
        public LoadPhotoTask(GalleryUtils.ResolveUriTask request){
            this.request = request;
        }
		GalleryUtils.ResolveUriTask  request;

		@Override
		protected Object doInBackground() { return decodeBitmap(); }

		@Override
		protected void onPostExecute(Object result) { deliverBitmap((Bitmap) result); }

		protected Bitmap decodeBitmap()
		{
            // Runs the resolver as part of this task, then reads the resolved path from it with
            // getSubed.
            request.executeAsSubTask(this);

			String photoPath = (String)request.getSubed();

			Bitmap photo=null;
            try
                {
                // Any of the exceptions caught below leaves photo null, which deliverBitmap turns
                // into a toast and an onPhotoFailed call.
                photo = CameraHelper2.loadBitmap(photoPath);
                }
            catch (FileNotFoundException ex)
                { ex.printStackTrace(); }
            catch (IOException ex)
                { ex.printStackTrace();}
            catch ( NullPointerException ex)
            { ex.printStackTrace(); }

            return photo;
		}

		protected void deliverBitmap(Bitmap bm)
		{
			// null means the photo could not be decoded.
			if(bm == null)
			{
				MessageUtils.showToast("Bad photo selected. Please try a different photo.");
				delegate.onPhotoFailed(PhotoPicker.this);
			}
			else
				delegate.onPhotoLoaded(PhotoPicker.this, bm);
		}
	}
}
