package com.selverel.libs.facedetector.widgets.camera;

/** What the camera preview is used for. */
public enum CameraPurpose {
	VIDEO
}
