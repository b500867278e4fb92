/*
 * Shows the photos of one Facebook album, whose id arrives as the intent's data string, in a
 * thumbnail grid. AlbumPhotosLoader fills the photos array and calls onLoaded, which builds the
 * grid, or onCancelled. A tap stores selectedIndex and passes the photo's full-size URL to
 * GalleryUtils with this activity as its path listener. onError then ends with RESULT_OK and the
 * returned path, or keeps the grid open with a message when the path is null. Thumbnail views are
 * held weakly so onDestroy can cancel any still-running loads.
 */
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selverel.utils.GalleryUtils;
import com.selverel.utils.MessageUtils;

import greendroid.widget.AsyncImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PhotoPickerActivity extends Activity implements AlbumPhotosLoader.Callback, GalleryUtils.PathListener {
	static final String LOG_TAG = "FB_PhotoPickerActivity";
	Photo[] photos;
	Bitmap placeholder;
	ArrayList<WeakReference<AsyncImageView>> imageViews;
	int selectedIndex;
	
	/**
	 * Decodes a resource as ARGB_8888 and, on OutOfMemoryError, retries with double the sample
	 * size. For example scale 1 fails, 2 fails, 4 succeeds, giving a quarter of the width and
	 * height.
	 */
	public static Bitmap decodeResourceScaled(Context c,int resId,int scale) {
    	Log.d(LOG_TAG, "getImageFromRes scale = "+scale);
        Bitmap bitmap;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // A sample size of 1 is the decoder default, so it is only set for other values.
        if (scale!=1) opts.inSampleSize=scale;

        System.gc();

        try {
        	bitmap = BitmapFactory.decodeResource(c.getResources(), resId, opts);
        } catch (java.lang.OutOfMemoryError e) {
        	bitmap = decodeResourceScaled(c,resId,scale*2);
        }
        
        return bitmap;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//quit if no album was passed in
		if (getIntent()==null || getIntent().getData()==null) {
			// Without an album id nothing can load, so the activity closes before any layout is
			// built.
			finish();
			return;
		}
		
		// Window features must be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mf_fb_activity_photo_picker);
		String albumId = getIntent().getDataString(); 
		AlbumPhotosLoader photosLoader = new AlbumPhotosLoader(this,albumId,this);
		photosLoader.execute();
	}
	
	public void returnSelectedPhoto() {
		// selectedIndex must already point into photos; it is set by the grid click just before
		// this call.
		Photo p = photos[selectedIndex];
		Uri uri = Uri.parse(p.url);
		
		Intent intent = new Intent();
		intent.setData(uri);
		
		GalleryUtils gu = new GalleryUtils(this,this);
		// The full-size URL is fed in as if it had come back from GalleryUtils' own request code
		// with RESULT_OK.
		gu.onActivityResult(gu.requestCode,RESULT_OK,intent,this);
	}
	
	@Override
	public void onError(String result) {
		// A null path means the picture could not be fetched; the activity stays open so another
		// photo can be picked.
		if (result == null) {
			MessageUtils.showMessage("Could not download picture try again");
		} else {
			Intent intent = new Intent();
			intent.setData(Uri.parse(result));
			setResult(RESULT_OK, intent);
			
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		greendroid.image.ImageCache.from(this).flush();
		// The placeholder is shared by every grid cell, so it is only recycled here when the grid
		// goes away.
		if (placeholder != null) placeholder.recycle();
		placeholder = null;
		if (imageViews!=null) {
			for (WeakReference<AsyncImageView> aiv : imageViews) {
				AsyncImageView iv =  aiv.get();
				// References whose views were already collected are skipped; live views have their
				// pending loads cancelled.
				if (iv != null) iv.cancel();
			}
			imageViews.clear();
			imageViews = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onLoaded(AlbumPhotosLoader loader) {
		photos = loader.photos;
		// Null or empty albums end with RESULT_CANCELED and a message, so the adapter never sees
		// an empty array.
		if (photos == null || photos.length <= 0) {
			setResult(Activity.RESULT_CANCELED);
			MessageUtils.showMessage(getString(R.string.no_profile_pics));
			finish();
			return;
		}
		

		Log.d(LOG_TAG,"photos.length = "+photos.length);
		// Sample size 1 decodes at full size; decodeResourceScaled only shrinks it if memory runs
		// out.
		placeholder = decodeResourceScaled(this, R.drawable.defaultloading, 1);
		imageViews = new ArrayList<WeakReference<AsyncImageView>>();
		
		// set up the photo grid
		GridView photoPicker = (GridView) findViewById(R.id.gridView1);
		photoPicker.setAdapter(new PhotoAdapter(this));
		
		photoPicker.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				selectedIndex = position;
				returnSelectedPhoto();
			}
		});
	}
	
	@Override
	public void onCancelled(AlbumPhotosLoader loader) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	public class PhotoAdapter extends BaseAdapter {
	    private Context context;
	    
	    
	    public PhotoAdapter(Context context){
	        this.context = context;
	    }

	    public int getCount() {
	        // photos is non-empty by the time the adapter is created in onLoaded.
	        return photos.length;
	    }

	    public Object getItem(int position) {
	        // Items are identified only by position, which the click handler uses to index photos.
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        AsyncImageView imageView;
	        // New cells get a fixed 130 by 130 pixel size with centre crop; recycled cells keep
	        // those settings.
	        if (convertView == null) {   // if it's not recycled, initialize some attributes
	            imageView = new AsyncImageView(context);
	            imageView.setLayoutParams(new AbsListView.LayoutParams(130, 130));
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageView.setPadding(5, 5, 5, 5);
	            
	        }
	        else {
	            imageView = (AsyncImageView) convertView;
	        }
	        Log.d(LOG_TAG,"position = "+position);
	        Photo p = photos[position];
	        Log.d(LOG_TAG,"photo = "+p);
	        // The view is paused while its default image and URL are swapped, then resumed.
	        imageView.setPaused(true);
	        imageView.setDefaultImageBitmap(placeholder);
	        imageView.setUrl(p.thumbnailUrl);
	        imageView.setPaused(false);
	        // Every bind adds an entry, recycled views included; onDestroy cancels each one still
	        // alive.
	        imageViews.add(new WeakReference<AsyncImageView>(imageView));
	        return imageView;
	    }
	       

	}
	
	/**
	 * url is the full-size picture returned on selection; thumbnailUrl is only shown in the grid.
	 */
	public static class Photo implements Serializable {
		private static final long serialVersionUID = -186037446430984878L;
		
		public String url;
		public String thumbnailUrl;
	}

}
