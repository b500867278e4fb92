/*
 * Lets a caller set a BaseImageFilter and read the GPU surface's width and height.
 */
package com.selverel.libs.livefacetracking.widgets;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;

public interface GPUImageCallback {

    void setGPUImageFilter(BaseImageFilter filter);

    int getGPUSurfaceWidth();

    int getGPUSurfaceHeight();

}
