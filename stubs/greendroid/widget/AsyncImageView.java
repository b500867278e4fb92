// Stand-in for GreenDroid's AsyncImageView: an ImageView that loads its URL in the background.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import greendroid.image.ImageCache;

/**
 * Loads through Picasso from the shared ImageCache, unlike GreenDroid, which has its own image
 * loader; a finished load marks the view loaded only while its URL is still current.
 */
public class AsyncImageView extends ImageView {
    private String url;
    private Bitmap defaultBitmap;
    private boolean paused, loaded;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void reload() {
        loaded = false;
        load();
    }

    /** while paused a new URL is kept but not loaded */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused && !loaded) load();
    }

    /** shown until the URL's image arrives */
    public void setDefaultImageBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
        if (!loaded) setImageBitmap(bitmap);
    }

    public void setUrl(String url) {
        this.url = url;
        loaded = false;
        load();
    }

    /** stops a running load */
    public void cancel() {
        ImageCache.from(getContext()).loader().cancelRequest(this);
    }

    private void load() {
        if (paused) return;
        if (url == null || url.isEmpty()) {
            setImageBitmap(defaultBitmap);
            return;
        }
        final String requested = url;
        RequestCreator request = ImageCache.from(getContext()).loader().load(url);
        if (defaultBitmap != null) request.placeholder(new BitmapDrawable(getResources(), defaultBitmap));
        request.into(this, new Callback() {
            @Override
            public void onSuccess() {
                loaded = requested.equals(url);
            }

            @Override
            public void onError() {
                loaded = false;
            }
        });
    }
}
