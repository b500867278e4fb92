/*
 * A three-input makeup filter whose only added behaviour is an error log when setBitmap replaces
 * an existing bitmap. The replacement still happens. onInit and onInitialized simply defer to the
 * parent.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;
import android.util.Log;

public class GPUImageConcealer extends GPUImageDrawMakeupThreeInput {

    static final String TAG = GPUImageConcealer.class.getSimpleName();

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        if (mBitmap != null){
            Log.e(TAG, "Trying to set a bitmap that is intended to be loaded only once on startup");
        }
        super.setBitmap(bitmap);
    }
}
