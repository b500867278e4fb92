package com.selverel.mfaam.utils;

import jp.co.cyberagent.android.gpuimage.ac;
import jp.co.cyberagent.android.gpuimage.ad;

/***
 * A chain of image filters, with intermediate image processing steps  
 * 
 */
public class FilterChain {
	
	private ad mFilterGroup; 
	private ac[] mFilters; 
	
	public FilterChain(ac[] filters)
	{
		mFilters = filters; 
		
	    // Unmodified frame source 
		mFilterGroup = new ad(); 
		ac source = new ac(); 
		// Beginning of the filters
		ac begin = new ac();
		source.addTarget(begin, 0); 
		mFilterGroup.a(source);
		mFilterGroup.a(begin);
		
		ac previous = source; 
		// Null filters are skipped. getFilters still returns the array as given, nulls included.
		for (int i=0; i<filters.length; i++) {
			
			ac current = filters[i]; 
			
			if (current == null) continue; 
			
			previous.addTarget(current, -1);
			begin.addTarget(current, 0); 
			
			ac end = new ac(); 
			current.addTarget(end, 0); 
			
			mFilterGroup.a(current); 
			mFilterGroup.a(end);
			
			begin.addTarget(end, -1); 
			
			previous = current; 
			begin = end; 
		}
	    
	} 
	
	public ad getFilterGroup() {
		return mFilterGroup; 
	}
	
	public ac[] getFilters() {
		return mFilters; 
	}
	
	/**
	 * After close, both getters return null, and a second call does nothing further.
	 */
	public void close() {
		mFilters = null; 
		if (mFilterGroup != null) {
			mFilterGroup.destroy();
			mFilterGroup = null; 
		}
	}
}
