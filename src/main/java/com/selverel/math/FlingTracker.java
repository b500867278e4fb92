package com.selverel.math;

import java.util.ArrayList;

/**
 * Records (time, position) samples of one axis and gives the velocity of the recent movement.
 */
public class FlingTracker {
	/** Samples older than this (in the callers' time unit, milliseconds) before the last are ignored. */
	static final double WINDOW = 100;

	final ArrayList<double[]> samples = new ArrayList<>();

	public void reset() {
		samples.clear();
	}

	public void addMovement(double time, double position) {
		samples.add(new double[] { time, position });
	}

	/** Negative indexes count from the end: -1 is the latest position. */
	public double getPosition(int index) {
		return samples.get(index < 0 ? samples.size() + index : index)[1];
	}

	/**
	 * Position change per time unit between the oldest sample within the window and the latest;
	 * 0 with fewer than two samples or no time between them.
	 */
	public double getVelocity() {
		if (samples.size() < 2)
			return 0;
		double[] last = samples.get(samples.size() - 1);
		double[] first = last;
		for (int i = samples.size() - 2; i >= 0 && last[0] - samples.get(i)[0] <= WINDOW; i--)
			first = samples.get(i);
		double dt = last[0] - first[0];
		return dt > 0 ? (last[1] - first[1]) / dt : 0;
	}
}
