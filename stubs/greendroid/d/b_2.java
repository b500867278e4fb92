// Stand-in for GreenDroid's image cache (shrunk name b_2): one memory cache, with the image loader that fills it.
package greendroid.d;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

public class b_2 {
    private static b_2 instance;

    private final LruCache cache;
    private final Picasso picasso;

    private b_2(Context context) {
        cache = new LruCache(context);
        picasso = new Picasso.Builder(context).memoryCache(cache).build();
    }

    /** getInstance */
    public static synchronized b_2 b(Context context) {
        if (instance == null) instance = new b_2(context.getApplicationContext());
        return instance;
    }

    /** flush: drops every cached image */
    public void b() {
        cache.clear();
    }

    /** the loader whose memory this cache is */
    public Picasso loader() {
        return picasso;
    }
}
