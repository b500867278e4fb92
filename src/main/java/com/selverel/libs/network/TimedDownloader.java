/*
 * Copies content named by a URI into the app cache directory, reading content URIs through the
 * ContentResolver and other addresses through URL streams. Two static variants retry: one loops a
 * fixed number of times, and the other recurses, switching to an alternate gallery URI when a file
 * is not found. Instances fetch text lines from a URL under a watchdog: beginTimer records the
 * worker thread and posts a TimeoutTask on a Handler, which calls cancel after timeoutMs to
 * interrupt the worker, and endTimer removes the task and clears the interrupt. Only one fetch may
 * run per instance at a time, and each beginTimer must be matched by an endTimer.
 */
package com.selverel.libs.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TimedDownloader {

	Handler handler;
	/**
	 * Ten seconds, used both as the connect and read timeout and as the watchdog delay.
	 */
	int timeoutMs;
	TimeoutTask timeoutTask;
	boolean cancelled;
	/**
	 * Non-null only between beginTimer and endTimer; cancel interrupts this thread.
	 */
	Thread worker;

	public TimedDownloader() {
		this.handler = LibraryLoader.getHandler();
		this.worker = null;
		this.cancelled = false;
		this.timeoutMs = 10000;
		this.timeoutTask = new TimeoutTask(this);
	}

	public static String resolveLocalPath(final String cacheId) {
		File cacheFile = null;

		if (!cacheId.startsWith("file://")) {
			final File rawDir = FileUtils.getCacheDir();
			if (!rawDir.exists()) {
				rawDir.mkdirs();
			}

			cacheFile = new File(rawDir, cacheId);
		} else {
			final String localPath = cacheId.substring("file://".length());
			cacheFile = new File(localPath);
		}

		return cacheFile.getAbsolutePath();
	}

	/**
	 * Returns null only when the thread is already interrupted on entry. Otherwise it overwrites
	 * the target file or throws. Addresses starting with "http", which includes https, open a URL
	 * stream; everything else goes through the ContentResolver.
	 */
	private static String downloadTo(final String cacheId, final Uri uri) throws MalformedURLException, IOException {
		String result = null;
		final Context ctx = AppContext.getContext();

		if (Thread.currentThread().isInterrupted()){
			return null;
		}

		final File targetFile;

		if (!cacheId.startsWith("file://")) {
			final File rawDir = FileUtils.getCacheDir();
			if (!rawDir.exists()) {
				rawDir.mkdirs();
			}

			targetFile = new File(rawDir, cacheId);
		} else {
			final String localPath = cacheId.substring("file://".length());

			targetFile = new File(localPath);
		}

		final InputStream input;

		if (!uri.toString().startsWith("http")) {
			input = ctx.getContentResolver().openInputStream(uri);
		} else {
			input = new URL(uri.toString()).openStream();
		}

		// The output is closed by try-with-resources and the input in finally, so both close even
		// when the copy fails.
		try (FileOutputStream output = new FileOutputStream(targetFile)) {
			IOUtils.copy(input, output);
		} finally {
			IOUtils.closeQuietly(input);
		}

		result = targetFile.getAbsolutePath();

		return result;
	}

	/*
	 * Download with fallback
	 *
	 */
	public static String downloadWithFallback(final String cacheId, final Uri u, final int retry) {
		// Makes retry + 1 attempts, so retry 2 allows three tries. A not-found error switches to
		// the alternate gallery URI unless this was the last attempt or no alternate exists, and
		// other I/O errors retry the same URI. FileNotFoundException is an IOException, so it must
		// be caught before the general case. The result is null if every attempt fails.
		String result = null;

		final int attempts = retry + 1;
		Uri path = u;

		int count = 0;
		while (count < attempts) {
			try {
				result = downloadTo(cacheId, path);
				if (result != null) {
					break;
				}
			} catch (final FileNotFoundException e) {
				// Out of attempts
				if (attempts == (count + 1)) {
					e.printStackTrace();
					break;
				}

				// Next try to find a URL or local path for the file
				final Uri alternate = GalleryUtils.toggleGalleryAuthority(path);

				if (alternate != null) {
					path = alternate;
				} else {
					break;
				}
			} catch (final MalformedURLException e) {
				throw new RuntimeException("Malformed " + path.toString(), e);
			} catch (final IOException e) {
				// Continue on to try again
			}

			count++;
		}

		return result;
	}

	public static String downloadFromString(final String cacheId, final String path, final int retry) {
		return downloadWithFallback(cacheId, Uri.parse(path), retry);
	}

	/*
	 * Downloads into the cache directory; falls back to an alternate URI when
	 * the file is not found and retries on I/O errors.
	 *
	 */
	public static String downloadWithRetry(final String cacheId, final Uri u, final int retry) {
		// Gallery provider URIs go through the ContentResolver; any other address goes through
		// URL, where a content URI of another authority raises MalformedURLException, which is
		// rethrown as a RuntimeException. On not-found, an alternate URI gets exactly one try
		// (retry 0), otherwise retry is halved, so retry 3 goes 3, 1, 0 and then throws. Other I/O
		// errors count retry down and return null once it reaches 0.
		String result = null;
		final File parentDir = FileUtils.getCacheDir();
		final Context ctx = AppContext.getContext();

		if (Thread.currentThread().isInterrupted()){
			return null;
		}

		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		final File targetFile = new File(parentDir, cacheId);

		InputStream in = null;

		if (retry < 0) {
			throw new IndexOutOfBoundsException("retry is negative? " + retry);
		}

		try {
			if (!u.toString().startsWith("content://com.google.android.gallery3d") &&
					!u.toString().startsWith("content://com.android.gallery3d.provider")) {
				in = new URL(u.toString()).openStream();
			} else {
				in = ctx.getContentResolver().openInputStream(u);
			}

			try (FileOutputStream fos = new FileOutputStream(targetFile)) {
				IOUtils.copy(in, fos);
			} finally {
				IOUtils.closeQuietly(in);
			}

			result = targetFile.getAbsolutePath();
		} catch (final FileNotFoundException e) {
			// no retries left
			if (retry == 0) {
				final RuntimeException rx = new RuntimeException("file not found " + u.toString(), e);
				throw rx;
			}

			// next try to find a URL or local path for the file
			final Uri alt = GalleryUtils.toggleGalleryAuthority(u);

			if (alt != null) {
				result = downloadWithRetry(cacheId, alt, 0);
			} else {
				result = downloadWithRetry(cacheId, u, retry / 2);
			}
		} catch (final MalformedURLException e) {
			throw new RuntimeException("Malformed " + u.toString(), e);
		} catch (final IOException e) {
			if (retry > 0) {
				result = downloadWithRetry(cacheId, u, retry - 1);
			}
		}

		return result;
	}

	static URL toUrl(String string) {
		try {
			final URL url = new URL(string);
			return url;
		} catch (MalformedURLException e) {
			throw new RuntimeException("malformed url: "+string, e);
		}
	}

	/**
	 * Starts the watchdog before connecting, so a timeout interrupts the connect or read. If
	 * cancel already fired once the stream opens, the lines are skipped and null is returned. Both
	 * IOException paths close the stream and call endTimer so that the next fetch can start.
	 */
	List<String> fetchLinesOnce(String urlAddress) {
		final URL url = toUrl(urlAddress);
		List<String> result = null;

		beginTimer();
		InputStream is = null;
		try {
			final URLConnection conn = url.openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			is = conn.getInputStream();
			if (cancelled) {
				IOUtils.closeQuietly(is);
				endTimer();
			} else {
				result = IOUtils.readLines(is, "UTF-8");

				endTimer();
				IOUtils.closeQuietly(is);
			}
		} catch (final IOException e) { 
			e.printStackTrace();
			IOUtils.closeQuietly(is);
			endTimer();
		}

		return result;
	}

	/**
	 * Throws if a fetch is already in progress on this instance, and resets any earlier cancel
	 * before arming the timeout.
	 */
	void beginTimer() {
		synchronized (this) {
			if (worker != null)
				throw new RuntimeException("one at a time only");
			worker = Thread.currentThread();
			cancelled = false;
			handler.postDelayed(timeoutTask, timeoutMs);
		}
	}
	/**
	 * Must run on the worker thread, because Thread.interrupted clears the current thread's flag
	 * so that a timeout interrupt does not spill into later blocking calls.
	 */
	void endTimer() {
		synchronized (this) {
			if (worker == null)
				throw new RuntimeException("was it doing something?");
			worker = null;
			handler.removeCallbacks(timeoutTask);
			// clear the interrupt raised by a timeout
			if (cancelled) { Thread.interrupted(); }
			cancelled = false;
		}
	}

	public List<String> fetchLinesDefault(String urlAddress) {

		return fetchLines(urlAddress, 3);
	}

	/**
	 * retry is the total number of attempts, so 3 means at most three fetches, and zero or less
	 * returns null without trying.
	 */
	public List<String> fetchLines(String urlAddress, int retry) {
		List<String> result = null;

		int count = 0;
		while (count < retry) {
			result = fetchLinesOnce(urlAddress);
			if (result != null) {
				break;
			}

			count++;
		}

		return result;
	}


	// interrupts the worker thread, if any, waking it from a blocking operation
	// thread safe, can be called at any time
	public void cancel() {
		synchronized (this) {
			cancelled = true;
			if (worker != null)
				worker.interrupt();
		}
	}

	/**
	 * Runs on the handler's thread once timeoutMs passes without endTimer removing it.
	 */
	static class TimeoutTask implements Runnable {
		TimedDownloader owner;
		public TimeoutTask(TimedDownloader timedDownloader) { 
			owner = timedDownloader; 
		}

		@Override public void run() {
			owner.cancel(); 
		}
	}
}
