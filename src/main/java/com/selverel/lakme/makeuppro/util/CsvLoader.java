/*
 * Reads a CSV asset into memory as a list of rows with opencsv, closing the reader and the stream
 * on both the success and the error path.
 */
package com.selverel.lakme.makeuppro.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;

import org.apache.commons.io.IOUtils;

public class CsvLoader {
	/**
	 * Returns the rows of the asset file, or null on any IOException.
	 */
	List<String[]> loadCsv(String fileName, Context c) {
		InputStream is = null;
		CSVReader reader = null;
		List<String[]> rows;
		try {
			is = c.getAssets().open(fileName);
			reader = new CSVReader(new InputStreamReader(is));
			// readAll loads every row at once, each as a String array of its fields.
			rows = reader.readAll();
		}
		catch (IOException ioe) {
			try {
				// The reader is closed before the stream it wraps; if open failed, reader is still
				// null, which closeQuietly ignores.
				IOUtils.closeQuietly(reader);
				IOUtils.closeQuietly(is);
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			ioe.printStackTrace();
			return null;
		}
		
		try {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(is);
			return rows;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
