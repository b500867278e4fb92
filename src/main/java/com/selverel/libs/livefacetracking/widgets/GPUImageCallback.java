package com.selverel.libs.livefacetracking.widgets;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Lets a caller set a GPUImage filter and read the GPU surface's size.
 */
public interface GPUImageCallback {

    void setGPUImageFilter(GPUImageFilter filter);

    int getGPUSurfaceWidth();

    int getGPUSurfaceHeight();

}
