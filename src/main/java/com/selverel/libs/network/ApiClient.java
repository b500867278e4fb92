/*
 * Talks to a remote face service over HTTP through one lazily built shared instance.
 * Initialization asks an assign endpoint for a host name and derives the API base URL from it;
 * getters wait while that is in progress. processBitmap posts an image to the register endpoint,
 * keeps the returned session id and comma-separated fields, then calls the modify endpoint with
 * those coordinates and downloads the resulting JPEG. A separate path posts an image to a fixed
 * register service and parses a space-separated integer reply, optionally shrinking the image
 * first and scaling the numbers back. A failed register or modify step marks the instance so the
 * next getInstance re-runs initialization.
 */
package com.selverel.libs.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.FrameTimer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class ApiClient {
	private static final String LOG_TAG = "MFClient";
	
	/**
	 * Each service URL reads the faces.server system property and uses the default host only when
	 * the property is unset, so one property redirects every endpoint.
	 */
	public static final String ASSIGN_URL = System.getProperty("faces.server", "https://api0.example") + "/api/assign.php?scale=1";
	static final String REGISTER_URL = System.getProperty("faces.server", "https://faces.example") + "/app/regservice.php?psx=24";
	public static final String API_KEY_PARAM = "key=YOUR_API_KEY";
	/**
	 * Created by the first getInstance call and shared from then on.
	 */
	public static ApiClient instance = null;

	public String baseUrl;
	public String host;
	public String sessionId = null;
	public String[] facePoints = null;
	/**
	 * Cleared by a successful init and set again by processBitmap on failure, which makes the next
	 * getInstance call init again to fetch a fresh host.
	 */
	public boolean needsInit = true;
	/**
	 * Holds the stream that loadBitmap is currently decoding, so closeStream on another thread can
	 * close it; null when no download is active.
	 */
	public InputStream activeStream = null;

	/**
	 * Starts true so getters block until the first init finishes; init sets it false on both
	 * success and failure.
	 */
	public boolean busy = true;

	/**
	 * Adds 7 to the id before building the URL, so trackerId 35000000 is sent as tracker=35000007.
	 * The request runs on a new thread, and its reply is discarded.
	 */
	public static void trackEvent(int trackerId) {
		final TrackTask tt = new TrackTask();
		tt.url = System.getProperty("faces.server", "https://api4.example") + "/api/track.php?key=YOUR_TRACK_KEY&android=1&tracker=" + (trackerId + 7);
		Thread t = new Thread(tt);
		t.start();
	}
	
	/**
	 * All exceptions are swallowed; getInstance inside run may itself block on init, which happens
	 * on this background thread.
	 */
	public static class TrackTask implements Runnable {
		public String url;
		public void run() {
			try {
				ApiClient.getInstance().fetchText(url);
			} catch (final Exception e) {}
		}
	}

	/**
	 * Network I/O happens while the class lock is held, so concurrent callers wait until the host
	 * lookup ends. An instance whose last init failed retries init on every call.
	 */
	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
			instance.init();
		}

		if (instance.needsInit) {
			instance.init();
		}

		return instance;
	}
	
	/**
	 * Event codes to pass to trackEvent through getCode; they are consecutive from 35000000.
	 */
	public enum TrackEvent {
		TRACK_START(35000000),
		TRACK_VIDEO(35000001),
		TRACK_CAMERA(35000002),
		TRACK_ALBUM(35000003),
		TRACK_FBUPLOAD(35000004),
		TRACK_EMAIL(35000005),
		TRACK_SAVE(35000006),
		TRACK_FACEBOOK(35000007);
		
		public final int code;
		private TrackEvent(final int code) {
			this.code = code;			
		}
		
		public int getCode() {
			return code;
		}
	}

	/**
	 * Concatenates lines without their separators, so "a\nb" becomes "ab". It decodes with the
	 * platform default charset and returns null if a read fails. The reader is not closed here;
	 * the caller closes the underlying stream.
	 */
	public String readAll(InputStream is) {
		String result = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String inputLine = "";
		try{
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sb = null;
		}

		if (sb != null) {
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Returns null when the address is not a valid URI, the connection fails, or the thread was
	 * interrupted. Otherwise it returns whatever BitmapFactory decodes, which is null for data it
	 * cannot read. Connect and read timeouts are 30 seconds each.
	 */
	public Bitmap loadBitmap(String urlAddress) {
		Bitmap result = null;

		URI uri = null;
		try {
			uri = new URI(urlAddress);
		} catch (URISyntaxException e) {}
		if (uri == null) {
			Log.d(LOG_TAG, "error: could not make uri [" + urlAddress + "]");
			return null;
		}

		URLConnection urlConnection = null;

		InputStream in = null;
		BufferedInputStream bufIn = null;

		boolean failedUrl = true;

		try {
			urlConnection = uri.toURL().openConnection();
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
			urlConnection.connect();
			in = urlConnection.getInputStream();
			bufIn = new BufferedInputStream(in, 8 * 1024);

			failedUrl = false;

		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		} catch (final Exception ex) {
		}

		// Thread.interrupted() clears the interrupt flag as it tests it, so an interrupt that
		// skips the decode is consumed here.
		if (!Thread.interrupted() && !failedUrl) {
			synchronized (this) {
				// Publishing the stream under the lock lets closeStream close it while
				// decodeStream is blocked reading.
				activeStream = bufIn;
			}

			//read into bitmap
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// ARGB_8888 with inScaled off keeps the served pixel size and full color depth, with
			// no density scaling.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			
			result = BitmapFactory.decodeStream(bufIn, null, options);
		} 

		//close streams whether or not the bitmap loaded
		try {
			if (bufIn != null) {
				bufIn.close();
			}
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		} catch (final Exception e) {
		}

		// Cleared after the streams are closed so a later closeStream does not act on a finished
		// download.
		synchronized (this) {
			activeStream = null;
		}

		return result;
	}

	/**
	 * Takes the same lock as loadBitmap and closes whatever stream is active; it does nothing when
	 * no download is running.
	 */
	public void closeStream() {
		synchronized (this) {
			if (activeStream != null) {
				try {
					activeStream.close();
				}catch (final Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the whole body with line breaks removed, or null on a bad URI or an I/O failure.
	 * URI.toURL throws IllegalArgumentException for a relative address, and that exception is not
	 * caught here.
	 */
	public String fetchText(String urlAddress) {
		String result = null;

		URI uri = null;
		try {
			uri = new URI(urlAddress);
		} catch (URISyntaxException e) {}
		if (uri == null) {
			Log.d(LOG_TAG, "error: could not make uri [" + urlAddress + "]");
			return null;
		}

		URLConnection urlConnection = null;
		InputStream in = null;

		try {
			urlConnection = uri.toURL().openConnection();
			urlConnection.setReadTimeout(30000);
			urlConnection.setConnectTimeout(30000);
			urlConnection.connect();
			in = urlConnection.getInputStream();

			result = readAll(in);
		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		}

		try {
			if (in != null) {
				in.close();
			}
		} catch (IOException e) {
		}

		return result;
	}

	public boolean init() {
		boolean result = false;

		synchronized(this) {
			busy = true;
			host = null;
			baseUrl = null;

			// the assign service names the host to use
			host = fetchText(ASSIGN_URL);
			if (host == null) { 
				busy = false;
				return false; 
			}

			//now assign api
			baseUrl = "http://" + host + "/api";

			busy = false;
			if (baseUrl != null) {
				needsInit = false;
				result = true;
			} else {
				needsInit = true;
			}
		}

		return result;
	}

	public boolean isBusy() {
		boolean result = false;

		synchronized(this) {
			result = busy;
		}

		return result;
	}

	/**
	 * Polls every 100 ms and swallows interrupts, so an interrupted caller keeps waiting until
	 * busy clears; it always returns true.
	 */
	public boolean waitUntilIdle() {
		while (isBusy()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		return true;
	}

	/**
	 * Can return null after a failed init; callers that concatenate it then get a URL starting
	 * with "null", which new URL rejects.
	 */
	public String getBaseUrl() {
		waitUntilIdle();

		synchronized (this) {
			return baseUrl;
		}
	}
	public String getHost() {
		waitUntilIdle();

		synchronized (this) {
			return host;
		}
	}

	/**
	 * Sends one multipart part named "files" holding the bitmap as JPEG at quality 90, with
	 * 60-second timeouts. Returns the body text, or null on any exception, including the
	 * IOException that HttpURLConnection.getInputStream throws for error status codes.
	 */
	public String postBitmap(Bitmap bitmap, String url) {
		String result = null;

		Log.d(LOG_TAG, "url = " + url);

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream is = null;
		try {
			//connect
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			//set connection time out
			conn.setConnectTimeout(60000);
			//set read time out
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			//Headers
			String boundary = "*****";
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			//send data
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + "\r\n");
			//write data
			dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\"file1.jpeg\"" +"\r\n");
			dos.writeBytes("\r\n");
			// Compresses straight into the request body, between the part header and the closing
			// boundary, so no copy of the JPEG bytes is kept in memory.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, dos);
			//write end
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + boundary + "--" + "\r\n");
			//start timer
			FrameTimer ft = new FrameTimer();

			//request to server
			int sc = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			
			Log.d(LOG_TAG, "Server Response took " + ft.elapsedSeconds() + " seconds");
			Log.d(LOG_TAG, "response code: " + sc);
			Log.d(LOG_TAG, "response message: " + msg);

			//get response data
			is = conn.getInputStream();
			String rr = readAll(is);
			Log.d(LOG_TAG, "rr=" + rr);
			result = rr;

			dos.flush();
			dos.close();
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to send bitmap");
			result = null;
		} finally {
			IOUtils.closeQuietly(dos);
			IOUtils.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Posts the bitmap as PNG, for which Android ignores the quality value, under the part name
	 * "Filedata", with no explicit timeouts. The reply is split on commas: field 0 becomes
	 * sessionId, and the whole array, id included, becomes facePoints. For "abc,10,20,30,40",
	 * sessionId is "abc" and the coordinates are fields 1 to 4. Fewer than five fields resets both
	 * to null and returns false.
	 */
	public boolean registerFace(Bitmap bitmap) {
		boolean result = false;

		//build url
		String url = getBaseUrl() + "/register.php?" + API_KEY_PARAM + "&Filedata=1";
		Log.d(LOG_TAG, "url = " + url);

		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		InputStream is = null;
		try {
			//connect
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			//Headers
			String boundary = "*****";
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			//send data
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes("--" + boundary + "\r\n");
			//write data
			dos.writeBytes("Content-Disposition: form-data; name=\"Filedata\"; filename=\"file.png\"" +"\r\n");
			dos.writeBytes("\r\n");
			bitmap.compress(Bitmap.CompressFormat.PNG, 89, dos);
			//write end
			dos.writeBytes("\r\n");
			dos.writeBytes("--" + boundary + "--" + "\r\n");
			//request to server
			int sc = conn.getResponseCode();

			String msg = conn.getResponseMessage();
			Log.d(LOG_TAG, "response code: " + sc + "\nhaha\nblabla");
			Log.d(LOG_TAG, "response: " + msg);

			//get response data
			is = conn.getInputStream();
			String rr = readAll(is);
			String[] details = rr.split(",");

			//store details
			sessionId = details[0];
			facePoints = details;

			Log.d(LOG_TAG, "rr=" + rr);
			result = true;

			dos.flush();
			dos.close();

			//validate
			if (facePoints.length < 5) {
				sessionId = null;
				facePoints = null;
				result = false;
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "failed to send bitmap");
			result = false;
		} finally {
			IOUtils.closeQuietly(dos);
			IOUtils.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * REGISTER_URL is fixed and does not depend on baseUrl, so this path needs no host lookup. "12
	 * 34 56" gives {12, 34, 56}; an empty reply or a double space yields an empty segment, whose
	 * parse failure makes the result null.
	 */
	public int[] detectFaces(Bitmap bitmap) {
		//sends the bitmap to the server and parses the space separated integers
		//of the response; returns null if anything went wrong.

		int[] result = null;

		String response = postBitmap(bitmap, REGISTER_URL);
		Log.d(LOG_TAG, "got string '" + response + "'");
		String[] segments = null;
		if (response != null) {
			segments = response.split(" ");
			//parse segments
			result = new int[segments.length];
			//if it goes horribly wrong, return and pass sentinel.
			try {
				for (int q=0;q<result.length;q++) {
					result[q] = Integer.parseInt(segments[q]);
				}
			} catch (Exception ex) {
				result = null;
			}
		}

		return result;
	}

	
	public static double[] toDoubleArray(int[] array) {
		double[] result = new double[array.length];
		for (int q=0;q<array.length;q++) {
			result[q] = (double)array[q];
		}
		
		return result;
	}
	/**
	 * Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2, before the long is narrowed
	 * to int.
	 */
	public static int[] toIntArray(double[] array) {
		int[] result = new int[array.length];
		for (int q=0;q<array.length;q++) {
			result[q] = (int)(Math.round(array[q]));
		}
		
		return result;
	}
	
	/**
	 * A w of zero or less means no downscaling. For a 1000x750 bitmap with w 500, the copy is
	 * 500x375, bmpScale is 2.0, and a returned 100 becomes 200. RGB_565 drops alpha to halve the
	 * memory. A null result from the small image is returned as null without a full-size retry;
	 * only OutOfMemoryError falls through to full-size detection.
	 */
	public int[] detectFacesResized(Bitmap bitmap, int w) {
		//downscales bitmaps wider than w before detection and scales
		//the returned values back to the original size.
		
		if (bitmap == null) { return null; }
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= 0) { return null; }
		if (height <= 0) { return null; }
		
		if (w <= 0) { w = width; }
		
		if (width > w) {
			//interpolate proportionally
			int h = (int)Math.round((double)height / width * w);
			double bmpScale = (double)width / w;
			
			try {
				final Bitmap scaledBitmap = BitmapLoader.createBitmap(w, h, Bitmap.Config.RGB_565);
				
				Canvas canvas = new Canvas(scaledBitmap);
				Rect src = new Rect(0, 0, width, height);
				Rect dest = new Rect(0, 0, w, h);
				canvas.drawBitmap(bitmap, src, dest, null);

				//detect at smaller size
				int[] facePointsTemp = detectFaces(scaledBitmap);
				if (facePointsTemp != null) {
					double[] facePointsDouble = toDoubleArray(facePointsTemp);
					//scale factor back to original:
					for (int q=0;q<facePointsDouble.length;q++) {
						facePointsDouble[q] *= bmpScale;
					}

					return toIntArray(facePointsDouble);
				} else {
					return null;
				}
			} catch (final OutOfMemoryError err) {
				err.printStackTrace();
			}
		}

		//fall back to default
		return detectFaces(bitmap);
	}
	
	/**
	 * Requires a successful registerFace: it joins fields 1 to 4 with commas, and throws if
	 * facePoints is null or has fewer than five entries.
	 */
	public String buildCoords() {
		StringBuilder sb = new StringBuilder();

		sb.append (facePoints[1]);
		sb.append(",");
		sb.append (facePoints[2]);
		sb.append(",");
		sb.append (facePoints[3]);
		sb.append(",");
		sb.append (facePoints[4]);

		return sb.toString();
	}

	/**
	 * The values are appended without URL encoding. The modify reply is used as the image id, so a
	 * reply of "x1" loads baseUrl + "/img/x1.jpg".
	 */
	public Bitmap modifyImage() {
		String urlAddy = getBaseUrl() + "/modify.php?" + "key=YOUR_API_KEY";

		//extra parameters
		urlAddy += "&id=" + sessionId;

		//extra params
		urlAddy += "&coords=" + buildCoords();
		urlAddy += "&facelift=10";
		urlAddy += "&compression=85";

		Log.d(LOG_TAG, "url = [" + urlAddy + "]");

		String id = fetchText(urlAddy);
		String imgUrl = getBaseUrl() + "/img/" + id + ".jpg";

		Bitmap result = loadBitmap(imgUrl);

		return result;
	}

	/**
	 * Any failure in either step marks needsInit, so the next getInstance repeats the host lookup
	 * before another attempt.
	 */
	public Bitmap processBitmap(Bitmap bitmap) {
		Bitmap result = null;

		if (registerFace(bitmap)) {
			result = modifyImage();
			if (result == null) {
				Log.d(LOG_TAG, "could not modify bitmap");
				needsInit = true;
			}
		} else {
			needsInit = true;
		}

		return result;
	}

}
