package com.selverel.libs.facedetector.widgets.camera.aspect;

/** A view whose aspect AspectLayout keeps. */
public interface HasAspect {
	AspectInfo aspectInfo();
}
