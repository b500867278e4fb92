/*
 * Callback that receives a FaceTrackingResult tagged with a ResultType of LIVE or STATIC.
 */
package com.selverel.libs.livefacetracking.widgets;

import com.selverel.libs.livefacetracking.container.FaceTrackingResult;

public interface FacePointsUpdateListener {
    enum ResultType {LIVE, STATIC}

    void onPointsUpdate(FaceTrackingResult resultOfLast, ResultType type);
}
