/*
 * Collects HSB samples as three-element float arrays, keeping each array by reference, and returns
 * their per-component arithmetic mean.
 */
package com.selverel.lakme.makeuppro.profile;

import java.util.ArrayList;

public class ColorAverager
{
	public ArrayList<float[]> samples = new ArrayList<float[]>();
	
	public void addSample(float[] hsb)
	{
		samples.add(hsb);
	}
	
	public void clear()
	{
		samples.clear();
	}
	
	public boolean isEmpty()
	{
		return samples.isEmpty();
	}
	
	public float[] getAverage()
	{
		int size = samples.size();
		
		float h = 0f, s = 0f, b = 0f;
		
		for (float[] bb : samples)
		{
			h += bb[0];
			s += bb[1];
			b += bb[2];
		}
		
		// With no samples, size is 0 and each component becomes NaN, so check isEmpty first.
		h /= size;
		s /= size;
		b /= size;
		
		return new float[] { h, s, b };
	}
}
