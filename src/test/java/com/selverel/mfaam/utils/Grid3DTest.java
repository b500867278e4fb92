/*
 * Checks that a Grid3D of 2 gives vertex data with one entry per image point, its last entry the
 * grid's own point object.
 */
package com.selverel.mfaam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class Grid3DTest {
    @Test public void vertexDataHoldsTheGridsPoints() {
        Grid3D grid = new Grid3D(2);
        Grid3D.GridPoint3D[] points = grid.getVertexData();
        assertEquals(grid.imagePointsNum, points.length);
        assertSame(grid.imagePoints[points.length - 1], points[points.length - 1]);
    }
}
