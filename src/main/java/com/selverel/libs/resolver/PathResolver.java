package com.selverel.libs.resolver;

import com.selverel.utils.FileUtils;

import java.io.File;

/** class to resolve custom url schemes
 * currently only does file:// path resolution,
 * but expansion to other schemes should be
 * able to be done by swaping out the delegate 
 * */
public class PathResolver implements UrlMapper
{
	static PathResolver instance;

	/**
	 * Default delegate: returns the URL unchanged, so resolve() gives back the same absolute path.
	 */
	static UrlMapper IDENTITY = new UrlMapper() 
	{
		@Override
		public String map(String url) {
			return url;
		}
	};

	UrlMapper delegate = IDENTITY;

	@Override
	public String map(String url) {
		return delegate.map(url);
	}
		
	public File resolve(File file) {
		String path = FileUtils.fileUrlToPath(delegate.map("file://" + file.getAbsolutePath()));
		return new File(path);
	}
	
	public void setDelegate(UrlMapper delegate) {
		// A null delegate falls back to IDENTITY, so map() and resolve() never call through a null
		// delegate.
		this.delegate = delegate != null ? delegate : IDENTITY;
	}
	
	
	/**
	 * Created on first call; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized PathResolver getInstance() {
		if (instance == null) {
			instance = new PathResolver();
		}
		
		return instance;
	}

}
