package com.selverel.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.FacePoint;
import com.selverel.utils.DisplayUtils;

/** Drawable icon selection widget. Draws the items of the drawables list in a grid and sends the index of a tapped
 * item to the listener, as a delete request while delete mode is on. */
public class IconSelectorView extends View
{
	public interface IconSelectorListener
	{
		void onIconSelected(IconSelectorView discarded, int index);
		void onIconDelete(IconSelectorView discarded, int index);
	}

	int horizontalSpacing = 5;
	int verticalSpacing = 5;
	int columns = 0;
	boolean deleteMode = false;
	int cachedWidth = -1;
	int cachedHeight = -1;
	int pressedIndex = -1;
	Drawable[] drawables;
	IconCallback callback;
	Rect cellBounds = new Rect();
	Rect itemBounds = new Rect();
	Rect clipBounds = new Rect();
	FacePoint downPoint = new FacePoint(), currentPoint = new FacePoint(), delta = new FacePoint();
	double clickRadiusSquared = -1.0;
	IconSelectorListener listener;
	Bitmap deleteIcon;

	public IconSelectorView(Context context) { super(context); reset(); }
	public IconSelectorView(Context context, AttributeSet attrs) { super(context, attrs); reset(); }
	public IconSelectorView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); reset(); }


    public void reset()
    {
        drawables = null;
    }

	/** Set the listener which is called when an icon is tapped. */
	public void setListener(IconSelectorListener listener) { this.listener = listener; }

	/** Setup drawables, and reset current cell size measure (to nothing). */
	public void setDrawables(Drawable[] values)
	{
		// Detach the old drawables first so they stop invalidating or scheduling on this view.
		if (drawables != null)
			for (Drawable each : drawables)
				each.setCallback(null);
		// An empty array is stored as null, so every "no items" check only has to test for null.
		drawables = (values != null && values.length == 0) ? null : values;
		// The cached maxima belong to the old set, and -1 forces a rescan.
		cachedWidth = cachedHeight = -1;
		// The column count and the measured height belong to the old set as well.
		columns = drawables == null ? 0 : computeColumns(getWidth());
		requestLayout();

		if (drawables == null)
			invalidate();
		else
		{
			if (callback == null)
				callback = new IconCallback();
			for (Drawable each : drawables)
				each.setCallback(callback);
			layoutDrawables();
		}
	}

	/** Set delete mode */
	public void setDeleteMode(boolean state)
	{
		deleteMode = state;
		invalidate();
	}

	public boolean isDeleteMode() { return deleteMode; }

	/** Return the maximum cell width */
	int getCellWidth()
	{
		// -1 marks the value as not yet computed. The scan keeps the largest intrinsic width.
		if (drawables == null)
			return 0;
		if (cachedWidth >= 0)
			return cachedWidth;
		for (Drawable drawable : drawables)
			if (cachedWidth < drawable.getIntrinsicWidth())
				cachedWidth = drawable.getIntrinsicWidth();
		return cachedWidth;
	}

	/** Return the maximum cell height */
	int getCellHeight()
	{
		if (drawables == null)
			return 0;
		if (cachedHeight >= 0)
			return cachedHeight;
		for (Drawable drawable : drawables)
			if (cachedHeight < drawable.getIntrinsicHeight())
				cachedHeight = drawable.getIntrinsicHeight();
		return cachedHeight;
	}

	/** Computing the number of columns for the given width. One more column is added when the full columns leave
	 * more than one cell worth of space at the end of the row. */
	int computeColumns(int width)
	{
		// Worked example: cell width 40, spacing 5 gives a stride of 45. A width of 89 holds one
		// full stride with 44 left over, which still fits a 40 wide cell with no trailing spacing,
		// so the result is 2. A width of 80 leaves only 35 and stays at 1.
		int columnStride = getCellWidth() + horizontalSpacing;
		int count = width / columnStride;
		if (count * getCellWidth() + (count - 1) * horizontalSpacing < width - columnStride)
			count += 1;
		return count;
	}

	/** Computing the number of rows needed to fit cells in the given width. */
	int computeRows(int width)
	{
		// No items, or a width too small for one cell, give no rows.
		if (drawables == null)
			return 0;
		int cols = computeColumns(width);
		if (cols == 0)
			return 0;
		// Ceiling division: 10 items in 4 columns give 2 full rows plus 1 partial row, so 3.
		int rows = drawables.length / cols;
		if (drawables.length % cols > 0)
			++rows;
		return rows;
	}

	/** Computing height required to fit cells for the given width. */
	int computeContentHeight(int width)
	{
		int rows = computeRows(width);
		// Spacing only goes between rows. For example, 3 rows of height 40 with spacing 5 give
		// 130.
		return rows == 0 ? 0 : getCellHeight() * rows + (rows - 1) * verticalSpacing;
	}

	/** Return the item index for the given position. If the position is out of bounds, -1 is returned. */
	int indexAt(float x, float y)
	{
		int col = (int) (x / (getCellWidth() + horizontalSpacing));
		int row = (int) (y / (getCellHeight() + verticalSpacing));
		if (col < columns)
		{
			int index = col + row * columns;
			if (index < drawables.length)
				return index;
		}
		return -1;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// EXACTLY and AT_MOST both use the given width. Height always comes from the content for
		// that width, and heightMeasureSpec is not read.
		switch (mode)
		{
		case MeasureSpec.EXACTLY:
		case MeasureSpec.AT_MOST:
			break;
		default:
			// Unspecified width: room for 4 cells
			width = (getCellWidth() + horizontalSpacing) * 4;
			break;
		}
		setMeasuredDimension(width, computeContentHeight(width));
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// A column count of 0 makes layoutDrawables and onDraw skip all work.
		if (drawables == null)
			columns = 0;
		else
		{
			columns = computeColumns(width);
			layoutDrawables();
		}
	}

	/** Sets the bounds of all the drawables, centered in their cells, then invalidates the view. Synchronizes on
	 * each drawable, as drawing does. */
	public void layoutDrawables()
	{
		int cellWidth = getCellWidth();
		int cellHeight = getCellHeight();

		if (drawables == null || columns <= 0)
			return;

		// The loop ends only through the index check, invalidating once, after every item has its
		// bounds.
		for (int row = 0;; ++row)
			for (int col = 0; col < columns; ++col)
			{
				int index = columns * row + col;
				if (index >= drawables.length)
				{
					invalidate();
					return;
				}
				Drawable drawable = drawables[index];
				// This takes the same lock as onDraw, so bounds are never read while half written.
				synchronized (drawable)
				{
					int intrinsicWidth = drawable.getIntrinsicWidth();
					int intrinsicHeight = drawable.getIntrinsicHeight();

					// Centers the drawable in its cell. A 30 wide icon in a 40 wide cell is
					// shifted by 5. The spacing term matches computeCellBounds, so the icon and
					// the delete badge line up.
					cellBounds.left = col * cellWidth + col * horizontalSpacing + (cellWidth - intrinsicWidth) / 2;
					cellBounds.right = cellBounds.left + intrinsicWidth;
					cellBounds.top = row * cellHeight + row * verticalSpacing + (cellHeight - intrinsicHeight) / 2;
					cellBounds.bottom = cellBounds.top + intrinsicHeight;
					drawable.setBounds(cellBounds);
				}
			}
	}

	/** Compute the bounds for the given column/row cell */
	void computeCellBounds(Rect bounds, int col, int row)
	{
		bounds.left = col * getCellWidth() + horizontalSpacing * col;
		bounds.top = row * getCellHeight() + verticalSpacing * row;
		bounds.right = bounds.left + getCellWidth();
		bounds.bottom = bounds.top + getCellHeight();
	}

	/** Change the pressed icon. Restores the previous one */
	void setPressedState(int index)
	{
		// The previous icon goes back to the enabled state before the new one is pressed. -1 means
		// nothing is pressed.
		if (pressedIndex >= 0)
			drawables[pressedIndex].setState(ENABLED_STATE_SET);
		pressedIndex = index;
		if (pressedIndex >= 0)
			drawables[pressedIndex].setState(PRESSED_ENABLED_FOCUSED_STATE_SET);
	}

	/** Draw the delete bitmap */
	public void drawDeleteIcon(Canvas canvas, Rect bounds)
	{
		// The bitmap is decoded on first use only, then reused.
		if (deleteIcon == null)
			deleteIcon = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_delete);
		// Places the badge in the top right corner of the cell.
		canvas.drawBitmap(deleteIcon, bounds.right - deleteIcon.getWidth(), bounds.top, null);
	}

	/** Draws only the drawables whose bounds intersect the clip bounds. */
	@Override
	public void onDraw(Canvas canvas)
	{
		if (columns > 0 && drawables != null)
		{
			int last = drawables.length;
			canvas.getClipBounds(clipBounds);
			int cols = columns;
			// This gives one more row than needed at most. The loop returns at the first index
			// past the end.
			int rows = drawables.length / cols + 1;
			for (int row = 0; row < rows; ++row)
				for (int col = 0; col < cols; ++col)
				{
					int index = row * cols + col;
					if (index >= last)
						return;
					Drawable drawable = drawables[index];
					if (drawable != null)
					{
						computeCellBounds(itemBounds, col, row);
						synchronized (drawable)
						{
							// Skips drawables outside the area being redrawn.
							if (Rect.intersects(clipBounds, drawable.getBounds()))
								drawable.draw(canvas);
						}
						if (deleteMode)
							drawDeleteIcon(canvas, itemBounds);
					}
				}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		currentPoint.set(event.getX(), event.getY());
		// A negative value means not yet computed. The slop is squared so it can be compared with
		// a squared distance without a square root, for example a slop of 8 gives 64.
		if (clickRadiusSquared < 0.0)
		{
			clickRadiusSquared = 1.0 * DisplayUtils.getTouchSlop();
			clickRadiusSquared *= clickRadiusSquared;
		}

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			downPoint.set(currentPoint);
			int index = indexAt(downPoint.x, downPoint.y);
			if (drawables == null || index >= drawables.length)
				index = -1;
			setPressedState(index >= 0 ? index : -1);
			break;

		case MotionEvent.ACTION_CANCEL:
			setPressedState(-1);
			// A cancel clears the press without notifying the listener.
			return true;

		case MotionEvent.ACTION_UP:
			if (pressedIndex >= 0)
			{
				// Only a release close to the press point counts as a click
				delta.setDifference(currentPoint, downPoint);
				if (delta.lengthSquared() < clickRadiusSquared)
				{
					performClick();
					if (deleteMode)
						listener.onIconDelete(this, pressedIndex);
					else
						listener.onIconSelected(this, pressedIndex);
				}
				// The press is cleared whether or not the release counted as a click.
				setPressedState(-1);
				return true;
			}
			break;
		}
		// The rest of the gesture is consumed only while an item is pressed.
		return pressedIndex >= 0;
	}

	class IconCallback implements Drawable.Callback
	{
		private static final String TAG = "IconCallback";

		@Override
		public void invalidateDrawable(Drawable drawable)
		{ IconSelectorView.this.invalidate(drawable.getBounds()); }

		@Override
		public void scheduleDrawable(Drawable drawable, Runnable runnable, long l)
		{ if (IconSelectorView.this.getHandler() != null) IconSelectorView.this.getHandler().postAtTime(runnable, drawable, l); }

		@Override
		public void unscheduleDrawable(Drawable drawable, Runnable runnable)
		{ if (IconSelectorView.this.getHandler() != null) IconSelectorView.this.getHandler().removeCallbacks(runnable, drawable); }
	}
}
