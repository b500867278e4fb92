package com.selverel.libs.files;

import java.io.File;

public class FileCallbacks {
	/**
	 * Told when a written file is ready. The two names are one callback: implement either, and
	 * callers may use either.
	 */
	public interface FileListener {
		default void onFileReady(File file) {
			onFileSaved(file);
		}

		default void onFileSaved(File file) {
			onFileReady(file);
		}
	}
}
