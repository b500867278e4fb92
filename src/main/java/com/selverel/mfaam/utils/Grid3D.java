/*
 * Builds a flat grid mesh over the unit square for drawing a textured image, and lets callers
 * deform its vertices. Construction lays out (horizDiv+1) x 3 points row by row with matching
 * texture coordinates. It packs them into flat xyz and uv float arrays and builds a triangle-strip
 * index list. Callers move points through the region iterators, which pair each live point with
 * its original or previous copy. Only the current-region pass repacks imagePointsArray, so changes
 * from reset, setVertexData or the temp pass reach it only after that pass runs.
 */
package com.selverel.mfaam.utils;

import com.selverel.libs.util.Assert;

public class Grid3D {

	public int vertexIndicesNum;

    public GridPoint3D[] imagePoints;			// points that are currently displayed

    private GridPoint3D[] imagePointsTemp;		// 1 point before the current points
    private GridPoint3D[] imagePointsOriginal; 	// original points
    private GridPoint3D[] imagePointsNormals;

    public int imagePointsNum;
    private int horizDiv;
    private int vertDiv;
    private float density;
    public float[] imagePointsArray;
    public float[] imagePointsArrayBottom;	
    private int imagePointCols;
    private int imagePointRows;
    public short[] vertexIndices;
    public float[] textureCoordsArray;
    public GridPoint2D[] textureCoords;		// texture coordinates
	
		
	/*
	 * 
	 *  Handle is implemented by the caller
	 *  
	 * 	and receives the stored and the current point
	 * 
	 */
	public interface RegionIterator
	{
		/**
		 * Called once per point in index order; stored is the reference point and actual is the
		 * live point the handler may move.
		 */
		void Handle(GridPoint3D stored, GridPoint3D actual, int index );
	}
	public Grid3D(int density){
		// An int density is a division count: Grid3D(10) stores 0.1, which
		// generateVerticesAndTextureCoords turns back into 10 columns of cells.
		this.density = 1.f/density;
		generateVerticesAndTextureCoords();
		generateIndices();
	}
	
	public Grid3D(float density){
		this.density = density;
		generateVerticesAndTextureCoords();
		generateIndices();
	}

	// just copy the non-references
	private void deepCopy(GridPoint3D[] src, GridPoint3D[] out)
	{
		for( int i = 0; i < imagePointsNum; i++ )
		{
			out[i] = new GridPoint3D(src[i]);
		}
	}

	private void generateVerticesAndTextureCoords() {
		
		//
		//  Tmp allocations until image is loaded
		//
		horizDiv = (int) (1.f/density + 0.001f);
		// The epsilon on the previous line stops a quotient just under a whole number from
		// truncating down. Rows are fixed at two cells, so density 0.1 gives 11 x 3 = 33 points.
		vertDiv = 2;

		imagePointCols = horizDiv+1;
		imagePointRows = vertDiv+1;

		imagePointsNum = imagePointCols*imagePointRows;
		imagePoints = new GridPoint3D[imagePointsNum];
		imagePointsTemp = new GridPoint3D[imagePointsNum];

		imagePointsOriginal = new GridPoint3D[imagePointsNum];

		imagePointsNormals = new GridPoint3D[imagePointsNum];

		imagePointsArray = new float[imagePointsNum*3];
		
		for(int i=0;i<imagePointsNum;i++)
			imagePoints[i] = new GridPoint3D();

		final float xA = (1.f/horizDiv);
		final float yA = (1.f/vertDiv);

		for (int i = 0; i <= vertDiv; i++) 
		{
			for (int j = 0; j <= horizDiv; j++) {
				// Points are stored row-major at index j + cols*i, with x and y spanning 0 to 1
				// and z flat.
				GridPoint3D p = imagePoints[j + imagePointCols * i];
				p.x = xA * j;
				p.y = yA * i;
				p.z = 0.f;
			}
		}
        // Each copy gets its own point objects, so later edits to imagePoints leave the temp and
        // original sets untouched.
        deepCopy(imagePoints, imagePointsTemp);
        deepCopy(imagePoints, imagePointsOriginal);

		final float uA = (1.f/horizDiv);
		final float vA = (1.f/vertDiv);
        textureCoords = new GridPoint2D[imagePointsNum];
		textureCoordsArray = new float[imagePointsNum*2];
		for(int i=0;i<imagePointsNum;i++)
			textureCoords[i] = new GridPoint2D();

        for (int i = 0; i <= vertDiv; i++) {
            for (int j = 0; j <= horizDiv; j++) {
            	GridPoint2D t = textureCoords[j + imagePointCols * i];
                t.x = uA * j;
                t.y = vA * i;
            }
        }

		// The flat arrays are snapshots of the point objects, so they must be filled after the
		// points are set.
		copyTextureCoordsToArray();
		copyImagePointsToArray();
	}
	
