package com.selverel.lakme.makeuppro.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import a.a.a.a.d_2;

import org.a.a.a.p;

public class CsvLoader {
	/**
	 * Returns the rows of the asset file, or null on any IOException. A failure while closing also
	 * gives null, even after a good read.
	 */
	List<String[]> loadCsv(String fileName, Context c) {
		InputStream is = null;
		d_2 reader = null;
		List<String[]> rows;
		try {
			is = c.getAssets().open(fileName);
			reader = new d_2(new InputStreamReader(is));
			rows = reader.a();
		}
		catch (IOException ioe) {
			try {
				p.a(reader);
				p.a(is);
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			ioe.printStackTrace();
			return null;
		}
		
		try {
			p.a(reader);
			p.a(is);
			return rows;
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
