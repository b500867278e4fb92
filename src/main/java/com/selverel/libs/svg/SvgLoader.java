package com.selverel.libs.svg;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.selverel.utils.AppContext;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads SVG files (asset:// urls or file paths) through AndroidSVG.
 */
public class SvgLoader {
    static final String ASSET_PREFIX = "asset://";

    /** The parsed document; a missing width or height is taken from the view box. */
    public static SVG load(String url) throws Exception {
        InputStream in = url.startsWith(ASSET_PREFIX)
                ? AppContext.getAssets().open(url.substring(ASSET_PREFIX.length()))
                : new FileInputStream(url);
        try {
            SVG svg = SVG.getFromInputStream(in);
            RectF box = svg.getDocumentViewBox();
            if (box != null && (svg.getDocumentWidth() <= 0 || svg.getDocumentHeight() <= 0)) {
                svg.setDocumentWidth(box.width());
                svg.setDocumentHeight(box.height());
            }
            return svg;
        } finally {
            in.close();
        }
    }

    /** A drawable of the document at its own size. */
    public static Drawable loadDrawable(String url) throws Exception {
        SVG svg = load(url);
        Picture picture = svg.renderToPicture(Math.max(1, Math.round(svg.getDocumentWidth())),
                Math.max(1, Math.round(svg.getDocumentHeight())));
        return new PictureDrawable(picture);
    }
}