	private void copyTextureCoordsToArray()
	{
		for(int i=0;i<textureCoords.length;i++)
		{
			textureCoordsArray[i*2]=textureCoords[i].x;
			textureCoordsArray[i*2+1]=textureCoords[i].y;
		}
	}
	
	private void copyImagePointsToArray()
	{
		for(int i=0;i<imagePoints.length;i++)
		{
			this.imagePointsArray[i*3]=imagePoints[i].x;
			this.imagePointsArray[i*3+1]=imagePoints[i].y;
			this.imagePointsArray[i*3+2]=imagePoints[i].z;
		}
	}

    private void generateIndices()
    {
        // With vertDiv fixed at 2, each of the two bands emits a top/bottom pair per column, plus
        // one two-index link between bands; for horizDiv 10 that is 2*22 + 2 = 46 indices.
        int rowNum = horizDiv+1;
        int iterations = vertDiv;
        int cellNumber = rowNum*2;
        int indexCount = cellNumber*iterations;

        if(vertDiv < 2) // one row is just issues
        {
            vertexIndicesNum = indexCount;
        }
        else if(vertDiv == 2) // two rows is degenerate but manageable
        {
            indexCount += 2;
            vertexIndicesNum = indexCount;
        }
        else if(vertDiv > 2)
        {
            vertexIndicesNum += (vertDiv -2)*2;
        }
        
        vertexIndices = new short[vertexIndicesNum];
		Assert.check(vertexIndicesNum <= Math.pow(2, 32), "Gluint too small to hold our indices");
        int count = 0;
        for (int y = 0; y < iterations; y++)
        {
            for (int x = 0; x <= rowNum-1; x++)
            {
                // Indices are cast to short, so they stay correct only while the point count fits
                // the short range.
                vertexIndices[count++] = (short) (x + imagePointCols * y);
                vertexIndices[count++] = (short) (x + imagePointCols * (y + 1));
            }
            if(y!= iterations-1)
            {
                // The next row's last vertex followed by its first forms degenerate triangles,
                // letting the strip jump back to the left edge for the next band.
                vertexIndices[count++] = (short) ((horizDiv) + imagePointCols * (y + 1));
                vertexIndices[count++] = (short) (imagePointCols * (y + 1));
            }
        }
		Assert.check(count == vertexIndicesNum, "Number mismatch");
    }

    public GridPoint3D[] getVertexData()
    {
        // Only the array is new; its elements are the grid's own point objects, so a caller
        // editing them edits the grid.
        GridPoint3D[] data = new GridPoint3D[imagePointsNum];
        System.arraycopy(imagePoints, 0, data, 0, imagePointsNum);
        return data;             
    }


    public void computeNormals()
    {
    }

    /**
     * Does not repack imagePointsArray; the restored positions reach it on the next current-region
     * iteration.
     */
    public void reset() 
    {
        // reset current imagePoints to the original ones:
        deepCopy(this.imagePointsOriginal, this.imagePointsTemp);
        deepCopy(this.imagePointsOriginal, this.imagePoints);
    }

    public void setVertexData( GridPoint3D[] grid )
    {
		Assert.check(imagePointsNum == grid.length, "Data size mismatch");
        // Copies the caller's points so the grid keeps no reference to them; imagePointsArray is
        // not refreshed here.
        deepCopy(grid, this.imagePoints);
    }
	
    public void iterateThroughRegionCurrentWithHandler( RegionIterator iterFunc )
    {
        // did this type in order to elide copies
    	GridPoint3D[] actuals = imagePoints;

		// update the actuals
		for(int i=0; i < imagePointsNum;i++)
		{
			GridPoint3D actual = actuals[i];

			// The stored point is a fresh copy of the original, so a handler cannot alter the
			// originals.
			iterFunc.Handle( new GridPoint3D(imagePointsOriginal[i]), actual, i);
		}

		copyImagePointsToArray();
			
    }

    public void iterateThroughRegionTempWithHandler(RegionIterator iterFunc)
    {
        // did this type in order to elide copies
    	GridPoint3D[] actuals = imagePoints;
    	
		// update the actuals
		for(int i=0; i < imagePointsNum;i++)
		{
			GridPoint3D actual = actuals[i];
			// Here the temp point itself is passed, so handler edits persist in the temp set;
			// imagePointsArray is not refreshed.
			iterFunc.Handle(imagePointsTemp[i], actual, i);
		}
    }

	/**
	 * Inner non-static class, so each instance needs an enclosing Grid3D.
	 */
	public class GridPoint3D{
		public float x,y,z;

		public GridPoint3D(){}

		public GridPoint3D(GridPoint3D other){

            this.x = other.x;
            this.y = other.y;
            this.z = other.z;

		}
	}
	
	public class GridPoint2D{
		public float x,y;
	}
}
