/*
 * Builds the File objects and path strings where the app keeps debug output, CSV data and images,
 * along with fixed key and file-name strings. The debug directory on the external storage root is
 * created on demand. The files under the public Pictures directory are only named here, never
 * created. The two image-directory methods need ContextProvider to already hold a context.
 */
package com.selverel.lakme.makeuppro.util;

import android.os.Environment;

import com.selverel.utils.ContextProvider;

import java.io.File;
import java.io.IOException;

public class FileLocations {
	public static File getDebugFile(String name) {
		return new File(getDebugDirectory(), name);
	}
	
	public static File getProductsCsvFile() {
		// An empty file is created if it is missing; a failed create is only printed, and the File
		// is returned anyway.
		File csv = new File(getDebugDirectory(), "products.csv");
		if(!csv.exists()) {
			try {
				csv.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return csv;
	}

	private static final boolean DEBUG = true;

	public static File getDebugDirectory() {
		File sd = Environment.getExternalStorageDirectory();
		File debugDir = new File(sd, "Lakme.debug");
		
		// mkdir creates only this one level and its result is ignored, so the returned directory
		// may not exist if storage is unavailable.
		if(!debugDir.exists()) debugDir.mkdir();
		return debugDir;
	}

	public static File getLooksCsvFile() {
		// Neither the file nor its parent directory is created here; callers must handle a missing
		// parent.
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(external, "looks.csv");
	}

	public static File getStagedLooksCsvFile() {
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(external, "staged_looks.csv");
	}
	
	public static File getPublicProductsCsvFile() {
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(external, "products.csv");
	}
	
	public static File getStagedProductsCsvFile() {
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(external, "staged_products.csv");
	}
	
	public static String getLooksImageDirectory() {
		// The path ends with a slash, so a file name can be appended to it directly.
		return ContextProvider.getContext().getFilesDir().getAbsolutePath() + "/looks/images/";
	}

	public static String getLooksVersionKey() {
		return "LakmeLooksVersionKey";
	}

	/**
	 * No extension is added, unlike getProductFileName: id 5 gives "lookImage5" here but
	 * "product5.jpg" there.
	 */
	public static String getLookImageName(int id) {
		return "lookImage" + id;
	}

	public static String getProductsVersionKey() {
		return "LakmeProductsVersionkey";
	}
	
	public static String getProductImageName(int id) {
		return "productImage" + id;
	}

	public static File getProductImageFile(int h) {
		File external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// For example, h=12 gives product_image12.jpg inside the public Pictures directory.
		return new File(external,"product_image" + h + ".jpg");
	}

	public static String getProductFileName(int id) {
		return "product" + id + ".jpg";
	}

	public static String getProductsImageDirectory() {
		return ContextProvider.getContext().getFilesDir().getAbsolutePath() + "/products/";
	}
}
