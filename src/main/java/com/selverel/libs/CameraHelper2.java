package com.selverel.libs;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Starts the camera app to take a photo into a MediaStore entry it may write, and decodes that entry
 * when the result comes back. The request code and the entry's name follow from the parent (the
 * activity or fragment that asks), so a helper made again for the result finds both.
 */
public class CameraHelper2 {
	static final String TAG = CameraHelper2.class.getSimpleName();

	public int requestCode;
	final Object parent;

	public CameraHelper2(Object parent) {
		this.parent = parent;
		requestCode = getRequestCode(parent);
	}

	/** Stays the same for parents of one class, in the 16 bits that fragments' results allow. */
	public static int getRequestCode(Object parent) {
		return (CameraHelper2.class.getName() + parent.getClass().getName()).hashCode() & 0x7fff;
	}

	public void start(Activity activity) {
		startCapture(activity);
	}

	/** False when no camera app takes the request. */
	public boolean startCapture(Activity activity) {
		Uri old = findOutput(activity);
		if (old != null)
			activity.getContentResolver().delete(old, null, null);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Log.w(TAG, "No camera app");
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, getOutputName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
		return true;
	}

	/** content:// address of the captured photo, or null for another request, a cancel or nothing written. */
	public String getResultPath(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK)
			return null;
		Uri output = findOutput(activity);
		if (output == null)
			return null;
		try (InputStream in = activity.getContentResolver().openInputStream(output)) {
			return in != null && in.read() >= 0 ? output.toString() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The captured photo; when the camera app wrote nothing, the small preview it may return in
	 * the result instead. Null for another request, a cancel or no photo.
	 */
	public Bitmap getResultBitmap(Activity activity, int requestCode, int resultCode, Intent data) {
		String path = getResultPath(activity, requestCode, resultCode, data);
		if (path != null) {
			try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(path))) {
				return BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.w(TAG, "Unreadable photo " + path, e);
			}
		}
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
			Object preview = data.getExtras().get("data");
			if (preview instanceof Bitmap)
				return (Bitmap) preview;
		}
		return null;
	}

	String getOutputName() {
		return "camera_" + requestCode + ".jpg";
	}

	/** The MediaStore entry that startCapture made for this request code, or null. */
	Uri findOutput(Activity activity) {
		try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] { getOutputName() }, null)) {
			return c != null && c.moveToFirst() ? ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) : null;
		}
	}

	/** Decodes a file path or a web address. */
	public static Bitmap loadBitmap(String path) throws IOException {
		return loadScaledBitmap(path, 0);
	}

	/**
	 * Decodes a file path or a web address so that neither side exceeds maxSize (0: no limit).
	 * Throws FileNotFoundException for a missing file and IOException for data that is no image.
	 */
	public static Bitmap loadScaledBitmap(String path, int maxSize) throws IOException {
		if (path == null)
			throw new IOException("No photo path");
		byte[] data = readAll(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int longest = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (maxSize > 0 && longest / (opts.inSampleSize * 2) >= maxSize)
			opts.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (bitmap == null)
			throw new IOException("Not an image: " + path);
		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (maxSize > 0 && longest > maxSize) {
			float s = (float) maxSize / longest;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * s)),
					Math.max(1, Math.round(bitmap.getHeight() * s)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		return bitmap;
	}

	static byte[] readAll(String path) throws IOException {
		boolean web = path.startsWith("http://") || path.startsWith("https://") || path.startsWith("ftp://");
		if (path.startsWith("file://"))
			path = Uri.parse(path).getPath();
		try (InputStream in = web ? new URL(path).openStream() : new FileInputStream(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
