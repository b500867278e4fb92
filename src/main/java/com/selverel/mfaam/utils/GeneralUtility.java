package com.selverel.mfaam.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.math.Bounds;
import com.selverel.utils.AppContext;
import com.selverel.utils.FileUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Static helpers for bitmaps, rectangles, value mapping, string streaming and asset reading. Every
 * method is stateless except getDefaultTypeface, which caches in mDefaultTypeface.
 */
public class GeneralUtility
{
	static String TAG = GeneralUtility.class.getSimpleName();
	private static Typeface mDefaultTypeface = null; 
	
	/***
	 * Rotates a bitmap around the center of a image by angle degrees.
	 * @param source
	 * @param angle
	 * @return
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// createBitmap sizes the result to the transformed bounds, so rotating about the origin
		// still keeps the whole image. For 90 degrees a 200x100 source becomes 100x200. The true
		// flag turns on bilinear filtering.
		return Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);  
	}
		
	/***
	 * Flips a bitmap horizontally.
	 * @param src
	 * @return
	 */
	public static Bitmap flipBitmap(Bitmap src)
	{
		Matrix matrix = new Matrix();
		// Scaling by -1 maps x into [-w, 0], and the translate by the width moves it back into [0,
		// w]. With w = 100, x = 10 becomes -10 and then 90.
		matrix.setScale(-1, 1);
		matrix.postTranslate(src.getWidth(),0);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(),matrix, true);
	}

    // Loads the default font from the assets once, falling back to Typeface.DEFAULT
    public static Typeface getDefaultTypeface()
    {
        // Loaded on the first call only; later calls return the same cached instance.
        if(mDefaultTypeface == null)
        {
            String rawTypefaceName = "Fonts/raleway_regular.ttf";
            mDefaultTypeface = Typeface.createFromAsset(AppContext.getAssets(), rawTypefaceName);
            if(mDefaultTypeface == null)
            {
                Log.e(TAG, "Could not load " + rawTypefaceName);
                mDefaultTypeface = Typeface.DEFAULT;
            }
        }
        return mDefaultTypeface;
    }

	/**
	 * Returns the index of the first element equal to val, or -1. val must be non-null, but null
	 * elements in arr are allowed.
	 */
	public static int stringArrayContains(String[] arr, String val)
	{
		int result = -1, count = 0;
		for (String str:arr){
			if (val.equals(str))
			{ 
				result = count; break;
			}
			count++;   
		}
		return result;
	}
	
	/***
	 * Returns x' such that x' = new_min + (x-org_min)/(org_max-org_min)*(new_max-new_min)
	 * 
	 * @param x
	 * @param org_min
	 * @param new_min
	 * @param org_max
	 * @param new_max
	 * @return
	 */
	public static int interpolate( int x, int org_min, int new_min, int org_max, int new_max)
	{
		// The double cast avoids integer division: x = 5 mapped from 0..10 to 0..100 gives 50,
		// whereas int division would give 0. The result is truncated toward zero. If org_max
		// equals org_min, the division yields infinity or NaN and the int cast turns it into an
		// extreme int or 0 instead of throwing.
		return (int) (new_min + ((double)(x - org_min) / (org_max - org_min)) * (new_max - new_min));
	}	
	
	public static float[] convertIntToFloat(int[] mArray, int offset, int length) {
		// Reads mArray[offset] through mArray[offset + length - 1]; a range past the end throws
		// ArrayIndexOutOfBoundsException.
		float[] mResult = new float[length];
		for (int i=0;i<length;i++)
			mResult[i] = (float)mArray[i+offset];
		return mResult;
	}		
		
	/***
     * Converts an MF rectangle into a {@link RectF}.
     * 
     * @param jniRect
     * @return
     */
	public static RectF convertMFRectToRectF( Bounds jniRect ) {
		return new RectF(jniRect.left, jniRect.top, jniRect.right(), jniRect.bottom());
	}
	
	/***
	 * Get the string resource.
	 * 
	 * @param resId
	 * @return
	 */
	public static String getStringFromResources(int resId){
		return AppContext.getContext().getResources().getString(resId);
	}
	
	/***
	 * Increases the length and width of a {@link RectF} by the specified (multiplicative) factor.
	 * 
	 * @param rectF The {@link RectF} to be expanded
	 * @param factor The factor by which to expand the {@link RectF} (i.e. a factor of 1.25 increases width and height by 25%)
	 */
	public static void expandRectF( RectF rectF, float factor ) {
		expandRectF( rectF, factor, factor );
	}
	
	/***
	 * Increases the length and width of a {@link RectF} by the specified (multiplicative) factor.
	 * 
	 * @param rectF The {@link RectF} to be expanded
	 * @param xFactor The factor to expand the {@link RectF} in the horizontal dimension
	 * @param yFactor The factor to expand the {@link RectF} in the vertical dimension
	 */
	public static void expandRectF( RectF rectF, float xFactor, float yFactor ) {
		// Each side moves by half the growth so the rectangle stays centred. Width 100 with factor
		// 1.25 gives dw = 12.5 per side and a width of 125. A factor below 1 shrinks the
		// rectangle. dw and dh are taken before any edge moves.
		final float dw = rectF.width() * ( xFactor - 1 ) / 2;
		final float dh = rectF.height() * ( yFactor - 1 ) / 2;;
		
		rectF.left -= dw;
		rectF.top -= dh;
		rectF.right += dw;
		rectF.bottom += dh;
	}
	
	/***
	 * Increases the length and width of a {@link RectF} by the specified (multiplicative) factors.
	 * 
	 * @param rectF The {@link RectF} to be expanded
	 * @param leftFactor The factor to expand the {@link RectF} in the left direction
	 * @param topFactor The factor to expand the {@link RectF} in the upwards direction
	 * @param rightFactor The factor to expand the {@link RectF} in the right direction
	 * @param bottomFactor The factor to expand the {@link RectF} in the downward direction
	 */
	public static void expandRectF( RectF rectF, float leftFactor, float topFactor, float rightFactor, float bottomFactor ) {
		// Unlike the two-factor overload, each side moves by the full width or height times
		// (factor - 1). Width 100 with leftFactor 1.1 moves left out by 10. All four deltas use
		// the original size because they are computed before any edge changes.
		final float dwLeft = rectF.width() * ( leftFactor - 1 );
		final float dhTop = rectF.height() * ( topFactor - 1 );
		final float dwRight = rectF.width() * ( rightFactor - 1 );
		final float dhBottom = rectF.height() * ( bottomFactor - 1 );
		
		rectF.left -= dwLeft;
		rectF.top -= dhTop;
		rectF.right += dwRight;
		rectF.bottom += dhBottom;
	}
	
	/***
	 * Returns the union of 2 RectFs (a rectangle large enough to contain the two). The union is stored in the output parameter "union".
	 * 
	 * @param r0 1st rectangle
	 * @param r1 2nd rectangle
	 * @param union RectF object to store the union
	 */
	public static void getRectFUnion( RectF r0, RectF r1, RectF union ) {
		// Each field is read before it is written, so union may be the same object as r0 or r1.
		// Empty rectangles are not skipped: an all-zero rectangle still stretches the union to
		// include the origin.
		union.left = Math.min( r0.left, r1.left );
		union.top = Math.min( r0.top, r1.top );
		union.right = Math.max( r0.right, r1.right );
		union.bottom = Math.max( r0.bottom, r1.bottom );
	}
	
	/***
	 * Resets the rectangle to all zeros.
	 * 
	 * @param rect
	 */
	public static void emptyRect( Rect rect ) {
		rect.top = rect.left = rect.bottom = rect.right = 0;
	}
	
	/***
	 * Resets the rectangle to all zeros.
	 * 
	 * @param rect
	 */
	public static void emptyRect( RectF rect ) {
		rect.top = rect.left = rect.bottom = rect.right = 0;
	}
	
	/***
	 * Returns the next multiple of multiple greater than or equal to value. 
	 * Useful for ensuring that texture sizes and the like satisfy certain mod- or divisibility requirements on certain platforms/devices.
	 * 
	 * @param multiple Divisor
	 * @param value Value
	 * @return The next multiple of multiple greater than or equal to value. 
	 */
	public static int getNextMultiple(int multiple, int value){
		// Expects multiple > 0 (0 throws ArithmeticException) and value >= 0. With multiple 16,
		// value 37 gives r = 5 and returns 48, while 32 is returned unchanged.
		int ret = value;
		int r = value % multiple;
		
		if ( r != 0 ){
			ret = value-r+multiple;
		}
		
		return ret;
	}
	
	/***
	 * More efficient way to write out a String to an output stream.
	 * @param dos
	 * @param str
	 * @throws IOException
	 */
	public static void writeStringToDataOutputStream(DataOutputStream dos, String str) throws IOException
	{
		// A null stream writes nothing. The format is a 4-byte length followed by 2 bytes per
		// UTF-16 char, so "ab" takes 8 bytes. Null and empty strings are both written as length 0.
		if ( dos != null ) 
		{
			if ( TextUtils.isEmpty(str) ) 
			{
				dos.writeInt( 0 );
			} 
			else 
			{
				dos.writeInt( str.length() );
				dos.writeChars( str );
			}					
		}
	}

	/***
	 * Efficiently reads a string longer than 256 chars (and less than Integer.MAX_VALUE)
	 * from a DataInputStream.
	 * Handles null string correctly.
	 * @param dis
	 * @return
	 * @throws IOException
	 */
	public static String readStringFromDataInputStream(DataInputStream dis) throws IOException 
	{
		String str = null;
		if ( dis != null ) 
		{
			// Must mirror writeStringToDataOutputStream. A length of 0 or less returns null, so an
			// empty string reads back as null.
			int length = dis.readInt();
			if ( length > 0 ) 
			{
				StringBuilder sb = new StringBuilder( length );
				for ( int i = 0; i < length; ++i ) 
				{
					sb.append(dis.readChar());
				}
				str = sb.toString();
			}
		}
		return str;
	}
	
	/***
	 * This function reads a shader file from the asset folder. An optional "asset://"
	 * prefix is stripped from the path.
	 *
	 * @param luxFullPath - shader file path inside the assets.
	 *
	 * @return the shader content as a string, or null if it could not be read
	 * */
	public static String getShaderString( String luxFullPath )
	{
		String luxString = null;
		// The extension match ignores case and accepts only fsh and vsh. On any failure the method
		// returns null; the IOException is printed, not rethrown.
		String extension = FileUtils.getExtension(luxFullPath);
		
		// sanity check - if this is a shader file
		if( extension.equalsIgnoreCase("fsh") ||
		    extension.equalsIgnoreCase("vsh"))
		{
			String AssetString = "asset://";
			// AssetManager.open takes paths relative to the assets root, so the scheme prefix has
			// to be removed first.
			if(luxFullPath.startsWith(AssetString))
			{
				luxFullPath = luxFullPath.substring(AssetString.length());
			}
			// reading it from assets
			InputStream is = null;
			try
			{
				is = AppContext.getAssets().open(luxFullPath);
				luxString = IOUtils.toString(is);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				IOUtils.closeQuietly(is);
			}
		}
		else
		{
			Log.e(TAG, "This is not a shader file: " + luxFullPath);
		}
		return luxString;
	}
	
    // Bounding box of interleaved x,y coordinates
    public static RectF getBoundingBoxImproved( float[] pointCoords )
    {
        float rightMost = Float.MAX_VALUE;
        float topMost = -Float.MAX_VALUE;
        float leftMost = -Float.MAX_VALUE;
        float bottomMost = Float.MAX_VALUE;

        // pointCoords holds x,y pairs, so its length must be even or pointCoords[i+1] goes out of
        // bounds. rightMost tracks the smallest x and leftMost the largest, and the RectF is built
        // as (min x, min y, max x, max y).
        for( int i = 0; i < pointCoords.length; i += 2 ) {
        	if( pointCoords[i] < rightMost ) {
        		rightMost = pointCoords[i];
        	}
        	if( pointCoords[i] > leftMost ) {
        		leftMost = pointCoords[i];
        	}
        	if( pointCoords[i+1] > topMost ) {
        		topMost = pointCoords[i+1];
        	}
        	if( pointCoords[i+1] < bottomMost ) {
        		bottomMost = pointCoords[i+1];
        	}
        	
        }

        return new RectF( rightMost, bottomMost, leftMost, topMost );
    }
}
