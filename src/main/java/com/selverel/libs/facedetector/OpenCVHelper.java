package com.selverel.libs.facedetector;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.Log;

import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@Keep
public class OpenCVHelper {
    static final String TAG = OpenCVHelper.class.getSimpleName();

    public OpenCVHelper() {

    }

    void proguardKeepClass() {
    }

    static public String exportAsset(String assetPath) {
        if (assetPath.startsWith("asset://"))
            assetPath = assetPath.substring("asset://".length());

        File exportDir = AppContext.getContext().getDir("asset_export", Context.MODE_PRIVATE);
        String fileName = FileUtils.toFileName(assetPath);
        File localFile = new File(exportDir, fileName);

        // An existing file is returned as it is, without comparing it to the asset.
        if (localFile.exists() && localFile.isFile()) {
            return localFile.getAbsolutePath();
        }

        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = AppContext.getAssets().open(assetPath, 0);
            fos = new FileOutputStream(localFile);

            IOUtils.copy(is, fos);
            // Closing explicitly inside the try lets a failing close of the output stream count as
            // a copy failure; the closeQuietly calls below then matter only on the error path.
            is.close();
            fos.close();

            return localFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }

		// Reached only after an IOException: the possibly partial file is removed so the next call
		// copies again instead of returning it.
		localFile.delete();
		Log.e(TAG, "Failed to export asset " + localFile.getAbsolutePath());
		return null;
	}
}
