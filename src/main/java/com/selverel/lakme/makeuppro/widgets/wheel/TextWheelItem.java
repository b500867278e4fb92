/*
 * Draws a text label inside one segment of a wheel by laying the text along a Path built from the
 * segment's transform. notifyChanged must run after the transform changes and before draw: it sets
 * the text size (fixed, or fitted to fitText within the segment), measures text into textBounds
 * and rebuilds textPath for the current orientation. draw then combines textBounds with the
 * segment's thickness or arc length to turn alignment and offset settings into the along-path and
 * perpendicular offsets for drawTextOnPath. onStateChange swaps the paint color from a
 * ColorStateList when one is set.
 */
package com.selverel.lakme.makeuppro.widgets.wheel;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.selverel.libs.graphics.TextSizeFitter;

/**
* WheelItem that will draw text at the location of the wheel. Can change orientation, alignment, color, offset, etc.
*/
public class TextWheelItem extends WheelItem
{
	/**
	 * Orientation values run 0 to 2 with no gaps, so setOrientation can reject anything outside
	 * the first and last.
	 */
	public static final int ORIENTATION_RADIAL = 0;
	public static final int ORIENTATION_ARC = 1;
	public static final int ORIENTATION_REVERSE_RADIAL = 2;
	
	/**
	 * Alignment values also run 0 to 2 with no gaps, which setAlignment's range check relies on.
	 */
	public static final int ALIGN_START = 0;
	public static final int ALIGN_END = 1;
	public static final int ALIGN_CENTER = 2;
	
	
	/**
	 * setOffsetPx(-1) also sets offsetFraction to -1, so both offsets are negative and draw falls
	 * back to 10% of the segment thickness.
	 */
	public TextWheelItem()
	{
		paint.setAntiAlias( true );
		paint.setStyle( Paint.Style.FILL );
		bounds = new RectF();
		textBounds = new Rect();
		setOrientation( ORIENTATION_RADIAL );
		setAlignment( ALIGN_START );
		setText( "Add Text!" );
		setTextColor( Color.BLACK );
		// Size is fitted to fitText rather than to text, so items sharing one fitText get the same
		// size whatever they display.
		setFitText( "Add Text!" );
		setOffsetPx( -1.0f );
	}
	

	public void setOrientation( int orientation )
	{
		
		if( orientation > ORIENTATION_REVERSE_RADIAL || orientation < ORIENTATION_RADIAL )
		{
			throw new RuntimeException( "Illegal orientation." );
		}
		else
		{
			this.orientation = orientation;
		}
	}
	
	public void setAlignment( int alignment )
	{
		if( alignment > ALIGN_CENTER || alignment < ALIGN_START )
		{
			throw new RuntimeException( "Illegal alignment" );
		}
		else
		{
			this.alignment = alignment;
		}
	}
	
	public void setText( String text )
	{
		this.text = text;
	}
	
	public void setTypeface( Typeface font )
	{
		paint.setTypeface( font );
	}
	
	public void setTextColor( int color )
	{
		paint.setColor( color );
		// Clearing colorStates stops onStateChange from replacing this fixed color.
		colorStates = null;
		defaultColor = color;
	}
	
	
	public void setColorStateList( ColorStateList colors )
	{
		// Only the default color is applied now; state colors take effect on the next
		// onStateChange.
		defaultColor = colors.getDefaultColor(); 
		paint.setColor( defaultColor );
		this.colorStates = colors;
		
	}
	
	public ColorStateList getColorStateList()
	{
		return colorStates;
	}
	
	public void setFitText( String fitText )
	{
		this.fitText = fitText;
	}
	
	public void setFixedTextSize( float px )
	{
		// Any negative value is stored as -1; notifyChanged uses the fixed size only when it is
		// above zero, so 0 also falls back to fitting.
		fixedTextSize = (px < 0) ? -1 : px;
	}
	
	public void setOffsetPx( float offset )
	{
		offsetPx = offset; 
		// Disabling the fraction lets this pixel offset take effect; a negative pixel value leaves
		// draw on its 10%-of-thickness default.
		offsetFraction = -1.0f;
	}
	
	public void setOffsetFraction( float fraction )
	{
		// Clamped to 0..1, e.g. 1.5 becomes 1; since the result is never negative, fraction mode
		// stays in force until setOffsetPx is called.
		fraction = (fraction < 0) ? 0 : fraction;
		fraction = (fraction > 1) ? 1 : fraction;
		
		offsetFraction = fraction; 
		offsetPx = -1.0f;
	}
	
