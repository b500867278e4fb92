/*
 * Smooths int arrays across calls: each element moves the fraction c toward the new input (with c
 * 0.25, last 100 and input 60 the result is 90). The first call, or the first after resetFilter,
 * copies the input and sets a floor of input minus clampDifference. The returned array is the
 * filter's internal state.
 */
package com.selverel.mfaam.effects;

public class LowPassFilter {
	public float c;
	private int[] lastValue;
	private int[] clampValue;
	private boolean first;
	private int clampDifference;
	
	public LowPassFilter(float c, int length, int clampDifference){
		this.c = c;
		this.lastValue = new int[length];
		this.clampValue = new int[length];
		this.first = true;
		this.clampDifference = clampDifference;
		
	}
	
	public int[] getNewValue(int[] input){
		if(first){
			for(int i = 0; i < input.length; i++){
				lastValue[i] = input[i];
				this.clampValue[i] = input[i] - clampDifference;
			}
			first = false;
		}
		else{
			for(int i = 0; i < input.length; i++){
				lastValue[i] = (int) (lastValue[i] * (1.0f - this.c) + input[i] * this.c);
				if(lastValue[i]<clampValue[i]){
					lastValue[i] = clampValue[i];
				}
			}
		}
		
		return lastValue;
	}
	
	public void resetFilter(){
		this.first = true;
	}

}
