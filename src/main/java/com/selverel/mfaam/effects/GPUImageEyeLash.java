/*
 * Specializes the eyelid effect to draw mascara by choosing the upper or lower lash mask image,
 * loading a per-column contour from an asset CSV, and mirroring both image and contour for the
 * left eye. setCurrentStyleId drives the sequence: load and possibly flip the bitmap, then
 * initWithImage sets the column range and calls getContourOfEyelid, then setMask installs the
 * bitmap. Tracking updates are ignored until a contour, a mask and initialization are all in
 * place.
 */
package com.selverel.mfaam.effects;

import android.graphics.Bitmap;

import au.com.bytecode.opencsv.CSVReader;

import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.AppContext;
import com.selverel.mfaam.utils.GeneralUtility;
import com.selverel.mfaam.utils.Grid3D;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GPUImageEyeLash
        extends GPUImageEyelid{

    static final String TAG = GPUImageEyeLash.class.getSimpleName();

    public GPUImageEyeLash(boolean isLeft){
        super(isLeft);
    }

    @Override
    public void setCurrentStyleId(int style, boolean fromOutside){
        // The lock stays set while the image and contour are rebuilt; the image and contour files
        // depend only on fromOutside, while style is just recorded and forwarded.
        setStyleLock    = true;
        doTop           = true;
        currentStyle    = style;
        isUpper         = fromOutside;

        if(isUpper)
            mImageTop = BitmapLoader.loadBitmap("asset://masks/mascara_line_top_ios_flatten_black15.png");
        else
            mImageBot = BitmapLoader.loadBitmap("asset://masks/mascara_line_bot.png");

        // Left-eye images are mirrored so one asset serves both eyes; initWithImage mirrors the
        // contour range to match.
        if(isLeft)
        {
            if(isUpper)
                mImageTop = GeneralUtility.flipBitmap(mImageTop);
            else
                mImageBot = GeneralUtility.flipBitmap(mImageBot);
        }

        if(isUpper)
        {
            // Columns 20 to 175 bound the lash contour in the unflipped image.
            initWithImage(mImageTop, 20, 175, isUpper, style);
            setMask(mImageTop);
        }
        else
        {
            initWithImage(mImageBot, 20, 175, isUpper, style);
            setMask(mImageBot);
        }

        setStyleLock = false;
    }

    /**
     * Returns {style, thickness}; thickness is not changed by this class.
     */
    public int[] getCurrentStyleId(){
        int out[] = new int[2];
        out[0] = currentStyle;
        out[1] = currentThickness;
        return out;
    }

    @Override
    protected void initWithImage(Bitmap bitmap, int min_leftEyeOriginalContour, int max_rightEyeOriginalContour, boolean up, int styleId){
        mGrid3D = new Grid3D(0.05f);
        mGrid3DTop = new Grid3D(0.05f);
        mGrid3DBot = new Grid3D(0.05f);

        mEyelidContourMinX = min_leftEyeOriginalContour;
        mEyelidContourMaxX = max_rightEyeOriginalContour;

        //mirror the contour range for the left eye
        if(isLeft) {
            // Mirrors the range across the image width W: min becomes W-1-max and max becomes
            // W-1-min, so with W=200 the range 20..175 becomes 24..179.
            int tmp = bitmap.getWidth() - 1 - mEyelidContourMinX;
            mEyelidContourMinX = bitmap.getWidth() - 1 - mEyelidContourMaxX;
            mEyelidContourMaxX = tmp;
        }

        getContourOfEyelid(styleId, up);
    }

    @Override
    protected void getContourOfEyelid(final int style, final boolean up){
        try {
            // Only the first CSV line is read, one contour y value per image column; a non-integer
            // entry throws NumberFormatException, which these catches do not handle.
            String filename = up? "masks/mascara_contour_top2.txt" : "masks/mascara_contour_bot.txt";
            InputStream inputStream = AppContext.getContext().getAssets().open(filename);
            CSVReader csvReader = new CSVReader(new InputStreamReader(inputStream), ',');
            String[] nextLine = csvReader.readNext();
            mEyelidContourY = new int[nextLine.length];

            for(int i = 0; i < nextLine.length; ++i)
                mEyelidContourY[i] = Integer.valueOf(nextLine[i].trim());

            csvReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(isLeft)//flip
        {
            // Reversing the contour lines it up with the mirrored bitmap.
            for(int i = 0; i < mEyelidContourY.length/2; ++i)
            {
                int tmp = mEyelidContourY[i];
                mEyelidContourY[i] = mEyelidContourY[mEyelidContourY.length - 1 - i];
                mEyelidContourY[mEyelidContourY.length - 1 - i] = tmp;
            }
        }


        // Columns outside the contour range are zeroed, marking them empty.
        for(int i = 0; i < mEyelidContourY.length; ++i)
        {
            if(i < mEyelidContourMinX || i > mEyelidContourMaxX)
                mEyelidContourY[i] = 0;
        }

        // Zeros before the first and after the last nonzero column are filled with those end
        // values, so [0,0,5,7,0] becomes [5,5,5,7,7]; an all-zero contour stays unchanged because
        // both indices keep their defaults.
        int nz_idx = 0;
        int nz_idx2 = mEyelidContourY.length -1;

        for(int i = 0; i < mEyelidContourY.length; ++i)
        {
            if(mEyelidContourY[i] != 0) {
                nz_idx = i;
                break;
            }
        }

        for(int i = mEyelidContourY.length - 1; i >= 0; --i)
        {
            if(mEyelidContourY[i] != 0) {
                nz_idx2 = i;
                break;
            }
        }

        for(int i = 0; i < nz_idx; ++i)
            mEyelidContourY[i] = mEyelidContourY[nz_idx];

        for(int i = mEyelidContourY.length - 1; i > nz_idx2; --i)
            mEyelidContourY[i] = mEyelidContourY[nz_idx2];
    }

    @Override
    public void updateWithTrackingData(float[] vertices, int faceBmpWidth, int faceBmpHeight, float xF, float yF){
        if(mEyelidContourY == null || (mEyelidMask == null && mEyelidMaskBot == null) || !isInitialized())
            return;

        // A copy is passed, so whatever the superclass does with the array leaves the caller's
        // vertices untouched.
        super.updateWithTrackingData(vertices.clone(), faceBmpWidth, faceBmpHeight, xF, yF);
    }
}
