package com.selverel.makeup.base.util;

import android.content.res.AssetManager;

import com.selverel.utils.AppContext;

import java.io.File;
import java.io.IOException;

public class AssetLister {
	AssetManager assets;
	String path;
	
	public AssetLister(String path) {
		this(path, AppContext.getContext().getAssets());
	}
	
	public AssetLister(String path, AssetManager mgr) {
		this.path = path;
		this.assets = mgr;
	}
	
	public String[] list2() throws IOException {
		String[] files;
		if (isAsset()) {
			files = assets.list(getPath());
		}
		else {
			files = new File(getPath()).list();
		}
		// An empty listing becomes null, so callers get null both for an empty directory and for
		// one that cannot be listed.
		if (files != null) {
			if (files.length == 0) {
				files = null;
			}
		}
		
		return files;
	}
	
	public String getPath() {
		return isAsset() ? path.substring("asset://".length()) :
				path.startsWith("file://") ? path.substring("file://".length()) : path;
	}
	
	public boolean isAsset() {
		return path.startsWith("asset://");
	}
}
