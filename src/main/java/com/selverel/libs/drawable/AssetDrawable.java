/*
 * Decodes the image lazily on the first draw and sizes it from its file on the first
 * intrinsic-size query. Bitmaps are sampled by decodeSample; SVGs are rendered at the exact bounds
 * size. Each Layer only stores a filter and alpha. draw always takes the pixels from normalLayer's
 * image and picks which Layer's filter and alpha to paint them with. onStateChange sets that
 * choice and also decides whether the extra layers are drawn. Drawing any Layer draws the whole
 * owner.
 */
package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.libs.image.ImageSource;
import com.selverel.libs.svg.SvgLoader;

import java.io.IOException;

/**
 * An image (PNG, JPEG or SVG, asset:// or a file) decoded on first draw. The base image and, in
 * layered mode, up to three extra images (name_layer1.ext ...) are each drawn through a Layer
 * that carries its own colour filter and alpha. With state colours on, the base image is drawn
 * through the normal, pressed, selected or highlight (checked/activated) layer of the state.
 */
public class AssetDrawable extends Drawable {
    static final String TAG = "AssetDrawable";

    /** BitmapLoader's sample argument: -n decodes at 1/n, n > 0 caps the pixel count, 0 full size. */
    public int sampleSize;
    /** Caps the decoded pixel count when above 0. */
    public int maxPixelCount;
    /** Caps the decoded size in bytes when above 0. */
    public int targetSize;
    /** When not 0, the extra layers show only while the drawable's state holds this attribute. */
    public int stateRes;

    final String url;
    final boolean svg;
    /**
     * Also decides the bytes per pixel that targetSize is divided by in decodeSample.
     */
    Bitmap.Config config = Bitmap.Config.ARGB_8888;
    boolean autoSize, layered, stateColors;
    /**
     * -1 means not read yet. readSize sets both, with 0 when reading fails, so a failed read is
     * not retried.
     */
    int width = -1, height = -1;
    ColorFilter colorFilter;
    int alpha = 255;
    final Layer normalLayer = new Layer(), pressedLayer = new Layer(), selectedLayer = new Layer(),
            highlightLayer = new Layer();
    /**
     * The extra images are drawn in this order, above the base, each with its own filter and
     * alpha.
     */
    final Layer[] layers = { new Layer(), new Layer(), new Layer() };
    /**
     * The Layer chosen by the current state. It is used only when stateColors is on.
     */
    Layer stateLayer = normalLayer;
    /**
     * Starts true so the extra layers show before any state arrives.
     */
    boolean stateOn = true;

    public AssetDrawable(String url) {
        this.url = url;
        svg = url.toLowerCase(java.util.Locale.US).endsWith(".svg");
        normalLayer.url = url;
        int dot = url.lastIndexOf('.');
        for (int i = 0; i < layers.length; i++) {
            // For example, "eye.png" gives "eye_layer1.png" to "eye_layer3.png". A url with no dot
            // leaves the extra layers without a url, so they never decode.
            layers[i].url = dot < 0 ? null : url.substring(0, dot) + "_layer" + (i + 1) + url.substring(dot);
            layers[i].owner = this;
        }
        // The state layers get no url. Their image is never decoded; they only lend filter and
        // alpha to the base image.
        normalLayer.owner = pressedLayer.owner = selectedLayer.owner = highlightLayer.owner = this;
    }

