/*
 * Snapshot of the whole makeup session, used by the undo history. It holds per-category params,
 * the product selection, a product list, a compressed blemish mask, intensity, filter, level and
 * face visibility. Setters copy data in, and the same* methods compare two snapshots piece by
 * piece so callers can tell what changed. The blemish mask is stored as compressed raw pixels,
 * together with the width, height and config needed to rebuild it.
 */
package com.selverel.makeup.base.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.makeup.base.util.Compression;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class MakeupState {
    private static final String TAG = MakeupState.class.getSimpleName();
    /**
     * Holds one entry per category, sized by MakeupController.CategoryIds.COUNT; setMakeupParams
     * requires an array of exactly that length.
     */
    MakeupParams[] makeupParams;
    ProductSelection productSelection;
    ArrayList<ProductsData> products;
    boolean faceVisible;
    byte[] blemishMask;
    int maskWidth;
    int maskHeight;
    Bitmap.Config maskConfig;
    float intensity;
    String filterName;
    int filterValue;
    int level;
    
    public MakeupState() {
        int count = MakeupController.CategoryIds.COUNT;

        makeupParams = new MakeupParams[count];
        for (int i = 0; i < count; ++i) {
            makeupParams[i] = new MakeupParams();
        }

        productSelection = new ProductSelection();
        products = new ArrayList<ProductsData>();

        faceVisible = false;
        blemishMask = null;
        // A width and height of -1 with a null config mark that no mask is stored.
        maskWidth = -1;
        maskHeight = -1;
        maskConfig = null;
        intensity = 0.0f;
        filterName = null;
        filterValue = 127;
        level = 0;
    }

    public void setMakeupParams(MakeupParams[] data) {
        // Values are copied into the existing objects, so callers keep their own array; a length
        // mismatch throws.
        if (makeupParams.length != data.length) {
            throw new RuntimeException("Length must be equal. mMakeupData " +
            		makeupParams.length + " data " + data.length);
        }

        int length = data.length;
        for (int i = 0; i < length; ++i) {
            makeupParams[i].copyFrom(data[i]);
        }
    }

    public void setProductSelection(ProductSelection pick) {
        productSelection.copyFrom(pick);
    }

    /**
     * Appends a copy of each item and keeps the existing products, so clearProducts must run first
     * to replace the list.
     */
    public void addProducts(ArrayList<ProductsData> data) {
        for (int i = 0; i < data.size(); ++i) {
            ProductsData item = data.get(i);
            products.add(item.copy());
        }
    }

    public void clearProducts() {
        products.clear();
    }

    public void setFaceVisible(boolean visible) {
        faceVisible = visible;
    }

    public void setBlemishMask(Bitmap mask) {
        // The pixels are copied and compressed synchronously, which may be slow
        // for large images.
        if (mask == null) {
            blemishMask = null;
            maskWidth = -1;
            maskHeight = -1;
            maskConfig = null;
        } else {
            // The buffer is sized as rowBytes times height, which includes any row padding, so it
            // holds exactly what copyPixelsToBuffer writes.
            ByteBuffer buffer = ByteBuffer.allocate(mask.getRowBytes() * mask.getHeight());
            mask.copyPixelsToBuffer(buffer);
            ((Buffer) buffer).rewind();
            blemishMask = Compression.compress(buffer.array());
            maskWidth = mask.getWidth();
            maskHeight = mask.getHeight();
            maskConfig = mask.getConfig();
        }
    }

    public void setIntensity(float value) {
        intensity = value;
    }

    public void setFilter(String name, int value) {
        filterName = name;
        filterValue = value;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Products are appended to the existing list instead of replacing it, so only a fresh
     * MakeupState ends up as an exact copy. The selection copy shares its ProductEntry objects
     * with other, while the mask bytes are cloned.
     */
    public void copyFrom(MakeupState other) {
        setMakeupParams(other.makeupParams);
        setProductSelection(other.productSelection);
        addProducts(other.products);
        if (other.blemishMask == null) {
            blemishMask = null;
        } else {
            blemishMask = other.blemishMask.clone();
        }
        
        maskWidth = other.maskWidth;
        maskHeight = other.maskHeight;
        maskConfig = other.maskConfig;
        setIntensity(other.intensity);
        setFilter(other.filterName, other.filterValue);
        setLevel(other.level);
        faceVisible = other.faceVisible;
    }

    public MakeupParams[] getMakeupParams() {
        return makeupParams;
    }

    public ProductSelection getProductSelection() {
        return productSelection;
    }

    public ArrayList<ProductsData> getProducts() {
        return products;
    }

    /**
     * Decompresses and builds a new bitmap on every call. Returns null when no mask is stored or
     * when allocation runs out of memory.
     */
    public Bitmap getBlemishMask() {
        Bitmap mask = null;

        if (blemishMask != null) {
            try {
                ByteBuffer buffer = ByteBuffer.wrap(Compression.decompress(blemishMask));

                mask = BitmapLoader.createBitmap(maskWidth, maskHeight, maskConfig);
                mask.copyPixelsFromBuffer(buffer);
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of memory occured at getBlemishMask");
                mask = null;
                System.gc();
            }
        }

        return mask;
    }

    public boolean isFaceVisible() {
        return faceVisible;
    }

    public int getFilterValue() {
        return filterValue;
    }

    public String getFilterName() {
        return filterName;
    }

    public float getIntensity() {
        return intensity;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Two states match when their product lists have the same size and equal items in the same
     * order and every category's params match; selection, mask, intensity, filter and level are
     * not compared.
     */
    public boolean sameMakeup(MakeupState other) {
        boolean same = false;

        if (products.size() == other.products.size()) {
            same = true;
            int categoryCount = makeupParams.length;
            int productCount = products.size();

            for (int i = 0; i < categoryCount && same; ++i) {
                same = makeupParams[i].isEqualTo(other.makeupParams[i]);
            }

            for (int i = 0; i < productCount && same; ++i) {
                ProductsData a = products.get(i);
                ProductsData b = other.products.get(i);
                same = a.equals(b);
            }
        }

        return same;
    }

    public boolean sameProductSelection(MakeupState other) {
        return productSelection.sameAs(other.productSelection);
    }
    
    /**
     * Compares the compressed bytes, so two states without a mask count as equal.
     */
    public boolean sameBlemishMask(MakeupState other) {
        return Arrays.equals(blemishMask, other.blemishMask);
    }
    
    public boolean sameIntensity(MakeupState other) {
        return intensity == other.intensity;
    }
    
    public boolean sameFilter(MakeupState other) {
        // Two null names count as equal; otherwise equals decides, and then the values must match
        // too.
        boolean same = filterName == null ? (other.filterName == null) : filterName.equals(other.filterName); 
        if (same) {
            same = filterValue == other.filterValue;
        }
        return same;
    }
    
    public boolean sameLevel(MakeupState other) {
        return level == other.level;
    }
}
