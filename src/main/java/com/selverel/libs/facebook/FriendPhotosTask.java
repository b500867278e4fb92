/*
 * Loads one user's album photos in the background through AlbumPhotosLoader and turns each loaded
 * photo into a PhotoSource. The loader reports back through the Callback methods, which fill the
 * photos list that doInBackground returns. When the task finishes, onComplete is run.
 */
package com.selverel.libs.facebook;

import android.app.Activity;

import com.selverel.libs.async.BasicTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendPhotosTask extends BasicTask implements AlbumPhotosLoader.Callback{

	AlbumPhotosLoader fetcher;
	
	// Runnable to run after all the photos have been retrieved.
	public Runnable onComplete;
	
	ArrayList<PhotoSource> photos;
	
	
	public FriendPhotosTask(Activity a, String user){
		photos = new ArrayList<PhotoSource>();
		
		fetcher = new AlbumPhotosLoader(a, user, this);
	}
	
	protected List<PhotoSource> fetchPhotos(){
		fetcher.executeAsSubTask(this);
		return photos;
	}
	
	@Override
	protected void onPostExecute(Object photos){
		onPhotosReady((List<PhotoSource>) photos);
	}
	
	@Override
	protected Object doInBackground() {
		return fetchPhotos();
	}

	@Override
	public void onLoaded(AlbumPhotosLoader fetcher) {
		// A null loader or a null photo array adds nothing and leaves the list unchanged.
		if (fetcher != null){
			if (fetcher.photos != null){
				Iterator<PhotoPickerActivity.Photo> it = java.util.Arrays.asList(fetcher.photos).iterator();
				while (it.hasNext()){
					PhotoSource ps = new PhotoSource();
					PhotoPickerActivity.Photo pe = it.next();
					// name holds the full-size url, url the thumbnail
					ps.name = pe.url;
					ps.url = pe.thumbnailUrl;
					photos.add(ps);					
				}				
			}
		}
	}

	@Override
	public void onCancelled(AlbumPhotosLoader fetcher) {
	}
	
	protected void onPhotosReady(List<PhotoSource> photos){		
		// The list itself is not passed on; onComplete has to fetch the results on its own.
		if (onComplete != null)
			onComplete.run();
	}
}
