package com.selverel.libs.livefacetracking.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;

import java.io.File;

/**
 * Copies face tracking files from external storage into the save directory, skipping the copy when
 * the entry names already match.
 */
public class ExternalFilesCopier
{
	/**
	 * check if two file directories have the same structure: both must list the same number of entries, with the same
	 * names (ignoring case) in the same order
	 *
	 * @param srcDir
	 *            source directory, must exist
	 * @param distinationAndExtractDir
	 *            directory to compare against
	 * @return true if both directories have the same entries
	 */
	private static boolean isSameFileStructure(File srcDir, File distinationAndExtractDir)
	{
		boolean isSame = true;
		// File.list returns null when the path is not a readable directory. Its order is not
		// guaranteed, so the same names in a different order count as different and cause a copy.
		String[] st1 = srcDir.list();
		String[] st2 = distinationAndExtractDir.list();

		if (st1 == null) {
			throw new RuntimeException("Could not find source folder to compare file structure");
		}

		isSame = (st2 != null);

		// if each element has the same name then returns true
		if (isSame) {
			if (st1.length == st2.length) {
				for (int i = 0; i < st1.length; i++) {
					// Only names are compared. A changed file that keeps its name is not copied
					// again.
					if (!st1[i].equalsIgnoreCase(st2[i])) {
						isSame = false;
					}
				}
			} else {
				isSame = false;
			}
		}
		return isSame;
	}

	/** Is the media state to read available. */
	private static boolean isExternalStorageReadable()
	{
		String st = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(st) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(st);
	}

	/**
	 * Copy the facetracking files from the external directory to the directory where the files will be saved
	 *
	 * @param context
	 * @param extSrcDir
	 *            source directory relative to the external storage directory
	 * @param extractionDir
	 *            destination directory relative to the save directory
	 * @return String of patternFilePath, or null if nothing could be found or copied
	 */
	public static String copyFromExtDirToSaveDir(Context context, String extSrcDir, String extractionDir)
	{
		AppContext.init(context);

		boolean mExternalStorageReadable = isExternalStorageReadable();

		if (mExternalStorageReadable) {
			// EXT DIR
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null && dir.exists()) {
				// SRC DIR
				File srcDir = new File(dir, extSrcDir);
				Log.d("ExternalFilesCopier", "path=" + srcDir.getAbsolutePath());

				// SAVE TO dir
				File distinationAndExtractDir = FileUtils.getSaveDir();
				File extractDir = new File(distinationAndExtractDir, extractionDir);
				// A copy happens only when both the destination and the source already exist.
				// Otherwise, or if the copy fails, the result is null.
				if (extractDir.exists()) {
					if (srcDir.exists()) {
						// if both the files to compare are present check if they are same to avoid unnecessary copies of files
						if (isSameFileStructure(srcDir, extractDir)) {
							return extractDir.getAbsolutePath();
						} else if (FileUtils.copyDirectory(srcDir, extractDir)) {
							return extractDir.getAbsolutePath();
						}
					}
				}
			}
		}
		return null;
	}
}
