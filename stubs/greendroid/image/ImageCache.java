// Stand-in for GreenDroid's ImageCache: one memory cache, with the image loader that fills it.
package greendroid.image;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class ImageCache {
    private static ImageCache instance;

    private final LruCache cache;
    private final Picasso picasso;

    private ImageCache(Context context) {
        cache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(cache).build();
    }

    /** the one instance */
    public static synchronized ImageCache from(Context context) {
        if (instance == null) instance = new ImageCache(context.getApplicationContext());
        return instance;
    }

    /** drops every cached image */
    public void flush() {
        cache.clear();
    }

    /** the loader whose memory this cache is */
    public Picasso loader() {
        return picasso;
    }
}
