package com.selverel.libs.io;

import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;


//
// FileCache class
//
// Manage storage within a single directory
//

public class FileCache {
	
	public File directory = null;
	/**
	 * Wraps the given directory without creating it; getFile creates it when needed.
	 */
	public FileCache(File dir) {
		directory = dir;
	}
	
	// constructor to create an external directory with a given name
	public FileCache(String name) {
		directory = FileUtils.getExternalDir();
		directory = new File(directory, name);
		if(!directory.exists()) directory.mkdirs();
	}
	
	// given a string name, return a file object inside the directory;
	// the directory is created if it doesn't exist yet
	public File getFile(String name){
		// Names are single entries of this directory. A '/' would reach into a subdirectory, so it
		// raises a RuntimeException.
		if(name.contains("/"))
			throw new RuntimeException("name cannot contain '/' chars");
		if(!directory.exists()) directory.mkdirs();
		return new File(directory, name);
		
	}
	
	// get the size of the entire directory
	public long getSize(){
		return org.apache.commons.io.FileUtils.sizeOf(directory);
	}
	
	// trim files older than a given age in millies
	public void trimOlderThan(long maxAgeMillis){
		if (maxAgeMillis < 0) {
	        throw new IllegalArgumentException("maxAgeMillis should not be negative: " + maxAgeMillis);
	    } else if (maxAgeMillis == 0) {
	        try {
				org.apache.commons.io.FileUtils.cleanDirectory(directory);
			} catch (IOException e) {}
	    } else {
	        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(directory, (String[]) null, true);
	        if ((files != null) && (files.size() != 0)){
	        	File[] fileArray = new File[files.size()];
	        	files.toArray(fileArray);
		    		// Ascending by lastModified, so index 0 is the oldest file.
		    		Arrays.sort(fileArray, new Comparator<Object>() {
						public int compare(Object object1, Object object2) {
							return compareByModified((File)object1, (File)object2);
						}
		        		
		        		public int compareByModified(File File1, File File2) {
		        			long time1 = File1.lastModified();
		        			long time2 = File2.lastModified();
		        			if (time1 > time2)
		        				return +1;
		        			else if (time1 == time2)
		        				return 0;
		        			else
		        				return -1;
		        		}
	            });
		    		// verify that the array is properly sorted
		    		if (fileArray.length > 2) {
		    			if (fileArray[0].lastModified() > fileArray[1].lastModified())
		    				throw new RuntimeException("files are not properly sorted by date");
		    		}
		    		long now = System.currentTimeMillis();
		    		for (int i=0; i<fileArray.length; i++) {
		    			File file = fileArray[i];
		    			// Every age is measured against the same now. A file exactly maxAgeMillis
		    			// old is kept: with a limit of 60000 it is deleted only at 60001 ms or
		    			// more.
		    			long time = now - file.lastModified();
		    			if (time > maxAgeMillis)
		    				file.delete();
		    		}
	        }
	    }
	}
	
	// trim the disk until it contains no more bytes than maxSize
	public void trimToSize(long maxSize) {
		// Unlike trimOlderThan, a negative maxSize is not rejected here.
		if (maxSize == 0) {
	        try {
				org.apache.commons.io.FileUtils.cleanDirectory(directory);
			} catch (IOException e) {}
	    } else {
	        Collection<File> files = org.apache.commons.io.FileUtils.listFiles(directory, (String[]) null, true);
	        if ((files != null) && (files.size() != 0)){
	        	File[] fileArray = new File[files.size()];
	        	files.toArray(fileArray);
		    		Arrays.sort(fileArray, new Comparator<Object>() {
						public int compare(Object object1, Object object2) {
							return compareByModified((File)object1, (File)object2);
						}
		        		
		        		public int compareByModified(File File1, File File2) {
		        			long time1 = File1.lastModified();
		        			long time2 = File2.lastModified();
		        			if (time1 > time2)
		        				return +1;
		        			else if (time1 == time2)
		        				return 0;
		        			else
		        				return -1;
		        		}
	            });
		    		// verify that the array is properly sorted
		    		if (fileArray.length > 2) {
		    			if (fileArray[0].lastModified() > fileArray[1].lastModified())
		    				throw new RuntimeException("files are not properly sorted by date");
		    		}
		    		// The running total is reduced by each deleted file's size rather than
		    		// measured again. Oldest files go first, and the loop stops once the total is
		    		// at or below maxSize. For example, with a total of 150, a maxSize of 100 and
		    		// oldest files counted as 30 and 40, both are deleted and trimming stops at
		    		// 80.
		    		long totalSize = getSize();
		    		for (int i=0; i<fileArray.length; i++) {
		    			if (totalSize <= maxSize)
		    				return;
		    			File file = fileArray[i];
		    			totalSize -= org.apache.commons.io.FileUtils.sizeOf(file);
		    			file.delete();
		    		}
	        }
	    }
	}
	
	
	/**
	 * Builds a FileCache on the directory without creating it.
	 */
	public static void trimDirectoryToSize(long maxSize, File directory) {
		FileCache cache = new FileCache(directory);
		cache.trimToSize(maxSize);
	}
	
}