	@Override
	public void draw( Canvas c )
	{
		// Precedence is fraction, then pixels, then this default; e.g. thickness 50 and no offset
		// set gives 5.
		float offset = (float) (0.1 * transform.thickness());

		if( offsetFraction >=0 )
		{
			offset = (float) ( transform.thickness() * offsetFraction );
		}
		else if( offsetPx >= 0 )
		{
			offset = offsetPx;
		}
		
		float hOffset = 0;
		
		if( orientation == ORIENTATION_RADIAL )
		{
			// Shifts the text by half its height across the path so the glyphs sit centered on the
			// radial line.
			hOffset = textBounds.height() / 2;
			
			if( alignment == ALIGN_START )
			{
				offset = offset;
			}
			else if( alignment == ALIGN_END )
			{
				// END measures the offset back from the far end: thickness 100, text width 40 and
				// offset 10 give 100 - 40 - 10 = 50.
				double rowWidth = transform.thickness() - textBounds.width();
				offset = (float) rowWidth - offset;
			}
			else if( alignment == ALIGN_CENTER )
			{
				double rowWidth = transform.thickness() - textBounds.width();
				// CENTER ignores the offset: (100 - 40) / 2 = 30.
				offset = (float) rowWidth / 2.0f;
			}
		}
		else if( orientation == ORIENTATION_ARC )
		{
			hOffset = textBounds.height() / 2.0f;
			
			// Sweep in radians times the mid radius that the text path follows.
			double arcLength = transform.sweepAngle() * (transform.outerRadius - ( transform.outerRadius - transform.innerRadius ) / 2.0);
			
			if( alignment == ALIGN_START )
			{
				offset = offset;
			}
			else if( alignment == ALIGN_END )
			{
				// Same as radial END but along the arc: sweep 0.5 rad with radii 100 and 200 gives
				// 0.5 * 150 = 75 of path length.
				double rowWidth = arcLength - textBounds.width();
				offset = (float) rowWidth - offset;
			}
			else if( alignment == ALIGN_CENTER )
			{
				double rowWidth = arcLength - textBounds.width();
				offset = (float) rowWidth / 2.0f;
			}
		}
		else if( orientation == ORIENTATION_REVERSE_RADIAL )
		{
			// The base offset, read before alignment changes offset, becomes the perpendicular
			// shift, in the direction opposite to a positive drawTextOnPath vertical offset.
			hOffset = -offset;
			
			if( alignment == ALIGN_START )
			{
				offset = offset;
			}
			else if( alignment == ALIGN_END )
			{
				double rowWidth = transform.thickness() - textBounds.width();
				offset = (float) rowWidth - offset;
			}
			else if( alignment == ALIGN_CENTER )
			{
				double rowWidth = transform.thickness() - textBounds.width();
				offset = (float) rowWidth / 2.0f;
			}
		}
		else
		{
			offset = 0.0f;
		}
		
		// Uses textPath and textBounds as built by the last notifyChanged.
		c.drawTextOnPath( text, textPath, offset, hOffset, paint );
	}

