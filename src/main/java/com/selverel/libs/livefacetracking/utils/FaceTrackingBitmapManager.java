package com.selverel.libs.livefacetracking.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * An LRU memory cache of bitmaps, backed by one PNG file per key on disk.
 */
public class FaceTrackingBitmapManager
{
	private static final String MFE_BITMAP_DIR = "mfe_bitmap_manager_bitmaps";

	private final Object mDiskAccessLock = new Object();

	/**
	 * This map is not synchronized, so save and get must be called from a single thread. Entries
	 * of finished saves are removed on the next save.
	 */
	private HashMap<String, MFEBitmapManagerSaveBitmapTask> mCurrentSaveTasks =
			new HashMap<String, MFEBitmapManagerSaveBitmapTask>();

	private final LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Listener interface used to receive the retrieved bitmap
	 */
	public interface MFEGetBitmapListener
	{
		/**
		 * Called when the bitmap retrieval has completed
		 *
		 * @param bmp
		 *            - retrieved bitmap
		 */
		public void onBitmapGotten(Bitmap bmp);
	}

	/**
	 * MFE Bitmap Manager - provides a thread safe and asynchronous storage mechanism for
	 * bitmaps. Features of this class:
	 * - Disk is used as a backup cache for memory, so bitmaps evicted from memory are still available
	 * - Asynchronous save and get via the MFEGetBitmapListener callback
	 */
	public FaceTrackingBitmapManager()
	{
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// The cache gets an eighth of the maximum heap, counted in KB. With a 256 MB heap, that is
		// 262144 KB / 8 = 32768 KB.
		final int cacheSize = maxMemory / 8;

		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// This must use the same unit as cacheSize (KB), or eviction would happen at the
				// wrong size.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		mMemoryCache.put(key, bitmap);
	}

	private Bitmap getBitmapFromMemCache(String key)
	{
		return mMemoryCache.get(key);
	}

	private File getBitmapFile(String key)
	{
		File rootDir = FileUtils.getSaveDir();

		File cacheDir = new File(rootDir, MFE_BITMAP_DIR);

		if (!cacheDir.exists()) {
			// If the subdirectory cannot be created, files go straight into the root save
			// directory.
			if (!cacheDir.mkdir())
				cacheDir = rootDir;
		}

		// The key is used as the file name, so it must be valid as one. Saving the same key
		// overwrites the file.
		File file = new File(cacheDir, key + ".png");

		return file;
	}

	/**
	 * Save a bitmap to the MFEBitmapManager
	 *
	 * @param key
	 *            - key the bitmap will be associated with
	 * @param bmp
	 *            - bitmap to save
	 */
	public void saveBitmapToKey(String key, Bitmap bmp)
	{
		if (key == null || bmp == null)
			return;

		// Memory is updated before the disk write starts, so a get right after this sees the new
		// bitmap.
		addBitmapToMemoryCache(key, bmp);

		Iterator<MFEBitmapManagerSaveBitmapTask> it = mCurrentSaveTasks.values().iterator();
		while (it.hasNext()) {
			if (it.next().getStatus() == AsyncTask.Status.FINISHED)
				it.remove();
		}

		MFEBitmapManagerSaveBitmapTask task = mCurrentSaveTasks.get(key);

		// a previous save for the same key is still pending,
		// stop it from writing the older bitmap to disk
		if (task != null) {
			// The flag is read under the disk lock before writing. If that write has already
			// begun, clearing the flag has no effect.
			task.saveBitmap = false;
		}

		task = new MFEBitmapManagerSaveBitmapTask(key, bmp);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		mCurrentSaveTasks.put(key, task);
	}

	/**
	 * Retrieve a bitmap which was previously saved to this class.
	 *
	 * @param key
	 *            - key associated with the bitmap
	 * @param listener
	 *            - retrieval listener
	 */
	public void getBitmapWithKey(String key, final MFEGetBitmapListener listener)
	{
		if (listener == null || key == null)
			return;

		Bitmap bmp = getBitmapFromMemCache(key);
		if (bmp != null && !bmp.isRecycled()) {
			// The listener gets a copy, so it can change or recycle the bitmap without touching
			// the cached one. It is called on the UI thread.
			final Bitmap cBmp = bmp.copy(bmp.getConfig(), bmp.isMutable());

			Log.d("FTBitmapManager", "get from cache successful");

			LibraryLoader.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (listener != null)
						listener.onBitmapGotten(cBmp);
				}
			});
		} else {
			Log.d("FTBitmapManager", "get from cache unsuccessful");

			// Waiting for the pending save of this key lets the disk read see the latest write.
			MFEBitmapManagerSaveBitmapTask task = mCurrentSaveTasks.get(key);
			MFEBitmapManagerGetBitmapTask get_task = new MFEBitmapManagerGetBitmapTask(task, key, listener);
			get_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class MFEBitmapManagerSaveBitmapTask extends AsyncTask<Void, Void, Void>
	{
		public volatile boolean saveBitmap = true;

		private final String key;
		private final Bitmap bmp;

		public MFEBitmapManagerSaveBitmapTask(String key, Bitmap bmp)
		{
			this.key = key;
			this.bmp = bmp;
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			if (key == null || bmp == null)
				return null;

			synchronized (mDiskAccessLock) {

				if (saveBitmap) {
					File file = getBitmapFile(key);
					BitmapLoader.saveBitmap(bmp, file);
				}
			}

			return null;
		}
	}

	private class MFEBitmapManagerGetBitmapTask extends AsyncTask<Void, Void, Bitmap>
	{
		private final MFEBitmapManagerSaveBitmapTask saveTaskToWaitFor;
		private final String key;
		private final MFEGetBitmapListener listener;

		public MFEBitmapManagerGetBitmapTask(MFEBitmapManagerSaveBitmapTask saveTaskToWaitFor, String key,
				MFEGetBitmapListener listener)
		{
			this.saveTaskToWaitFor = saveTaskToWaitFor;
			this.key = key;
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... voids)
		{
			if (key == null)
				return null;

			if (saveTaskToWaitFor != null) {
				try {
					// Failures while waiting are ignored, and the disk read runs anyway.
					saveTaskToWaitFor.get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				} catch (CancellationException e) {
				}
			}

			// The shared lock keeps reads and writes apart, so a file is never read while it is
			// being written.
			synchronized (mDiskAccessLock) {

				try {
					File file = getBitmapFile(key);
					Bitmap bmp = BitmapLoader.loadBitmap(file.getPath());

					if (bmp != null && !bmp.isRecycled()) {
						return bmp.copy(bmp.getConfig(), bmp.isMutable());
					}

				} catch (Exception e) {
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			Log.d("FTBitmapManager", "get from disk: " + (bmp != null));

			// This runs on the UI thread. bmp is null when nothing could be loaded.
			if (listener != null)
				listener.onBitmapGotten(bmp);
		}
	}
}
