package com.selverel.makeup.base.util;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.utils.AppContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class GeneralUtility2 {
	private static String TAG = "GeneralUtility";
	
	/**
	 * This method returns the file names in the given path.
	 * 
	 * @param path the path to list files from
	 * @return file names that exist in the given path
	 */
	public static String[] listFiles(String path) {
		AssetLister lister = new AssetLister(path);
		String[] result = null;
		try {
			result = lister.list2();
		}
		catch (IOException e) {
			// The IOException becomes unchecked and its cause is not attached. A null listing
			// (missing or empty folder) is only logged and then returned as null.
			throw new RuntimeException("Could not load files from folder: " + path);
		}
		
		if (result == null) {
			Log.e(TAG, "could not load " + path);
		}

		return result;
	}
	
	/**
	 * This method returns files that match the given extensions in the given path.
	 * 
	 * @param path the path to list files from
	 * @param targetExtensions The extensions of files to be listed.
	 * @return file names that exist in the given path
	 */
	public static String[] listFilesWithExtensions(String path, String[] targetExtensions) {
		String[] files = GeneralUtility2.listFiles(path);
		String[] output = null;
		if (files != null) {
			ArrayList<String> list = new ArrayList<String>();
			
			for (String filename : files) {
				// The extension is the text after the last dot, lowercased, so targets must be
				// lowercase. For example, "Photo.JPG" gives "jpg". A name with no dot is compared
				// whole.
				String fileExtension = filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale.US);
				for (String target : targetExtensions) {
					if (fileExtension.equals(target)) {
						list.add(filename);
						break;
					}
				}
			}
			
			// This returns an empty array when nothing matches. It returns null only when the
			// folder listing itself is null.
			output = new String[list.size()];
			list.toArray(output);
		}
		
		return output;
	}

	public static String[] listFilePaths(String path) {
		String[] output = null;
		
		String[] files = GeneralUtility2.listFiles(path);
		if (files != null) {
			for (int i = 0, imax = files.length; i < imax; i++) {
				files[i] = path + "/" + files[i];
			}
			output = files;
		}
		
		return output;
	}
	
	public static String[] listFilePathsWithExtensions(String path, String[] targetExtensions) {
		String[] output = null;
		
		String[] files = GeneralUtility2.listFilesWithExtensions(path, targetExtensions);
		if (files != null) {
			for (int i = 0, imax = files.length; i < imax; i++) {
				files[i] = path + "/" + files[i];
			}
			output = files;
		}
		
		return output;
	}
	
	/**
	 * Returns the position of the first equal element, or -1 if there is none. key must be
	 * non-null.
	 */
	public static int indexOf(String[] a, String key) {
		int i = 0;
		for (String b : a) {
			if (key.equals(b)) {
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	/**
	 * Maps src linearly from [srcMin, srcMax] to [dstMin, dstMax] and truncates toward zero. For
	 * example, 5 in [0,10] maps to 150 in [100,200].
	 */
	public static int interpolate(int src, int srcMin, int dstMin, int srcMax, int dstMax) {
		double ratio = (double)(src - srcMin) / (double)(srcMax - srcMin);
		int dst = (int)(dstMin + ratio * (dstMax - dstMin));
		return dst;
	}
	
	public static int getTextHeight(Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		// Ascent is negative above the baseline, so it is negated before adding descent.
		return (int)(-fm.ascent + fm.descent);
	}
	
	public static int getTextAscent(Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		return (int)-fm.ascent;
	}
	
	public static float[] toFloatArray(int[] src, int srcPos, int length) {
		float[] dst = new float[length];
		for (int i = 0; i < length; i++) {
			// Ints above 2^24 in magnitude may lose precision as floats.
			dst[i] = src[i + srcPos];
		}
		return dst;
	}
	
	public static RectF toRectF(Bounds b) {
		return new RectF(b.left, b.top, b.getRight(), b.getBottom());
	}
	
	/**
	 * This method uses the old way to get a string from resources with id.
	 * Generally, we should use context.getString() from the android framework.
	 * This version can be used from outside of Context. 
	 * 
	 * @param id Resource id of the string to be retrieved.
	 * @return The string with given id.
	 */
	public static String getString2(int id) {
   		return AppContext.getContext().getResources().getString(id);
	}
	
    public static double aspectRatio(Bitmap bmp) {
    	return (double)bmp.getWidth() / (double)bmp.getHeight();
    }
    
    public static void inflate(RectF rect, float amount) {
    	// amount is a factor, and each side moves out by (amount-1) times the full size. For
    	// example, width 100 with amount 1.1 moves each side by 10 and gives width 120.
    	float dx = (amount - 1) * rect.width();
    	float dy = (amount - 1) * rect.height();
    	rect.left -= dx;
    	rect.top -= dy;
    	rect.right += dx;
    	rect.bottom += dy;
    }
    
    /**
     * This method adds the given two rectangles inside invert.
     * 
     * @param a A rect to be added
     * @param b A rect to be added
     * @param invert This rect serves as the output. It receives the coordinates of the union area. 
     */
    public static void union(RectF a, RectF b, RectF invert) {
    	float x1 = Math.min(a.left, b.left);
    	float y1 = Math.min(a.top, b.top);
    	float x2 = Math.max(a.right, b.right);
    	float y2 = Math.max(a.bottom, b.bottom);
    	invert.left = x1;
    	invert.top = y1;
    	invert.right = x2;
    	invert.bottom = y2;
    }
    
    public static void clear(Rect rect) {
       	rect.left = 0;
       	rect.top = 0;
       	rect.right = 0;
       	rect.bottom = 0;
    }
    
    public static void clear(RectF rect) {
       	rect.left = 0;
       	rect.top = 0;
       	rect.right = 0;
       	rect.bottom = 0;
    }
    
	/**
	 * For non-negative num this rounds up to the next multiple, for example (8, 13) gives 16. A
	 * multiple of zero throws ArithmeticException.
	 */
	public static int roundUpToMultiple(int multiple, int num) {
        int remainder = num % multiple;
        if (remainder != 0) {
            num = num - remainder + multiple;
        }
		return num;
	}
}
