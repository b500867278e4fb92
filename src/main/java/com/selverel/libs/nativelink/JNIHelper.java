/*
 * Single-instance bridge that gives native code access to an Activity: loading shared libraries,
 * reading assets as text, bytes or bitmaps, rendering text into bitmaps, vibration and a loading
 * dialog. init creates the instance or rebinds its Activity, and shared returns it. The only
 * static link to the instance is a WeakReference, so the caller must hold it strongly or shared
 * starts throwing once it is collected. Most members read mContext, so init with a non-null
 * Activity has to come first. Library loads go through smartLoadLibrary, which tries to load a C++
 * runtime before the requested library.
 */
package com.selverel.libs.nativelink;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.util.DeviceAbi;
import com.selverel.libs.util.LibraryLoader;
import com.selverel.utils.DisplayUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JNIHelper
{
    private static String TAG = "JNIHelper";
	/**
	 * Set only after a successful load, so a failed attempt is tried again on the next
	 * smartLoadLibrary call.
	 */
	private static boolean mCppLibLoaded = false;
	
	/**
	 * A cleared reference lets the constructor run again; a live one makes it throw.
	 */
	static WeakReference<JNIHelper> self = new WeakReference<JNIHelper>(null);
	private Activity mContext;
	
	private JNIHelper(Activity context){
		if (self.get() != null) throw new RuntimeException("Only one instance of JNIHelper is allowed");
		mContext = context;
		self = new WeakReference<JNIHelper>(this);
	}
	public  Context getContext(){
		// Throws instead of returning null, which is the state after init(null) on an existing
		// instance.
		if (mContext == null) throw new RuntimeException("You forgot to call JNIHelper.init(Activity)");
		return mContext;
	}
	
	/**
	 * Reports failure only for UnsatisfiedLinkError; other errors still propagate.
	 */
	private static boolean tryLoadLibrary(String lib)
	{
		try{
			smartLoadLibrary_(lib);
			return true;
		}catch(UnsatisfiedLinkError e){
			return false;
		}
	}
	private static boolean loadDefaultCPPLib()
	{
		if (mCppLibLoaded) return true;

    	// The second runtime is tried only if the first fails to load.
    	boolean success = tryLoadLibrary("gnustl_shared")
	    			   || tryLoadLibrary("c++_shared");
		
		// record for future attempts
		mCppLibLoaded = success;
		if (!success){
			Log.e(TAG, "could not load any default c++ libraries");
		}
		return success;
	}
	
	public static void smartLoadLibrary(String libName)
	{
		// The runtime result is ignored; a failure to load libName itself propagates as
		// UnsatisfiedLinkError.
		loadDefaultCPPLib();
		smartLoadLibrary_(libName);
	}
	private static void smartLoadLibrary_(String libName)
	{
		// For libName foo this tries foo-<abi name> first and falls back to plain foo.
		String libSuffix = "-" + DeviceAbi.getAbiName();
		// Try to load extended library
		try {
			String libNameExt = libName + libSuffix;
			System.loadLibrary(libNameExt);
			return; // success, nothing else to do.
		} catch (UnsatisfiedLinkError e) {
		}
		// Extended library not found, load default
		System.loadLibrary(libName);
	}


    public int nop(){ return 42; }
    public static JNIHelper init(Activity ctx){
    	JNIHelper it = self.get();
		// The constructor registers the new instance in self, which is how it is fetched back on
		// the next line.
		if(it == null && ctx != null) {
	    	new JNIHelper(ctx).nop();
	    	it = self.get();
		}
    	// Rebinding happens even when ctx is null, which clears the Activity of a live instance.
    	if(it != null)
    		it.mContext = ctx;
    	return it;
    }
	public static JNIHelper shared(){
		JNIHelper it = self.get();
		if (it == null) throw new RuntimeException("Forgot to call JNIHelper.init(); on activity init call JNIHelper.init(Activity); be sure to keep a reference of JNIHelper for activities lifetime");
		return it;
	}


	
	
	
	public boolean assetExists(String fname)
	{
		if(fname.startsWith("asset://"))
			fname = fname.substring("asset://".length());
		
		try {
			InputStream speedTest = getContext().getAssets().open(fname);
			speedTest.close();
			return true;
		} 
		catch (FileNotFoundException e1){ Log.w("IOUtilities", "assetExists failed: "+e1.toString());} 
		catch (IOException e) { Log.w("IOUtilities", "assetExists failed: "+e.toString()); }
		return false;
	}
	

	public String findAsset(String fname)
	{

		String ret = null;
		// Returns the name unchanged when it opens, else null, so this checks existence rather
		// than searching alternatives.
		Boolean fileExists = assetExists(fname);
		if(fileExists.booleanValue())
		{
			ret = fname;
		}
		else{
			Log.e(TAG, "asset "+fname+ "Not found");
		}

		return ret;
	}
	
	// Returns full list of assets in the asset directory and subdirectories. Basically the asset directory listing
	public String[] allAssets(String start)
	{
		String temp[];
		AssetManager assets = mContext.getAssets();
		
		ArrayList<String> output = new ArrayList<String>();
		String subWalk[] = null;
		
		try {
			if(start ==null)
				start = "";
			// Names with a dot count as files and the rest as directories to recurse into; e.g.
			// root entries a.png and img, where img holds b.png, give a.png then img/b.png. Reads
			// mContext directly, bypassing the check in getContext.
			String files[] = assets.list(start);
			  
			for(int i=0; i<files.length; i++)
			{
				// a name containing a dot is treated as a file
				if(files[i].lastIndexOf('.')>=0)
				{
					// file
					if(start.equals(""))
						output.add(files[i]);
					else
						output.add(start+"/"+files[i]);
				}
				else
				{
					// directory
					if(start.equals(""))
					{
						subWalk = allAssets(files[i]);
					}
					else
					{
						String str = start+"/"+files[i];
						subWalk = allAssets(str);
					}
					
					// An empty directory yields null from the recursive call and adds nothing.
					for(int j=0; subWalk!= null && j<subWalk.length; j++)
						if(subWalk[j] != null)
							output.add(subWalk[j]);
				}
			}
		} catch (IOException e) {
			// On a listing error the entries gathered so far are still returned.
			e.printStackTrace();
		}
		
		// Callers get null, not an empty array, when nothing was found.
		if(output.size()==0) return null;
		temp = new String[output.size()];
		output.toArray(temp);
		return temp;
	}
		
	public Bitmap loadBitmap(String name)
    {
		return loadBitmap(name, -1);
	}
	
	/**
	 * Picks a decode factor from how much of the heap budget the image would fill as ARGB_8888
	 * bytes: over a quarter gives -4, over a tenth -2, else -1; on OutOfMemoryError it collects
	 * garbage and retries once with the factor doubled.
	 */
	public Bitmap loadBitmapSmart(String name)
	{
		Bitmap result;
		int mb = DisplayUtils.getMemoryClass();
		int maxableHeap = (DisplayUtils.getLargeMemoryClass()-mb);
		// When the large heap adds less than half the normal class, the budget drops to 75%:
		// classes 64 and 96 keep 64 MB since 32 is not below 32, while 64 and 80 give 48 MB.
		if (maxableHeap < (mb / 2)){
			mb *= 0.75;
		}
		int memBytes = mb * 1024 * 1024;
		
		BitmapFactory.Options opt = BitmapLoader.decodeBounds(name);
		// Example: a 4000x3000 image needs 48,000,000 bytes, about 0.72 of a 64 MB budget, so pc
		// is -4 and a retry uses -8.
		int wh = opt.outWidth * opt.outHeight * 4;
		
		double fs = memBytes;
		double fwh = wh;
		double per = fwh / fs;
		int pc = -1;
		if (per > (1.0/4.0)){
			pc = -4;
		}else if (per > (1.0/10.0)){
			pc = -2;
		}
		try{
			result = loadBitmap(name, pc);
		}catch(OutOfMemoryError e){
			System.gc();
			pc *= 2;
			result = loadBitmap(name, pc);
		}
		return result;
	}
	
	/**
	 * An IOException becomes a RuntimeException carrying the name; the log shows the factor used
	 * and the decoded size.
	 */
	private Bitmap loadBitmap(String name, int pc){
		Log.d(TAG, "load bitmap: "+name);
		try{
			Bitmap bmp = BitmapLoader.decode(name, Bitmap.Config.ARGB_8888, false, pc);

			long size = bmp.getRowBytes() * bmp.getHeight();
			Log.d(TAG, "Bitmap config: "+bmp.getConfig()+ " pc: "+pc+ " size: "+bmp.getWidth() + " x "+bmp.getHeight() + " = "+DisplayUtils.formatBytes(size));
			
			return bmp;
		}catch (IOException e) {
			e.printStackTrace();
		  	throw new RuntimeException("could not open "+name, e);
		}
	}
	
	
	
		
	/**
	 * Splits at the first dot, so a.b.png yields extension b.png and returns null, and a name
	 * without a dot makes substring throw StringIndexOutOfBoundsException. Only the exact
	 * extension png maps, e.g. bg.png to bg~ipad.png.
	 */
	public String padString(String fname)
	{
		int dpos = fname.indexOf('.');
		String nameHalf = fname.substring(0, dpos);
		String extHalf = fname.substring(dpos+1);
		if(extHalf.equals("png"))
			return nameHalf+"~ipad.png";
		Log.d(TAG, "ext = "+extHalf);
		
		return null;
	}
	
	public int largestSide()
	{
		return 12;
	}
	
	public String findPNGAsset(String fname)
	{
		// largestSide returns 12, so hiRes is false and the lookup goes straight to
		// findAsset(fname).
		boolean hiRes = largestSide() > 1000;
		String ret = null;
		if(hiRes)
		{
			// only try padding if its different			
			String paddedb = padString(fname);
			if(paddedb != null)
			{
				ret = findAsset(paddedb);
	    		if(ret != null)
	    			return ret;
	    		Log.d(TAG, "NO "+ret+" found");
			}
		}
		ret = findAsset(fname);
		return ret;
	}
	
	/**
	 * Copies in 1 KB chunks until read returns 0 or -1; an IOException ends the copy silently and
	 * whatever was read is returned, decoded with the platform default charset. Closes the input
	 * stream itself.
	 */
	String readStream(InputStream is){
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    int i;
	    byte[] buf = new byte[1024];
	    try {
		    while((i=is.read(buf)) > 0){
		        bo.write(buf, 0, i);
		    }
		    bo.close();
		    is.close();
	    } catch (IOException e) { }
	    return bo.toString();
	}
	/**
	 * Byte-level twin of readStream, with the same chunking, silent error handling and closing.
	 */
	byte[] readStreamBinary(InputStream is){
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    int i;
	    byte[] buf = new byte[1024];
	    try {
		    while((i=is.read(buf)) > 0){
		        bo.write(buf, 0, i);
		    }
		    bo.close();
		    is.close();
	    } catch (IOException e) { }
	    return bo.toByteArray();
	}
	
	public String loadString(String name, boolean retry){
		String r = null;
		AssetManager assets = mContext.getAssets();
		Log.d(TAG, "LoadingString "+name);
		
		try {
			InputStream open = assets.open(name);
			r = readStream(open);
			open.close();
		}catch (IOException e) { 
			// Retry happens once: the nested call passes retry false, so a second failure just
			// returns null.
			if(retry){
				String altName = findAsset(name);
				if(altName != null)
					return loadString(altName, false);
			}
		}
		if(r == null)
			Log.e(TAG, "filenot found "+name);
		Log.d(TAG, "found "+name);
		return r;
	}
	
	/**
	 * Wraps the retrying load so that any exception is logged and turns into null.
	 */
	public String loadString(String name){
		String s = null;
		try {
			s = loadString(name, true);
		} catch (Exception e) {
			Log.e(TAG, "loadString exception: "+e.getMessage());
			e.printStackTrace(); 
		}
		return s;
	}
	
	public byte[] loadBinary(String name, boolean retry){
		byte[] r = null;
		AssetManager assets = mContext.getAssets();
		Log.d(TAG, "Loading Binary "+name);
		
		// A null name skips the open and returns null; a retry lands here when findAsset found
		// nothing.
		if(name != null)
			try {
				InputStream open = assets.open(name);
				r = readStreamBinary(open);
				open.close();
			}catch (IOException e) {
				if(retry){
					String altName = findAsset(name);
					return loadBinary(altName, false);
				}
			}
		if(r == null)
			Log.e(TAG, "filenot found "+name);
		else
			Log.d(TAG, "found "+name);
		
		return r;
	}
	
	/**
	 * Wraps the retrying binary load so that any exception is logged and turns into null.
	 */
	public byte[] loadBinary(String name)
	{
		byte[] s = null;
		try {
			s = loadBinary(name, true);
		} catch (Exception e) {
			Log.e(TAG, "loadBinary Exception: "+e.getMessage());
			e.printStackTrace(); 
		}
		return s;
	}
	
	public void vibrate() {
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 500 milliseconds.
		v.vibrate(500);
	}
	
	public void clearGC()
	{
		System.gc();
	}
	
	public String getDocumentsDir()
	{
		String docDir = mContext.getFilesDir().getAbsolutePath();
		
		// The assert is checked only when assertions are enabled at runtime.
		assert(docDir != null): "couldn't get documents dir!!!";
		
		Log.d(TAG, "docdir = "+docDir);
		return docDir;
	}
	
	/**
	 * Current loading dialog, or null; the methods below create and dismiss it only on the UI
	 * thread.
	 */
	public ProgressDialog loading = null;
	void loaderDismissOnUI()
	{
		if(LibraryLoader.isUiThread() == false)
			throw new RuntimeException("loaderDismissOnUI should only be called on UI Thread");
		if(loading != null)
			loading.dismiss();
		loading = null;
	}
	/**
	 * On the UI thread it dismisses any open dialog and shows a new indeterminate, non-cancelable
	 * one; from other threads it reposts itself through runOnUiThread.
	 */
	public void loaderShow()
	{
		if (LibraryLoader.isUiThread()){
			loaderDismiss();
			if(loading == null)
				loading = ProgressDialog.show(mContext, "Loading...", "Thank you for your patience :)", true, false);
		}else{
			Runnable updateTask = new Runnable() {  
				@Override
				public void run() {  
					loaderShow();
				}  
			};  
			mContext.runOnUiThread(updateTask);  
		}
	}
	/**
	 * Same thread hand-off as loaderShow, ending in loaderDismissOnUI.
	 */
	public void loaderDismiss()
	{
		if (LibraryLoader.isUiThread()){
			loaderDismissOnUI();
		}else{
			Runnable updateTask = new Runnable() {  
				@Override
				public void run() {  
					loaderDismissOnUI();
				}  
			};  
			mContext.runOnUiThread(updateTask); 
		}
		
	}
	
	
	public Bitmap drawText(String text, int width, int height) {
	    
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
	    Canvas canvas = new Canvas(bitmap);

	    TextPaint p = new TextPaint();
		// Text size is 8% of the display DPI, truncated to int, e.g. 25 px at 320 dpi; lines wrap
		// at width, and text below height is cut off by the bitmap.
		p.setTextSize((int)(DisplayUtils.getDpi(mContext)*0.08));
		StaticLayout textLayout = new StaticLayout(text, p, width,
		        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        
		textLayout.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Uses the same size and layout settings as drawText, so the result is the height that text
	 * needs there at this width.
	 */
	public int getTextHeight(String text, int boundWidth)
	{
		TextPaint tp = new TextPaint();
		tp.setTextSize((int)(DisplayUtils.getDpi(mContext) * 0.08));
		
		StaticLayout textLayout = new StaticLayout(text, tp, boundWidth,
		        Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
		
		return textLayout.getHeight();
		
		
	}

	public double getDPI(){
		return DisplayUtils.getDpi(this.mContext);
	}
	
}