    public AssetDrawable(ImageSource source) {
        this(source.url);
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setConfig(Bitmap.Config config) {
        this.config = config;
    }

    public void setLayered(boolean layered) {
        this.layered = layered;
        invalidateSelf();
    }

    public void setStateColors(boolean stateColors) {
        this.stateColors = stateColors;
        invalidateSelf();
    }

    /**
     * All three base getters return normalLayer, so a filter set through any of them tints the
     * base image in its normal state.
     */
    public Drawable getDrawable() {
        return normalLayer;
    }

    public Drawable getBaseLayer() {
        return normalLayer;
    }

    public Drawable getNormalLayer() {
        return normalLayer;
    }

    public Drawable getPressedLayer() {
        return pressedLayer;
    }

    public Drawable getSelectedLayer() {
        return selectedLayer;
    }

    public Drawable getHighlightLayer() {
        return highlightLayer;
    }

    public Drawable getLayer1() {
        return layers[0];
    }

    public Drawable getLayer2() {
        return layers[1];
    }

    public Drawable getLayer3() {
        return layers[2];
    }

    /** The sample argument for BitmapLoader: the pixel caps win over sampleSize. */
    int decodeSample() {
        // The checks run in order, and the first that applies wins. With autoSize and 300x200
        // bounds the result is 60000 pixels, whatever maxPixelCount says.
        Rect b = getBounds();
        if (autoSize && !b.isEmpty()) {
            return b.width() * b.height();
        }
        if (maxPixelCount > 0) {
            return maxPixelCount;
        }
        if (targetSize > 0) {
            // Bytes become pixels: 4 per pixel for ARGB_8888, 2 for any other config. For example,
            // 4000000 bytes at ARGB_8888 gives 1000000 pixels.
            return targetSize / (config == Bitmap.Config.ARGB_8888 ? 4 : 2);
        }
        return sampleSize;
    }

    void readSize() {
        if (width >= 0) {
            return;
        }
        if (svg) {
            try {
                SVG doc = SvgLoader.load(url);
                width = Math.round(doc.getDocumentWidth());
                height = Math.round(doc.getDocumentHeight());
            } catch (Exception e) {
                Log.e(TAG, "Could not read " + url, e);
                width = height = 0;
            }
        } else {
            android.graphics.BitmapFactory.Options o = BitmapLoader.decodeBounds(url);
            // BitmapFactory reports -1 when it cannot read the bounds; clamping keeps the cached
            // value at 0 instead.
            width = Math.max(0, o.outWidth);
            height = Math.max(0, o.outHeight);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        readSize();
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        readSize();
        return height;
    }

    @Override
    public boolean isStateful() {
        // Without this the framework would not call onStateChange.
        return stateColors || stateRes != 0;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        Layer previous = stateLayer;
        boolean wasOn = stateOn;
        stateLayer = normalLayer;
        // With no stateRes the extra layers are always on; otherwise they stay off until the loop
        // finds stateRes.
        stateOn = stateRes == 0;
        // Precedence does not depend on array order: pressed beats selected, and selected beats
        // checked or activated. {selected, pressed} ends on pressedLayer, and {checked, selected}
        // ends on selectedLayer.
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                stateLayer = pressedLayer;
            } else if (s == android.R.attr.state_selected && stateLayer != pressedLayer) {
                stateLayer = selectedLayer;
            } else if ((s == android.R.attr.state_checked || s == android.R.attr.state_activated)
                    && stateLayer == normalLayer) {
                stateLayer = highlightLayer;
            }
            if (s == stateRes) {
                stateOn = true;
            }
        }
        // A change of state layer counts only when stateColors is on, since draw ignores
        // stateLayer otherwise.
        boolean changed = (stateColors && previous != stateLayer) || wasOn != stateOn;
        if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        Layer base = stateColors ? stateLayer : normalLayer;
        // A state layer takes effect only once it has a colour filter. Until then the base is
        // painted with normalLayer's filter and alpha.
        if (base.colorFilter == null && stateColors) {
            base = normalLayer;
        }
        // The pixels always come from normalLayer, whichever Layer supplies the filter and alpha.
        normalLayer.drawImage(canvas, normalLayer.image(b), base);
        if (layered && stateOn) {
            for (Layer layer : layers) {
                layer.drawImage(canvas, layer.image(b), layer);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** One image of the drawable, or one look of the base image, with its own filter and alpha. */
    static class Layer extends Drawable {
        AssetDrawable owner;
        String url;
        Bitmap bitmap;
        boolean failed;
        ColorFilter colorFilter;
        int alpha = 255;
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

        /** Decodes the image on first use; an SVG is drawn at the size of the bounds. */
        Bitmap image(Rect bounds) {
            // An SVG bitmap is rendered at the bounds size, so a bounds change drops it and it is
            // rendered again. A decoded PNG or JPEG is kept and scaled when drawn.
            if (bitmap != null && owner.svg
                    && (bitmap.getWidth() != bounds.width() || bitmap.getHeight() != bounds.height())) {
                bitmap = null;
            }
            // Once failed is set, the image is never tried again.
            if (bitmap != null || failed || url == null) {
                return bitmap;
            }
            try {
                if (owner.svg) {
                    SVG doc = SvgLoader.load(url);
                    bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                    doc.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, bounds.width(), bounds.height()));
                } else {
                    bitmap = BitmapLoader.decode(url, owner.config, true, owner.decodeSample());
                }
            } catch (IOException e) {
                // an extra layer that is not there is left empty
                failed = true;
                // An extra layer whose file is absent is expected, so it is only logged for the
                // base image.
                if (this == owner.normalLayer) {
                    Log.e(TAG, "Could not load " + url, e);
                }
            } catch (Exception e) {
                failed = true;
                Log.e(TAG, "Could not load " + url, e);
            }
            return bitmap;
        }

        void drawImage(Canvas canvas, Bitmap image, Layer look) {
            if (image == null) {
                return;
            }
            // The look's own filter overrides the one set on the whole drawable.
            ColorFilter filter = look.colorFilter != null ? look.colorFilter : owner.colorFilter;
            paint.setColorFilter(filter);
            // Both alphas multiply: 128 and 255 give 128, and 128 and 128 give 64.
            paint.setAlpha(look.alpha * owner.alpha / 255);
            // The image is stretched to the owner's bounds, not the Layer's.
            canvas.drawBitmap(image, null, owner.getBounds(), paint);
        }

        @Override
        public void draw(Canvas canvas) {
            // Drawing any Layer draws the whole owner, including all other layers.
            owner.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
            // The owner is invalidated because it is what draws this layer's filter and alpha.
            owner.invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            colorFilter = cf;
            owner.invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
