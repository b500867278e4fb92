package com.selverel.libs.livefacetracking.facetracker.mfe.utils;

/**
 * The MFE tracker's face points: 68 x,y points in image coordinates, jaw 0-16 (image left to
 * right), brows 17-21 and 22-26, nose bridge 27-30 down to the tip, nose base 31-35, eyes 36-41 and
 * 42-47 (each from its left corner over the upper lid to its right corner and back under it), outer
 * lips 48-59 and inner lips 60-67 (each from the left corner over the upper lip and back under it).
 */
public class MFEFacePointsHelper {

	public static final int MFE_POINT_COUNT = 68;

	public static int getFacePointsFloatArraySize() {
		return MFE_POINT_COUNT * 2;
	}

	/**
	 * The 130 values (65 x,y points) of the visage layout: 0-3 face box (left, top, right, bottom),
	 * 4-11 / 12-19 left / right eye (leftmost, top, rightmost, bottom), 20-39 outer mouth (left
	 * corner, along the lower lip to the right corner, back along the upper lip), 40-55 inner mouth
	 * (the same way round), 56-77 nose (left root, left side, left wing, left nostril, centre of the
	 * base, right nostril, right wing, right side, right root, bridge top, tip), 80-85 left cheek,
	 * nose tip, right cheek, 86-103 jaw from the left end over the chin to the right end, 104-109 /
	 * 110-115 left / right brow (image left to right), 116-119 / 120-123 left / right upper lid,
	 * 124-126 the rotation (pitch, yaw, roll); 78-79 and 127-129 stay 0.
	 */
	public static float[] toVisagePoints(float[] mfe, int[] box, float[] rotation) {
		float[] v = new float[130];
		for (int i = 0; i < 4; i++) v[i] = box[i];
		int[] leftEye = { 36, -37, 39, -40 }, rightEye = { 42, -43, 45, -46 };
		put(v, 4, mfe, leftEye);
		put(v, 12, mfe, rightEye);
		put(v, 20, mfe, 48, 59, 58, 57, 56, 55, 54, 52, 51, 50);
		put(v, 40, mfe, 60, 67, 66, 65, 64, 63, 62, 61);
		mid(v, 56, mfe, 27, 39);
		mid(v, 58, mfe, 28, 31);
		put(v, 60, mfe, 31, 32, 33, 34, 35);
		mid(v, 70, mfe, 28, 35);
		mid(v, 72, mfe, 27, 42);
		put(v, 74, mfe, 27, 30);
		mid(v, 80, mfe, 2, 31);
		put(v, 82, mfe, 30);
		mid(v, 84, mfe, 14, 35);
		put(v, 86, mfe, 0, 2, 4, 6, 8, 10, 12, 14, 16);
		put(v, 104, mfe, 17, 19, 21, 22, 24, 26);
		put(v, 116, mfe, 37, 38, 43, 44);
		System.arraycopy(rotation, 0, v, 124, 3);
		return v;
	}

	/** Copies the given MFE points in order; a negative index -i stands for the middle of points i and i+1. */
	private static void put(float[] v, int at, float[] mfe, int... points) {
		for (int p : points) {
			if (p < 0) {
				mid(v, at, mfe, -p, -p + 1);
			} else {
				v[at] = mfe[2 * p];
				v[at + 1] = mfe[2 * p + 1];
			}
			at += 2;
		}
	}

	private static void mid(float[] v, int at, float[] mfe, int a, int b) {
		v[at] = (mfe[2 * a] + mfe[2 * b]) / 2;
		v[at + 1] = (mfe[2 * a + 1] + mfe[2 * b + 1]) / 2;
	}
}