	@Override
	protected boolean onStateChange( int[] stateSet )
	{
		if( null != colorStates )
		{
			// Falls back to defaultColor when the state set matches no entry; the method reports
			// true whether or not the color changed.
			int color = colorStates.getColorForState( stateSet, defaultColor );
			if (paint.getColor() != color )
			{
				paint.setColor( color );
			}
		}
	
		return true;
	}
	
	
	@Override
	public void notifyChanged()
	{
		double startAngle = transform.startAngle;
		double endAngle = transform.endAngle;
		double innerRadius = transform.innerRadius;
		double outerRadius = transform.outerRadius;
		
		
			//Initialize path for text to follow. Note that Y values are inverted when drawing canvas.
		textPath.rewind();
		
		// Radial text fits the thickness in width and half the chord in height; the path runs from
		// outer to inner radius along the middle angle.
		if( orientation == ORIENTATION_RADIAL )
		{
			float maxHeight = (float) (transform.chordLength() * 0.5);
			float maxWidth = (float) (transform.thickness());
			
			if( fixedTextSize > 0 )
			{
				paint.setTextSize( fixedTextSize );
			}
			else
			{
				float fitTextSize = TextSizeFitter.fitTextSize( fitText, paint, maxWidth, maxHeight );
				paint.setTextSize( fitTextSize );
			}
			
			// Measured after the size is set so draw's alignment math uses the final glyph bounds.
			paint.getTextBounds( text, 0, text.length(), textBounds );
			
			double angle = transform.midAngle();
			float startX = (float) (Math.cos( angle ) * outerRadius);
			float startY = (float) (Math.sin( angle ) * outerRadius);
			textPath.moveTo( startX, startY );
			
			float endX = (float) (Math.cos( angle ) * innerRadius);
			float endY = (float) (Math.sin( angle ) * innerRadius);
			textPath.lineTo( endX, endY );
		}
		else if( orientation == ORIENTATION_ARC )
		{
			// Arc text is fitted to 80% of the chord in width and 80% of the thickness in height.
			float maxHeight = (float) (transform.thickness() * 0.8f);
			float maxWidth = (float) (transform.chordLength() * 0.8f);
			
			if( fixedTextSize > 0 )
			{
				paint.setTextSize( fixedTextSize );
			}
			else
			{
				float fitTextSize = TextSizeFitter.fitTextSize( fitText, paint, maxWidth, maxHeight );
				paint.setTextSize( fitTextSize );
			}
			
			paint.getTextBounds( text, 0, text.length(), textBounds );
			
			// Middle radius of the ring: inner 100 and outer 200 give 150.
			double textRadius = outerRadius - ( outerRadius - innerRadius ) / 2.0;
			double angle = startAngle;
			float startX = (float) (Math.cos( angle ) * textRadius);
			float startY = (float) (Math.sin( angle ) * textRadius);
			// This point is where the arc added below begins, since both use startAngle on the
			// circle of radius textRadius.
			textPath.moveTo( startX, startY );
			
				//Add partial arc
			bounds.left = (float) (Math.cos( Math.PI ) * textRadius);
			// sin(1.5π) = -1 and sin(π/2) = 1, so bounds is the square from -textRadius to
			// +textRadius around the origin, the circle addArc needs.
			bounds.top = (float) (Math.sin( (Math.PI * 1.5) ) * textRadius);
			bounds.right = (float) (Math.cos( 0 ) * textRadius);
			bounds.bottom = (float) (Math.sin( (Math.PI / 2.0) ) * textRadius);
			
			// addArc takes degrees; with canvas Y pointing down, a positive sweep turns clockwise
			// on screen.
			float startDegrees = (float) (startAngle * (180 / Math.PI));
			float sweepDegrees = (float) (transform.sweepAngle() * (180 / Math.PI));
			
			textPath.addArc( bounds, startDegrees, sweepDegrees );
		}
		else if( orientation == ORIENTATION_REVERSE_RADIAL )
		{
			// Height limit is half of sin(sweep) times the outer radius; the path follows the
			// start edge of the segment, outer to inner, not its middle.
			float maxHeight = (float) (Math.sin( transform.sweepAngle() ) * outerRadius) * 0.5f;
			float maxWidth = (float) (transform.thickness());
			
			if( fixedTextSize > 0 )
			{
				paint.setTextSize( fixedTextSize );
			}
			else
			{
				float fitTextSize = TextSizeFitter.fitTextSize( fitText, paint, maxWidth, maxHeight );
				paint.setTextSize( fitTextSize );
			}
			
			paint.getTextBounds( text, 0, text.length(), textBounds );
			
			double angle = startAngle;
			float startX = (float) (Math.cos( angle ) * outerRadius);
			float startY = (float) (Math.sin( angle ) * outerRadius);
			textPath.moveTo( startX, startY );
			
			float endX = (float) (Math.cos( angle ) * innerRadius);
			float endY = (float) (Math.sin( angle ) * innerRadius);
			textPath.lineTo( endX, endY );
		}
		
	}
	
	/**
	 * Reused between layouts; notifyChanged rewinds it before building the new contour.
	 */
	Path textPath = new Path();
	Paint paint = new Paint();
	RectF bounds;
	Rect textBounds;
	int orientation;
	int alignment;
	String text;
	String fitText;
	/**
	 * Starts at 0, so text size is fitted until a positive fixed size is set.
	 */
	float fixedTextSize;
	float offsetPx;
	float offsetFraction;
	
	ColorStateList colorStates;
	int defaultColor;
	
	private final String tag = TextWheelItem.class.getSimpleName();
}
