package com.selverel.libs.livefacetracking.utils;

import android.content.Context;
import android.util.Log;

import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copies a folder of the app's assets (face tracking data) into the save directory, file by file,
 * skipping the files already there.
 */
public class AssetFilesCopier
{
	/**
	 * @param assetDir
	 *            folder in the assets
	 * @param saveDir
	 *            destination directory relative to the save directory
	 * @return the destination's absolute path, or null when the assets could not be listed
	 */
	public static String copyDataLocal(Context context, String assetDir, String saveDir)
	{
		AppContext.init(context);
		File target = new File(FileUtils.getSaveDir(), saveDir);
		try {
			copy(context, assetDir, target);
		} catch (IOException e) {
			Log.e("AssetFilesCopier", "Could not list assets of " + assetDir, e);
			return null;
		}
		return target.getAbsolutePath();
	}

	private static void copy(Context context, String assetPath, File target) throws IOException
	{
		target.mkdirs();
		for (String name : context.getAssets().list(assetPath)) {
			String path = assetPath + "/" + name;
			File file = new File(target, name);
			if (context.getAssets().list(path).length > 0) {
				copy(context, path, file);
			} else if (!file.exists()) {
				FileUtils.copyAsset(path, file);
			}
		}
	}
}
