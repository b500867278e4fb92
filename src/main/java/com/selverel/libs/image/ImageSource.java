package com.selverel.libs.image;

import android.content.res.AssetManager;

/**
 * Where an image is decoded from, as a url that BitmapLoader and SvgLoader read.
 */
public class ImageSource {
    public final String url;
    final AssetManager assets;

    ImageSource(String url, AssetManager assets) {
        this.url = url;
        this.assets = assets;
    }

    /** An asset named with or without "asset://". */
    public static ImageSource fromAsset(String path, AssetManager assets) {
        return new ImageSource(path.startsWith("asset://") ? path : "asset://" + path, assets);
    }
}
