package com.selverel.libs.svg;

import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.selverel.utils.AppContext;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads SVG files (asset:// urls or file paths) through AndroidSVG.
 */
public class SvgLoader {
    static final String ASSET_PREFIX = "asset://";

    static {
        // AndroidSVG reads element names as namespace local names: Android's SAX parser reports
        // them by default, a desktop JVM's (the Robolectric host) only when asked.
        if (!"Dalvik".equals(System.getProperty("java.vm.name"))) {
            System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareFactory.class.getName());
        }
    }

    public static class NamespaceAwareFactory extends SAXParserFactory {
        final SAXParserFactory base = SAXParserFactory.newDefaultInstance();

        public NamespaceAwareFactory() {
            base.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
            return base.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException,
                org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
            base.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException,
                org.xml.sax.SAXNotRecognizedException, org.xml.sax.SAXNotSupportedException {
            return base.getFeature(name);
        }
    }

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
