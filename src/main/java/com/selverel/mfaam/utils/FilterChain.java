/*
 * Wires an array of image filters into one FilterGroup graph, stage by stage, and releases that
 * graph on close. Null entries are left out of the graph but stay in the array that getFilters
 * returns.
 */
package com.selverel.mfaam.utils;

import jp.co.cyberagent.android.gpuimage.BaseImageFilter;
import jp.co.cyberagent.android.gpuimage.FilterGroup;

/***
 * A chain of image filters, with intermediate image processing steps  
 * 
 */
public class FilterChain {
	
	private FilterGroup mFilterGroup; 
	private BaseImageFilter[] mFilters; 
	
	public FilterChain(BaseImageFilter[] filters)
	{
		mFilters = filters; 
		
	    // Unmodified frame source 
		mFilterGroup = new FilterGroup(); 
		BaseImageFilter source = new BaseImageFilter(); 
		// Beginning of the filters
		BaseImageFilter begin = new BaseImageFilter();
		source.addTarget(begin, 0); 
		mFilterGroup.addFilter(source);
		mFilterGroup.addFilter(begin);
		
		BaseImageFilter previous = source; 
		// Each filter takes the previous filter, or the source for the first, at input -1 and the
		// stage's begin node at input 0. Its new end node takes the filter at input 0 and that
		// begin node at input -1, then becomes the next begin.
		for (int i=0; i<filters.length; i++) {
			
			BaseImageFilter current = filters[i]; 
			
			if (current == null) continue; 
			
			previous.addTarget(current, -1);
			begin.addTarget(current, 0); 
			
			BaseImageFilter end = new BaseImageFilter(); 
			current.addTarget(end, 0); 
			
			mFilterGroup.addFilter(current); 
			mFilterGroup.addFilter(end);
			
			begin.addTarget(end, -1); 
			
			previous = current; 
			begin = end; 
		}
	    
	} 
	
	public FilterGroup getFilterGroup() {
		return mFilterGroup; 
	}
	
	public BaseImageFilter[] getFilters() {
		return mFilters; 
	}
	
	/**
	 * A second call finds the group null and does nothing more; afterwards getFilterGroup returns
	 * null.
	 */
	public void close() {
		mFilters = null; 
		if (mFilterGroup != null) {
			mFilterGroup.destroy();
			mFilterGroup = null; 
		}
	}
}
