package com.selverel.lakme.makeuppro.widgets.wheel;

import android.util.Log;

import com.selverel.math.MathUtils;
import com.selverel.utils.FrameTimer;

/**
* Manages momentum of a smart wheel. 
* This class provides API functions to set and get the position. Functions like onDrag sets the position. This class
* also provides functions like getSpeed and isScrolling. On every frame, the user should call the updateFrame method.
*/
public class WheelScroller implements Runnable
{
	//distance of host from zero
	public double position;
	double startPosition;
	public final int MODE_IDLE = 0;
	public final int MODE_FLING = 1;
	
	double flingSpeed;
	double minSpeed = 0.001;
	double deceleration = 1.0;
	double speed = 0;
	double acceleration = 0;
	
	WheelScrollerHost host;
	double minPosition = 0;
	double maxPosition = 100;
	
	public boolean enabled = true;
	
	/**
	 * Let the wheel fling after drag. This is applied automatically. */
	int mode = MODE_FLING;
	
	double dragOffset;
	boolean clamped = true;
	
	FrameTimer frameTimer = new FrameTimer();
	boolean flipped = false;
	
	//count still frames in a row to consider still. stop rendering after a while.
	int stillFrames = 0;
	
	public boolean scrolling = false;
	
	/**
	 * Fixed-size window of (time, value) samples kept in increasing time order.
	 */
	public static class VelocityTracker 
	{
		public VelocityTracker( int size )
		{
			this.capacity = size;
			this.size = 0;
			times = new double[ this.capacity ];
			values = new double[ this.capacity ];
		}
		
		public VelocityTracker()
		{
			this( 32 );
		}
		
		/**
		 * Add x and y value.
		 *  
		 * @param x
		 * @param y
		 */
		public void add( double x, double y )
		{
			// A full buffer drops its oldest sample by shifting every entry, so each add then
			// costs O(capacity).
			if( size == capacity )
			{
				removeOldest();
			}
			
			// Samples at the same time are merged by averaging; an earlier time throws.
			if( ( size > 0 ) && ( times[ size - 1 ] == x ) )
			{
				values[ size - 1 ] = ( values[ size - 1 ] + y ) * 0.5; //last + new averaged
			}
			else if( ( size > 0 ) && ( times[ size - 1 ] > x ) )
			{
				throw new RuntimeException( "You are puting smaller x than before. Current: "+x+" Before: "+times[ size - 1 ] );
			}
			else
			{
				times[ size ] = x;
				values[ size ] = y;
				
				size++;
			}
		}
		
		/**
		 * Calculate average speed among all values tracked. 
		 *  
		 * @return average speed per second (y/s)
		 */
		public double getAverageSpeed()
		{
			if( size <= 1 )
			{
				return 0;
			}
			else
			{
				double start_x = times[ 0 ];
				double start_y = values[ 0 ];
				double end_x = times[ size - 1 ];
				double end_y = values[ size - 1 ];
				// Times strictly increase once size exceeds 1, so the divisor is never zero.
				return ( end_y - start_y ) / ( end_x - start_x );
			}
		}
		
		/**
		 * Calculate average speed among all data in specified second
		 *   
		 * @param countBackMaxTime Time interval used to find all sample.
		 * @return Average speed in y unit per second.
		 */
		public double getRecentSpeed( double countBackMaxTime )
		{
			if( size > 1 )
			{
				double end_x = times[ size - 1 ];
				double start_x = end_x - countBackMaxTime;
				
				if( size > 1)
				{
						//find start. Interpolates to find the first x inside the interval
					int end_index = -1;
					int start_index = -1;
					
					int i;
					// First sample strictly inside the window.
					for( i = 0; i < size; i++ )
					{
						if( times[ i ] > start_x )
						{
							end_index = i;	
							break;
						}
					}
					
					if( end_index < 0 )
					{
						// Reachable only when countBackMaxTime is zero or negative.
						Log.d( TAG, "There is no end "+end_index );
						return 0.0;
					}
					else 
					{
							//Calculate start_y of speed
						double start_y;
							//choose left value
						if( end_index == 0 )
						{
							start_x = times[ 0 ];
							start_y = values[ 0 ];
						}
						else //interpolate 
						{
							// Interpolates the value at the window start. E.g. times 0.0, 0.1,
							// 0.2, 0.3, values 0, 10, 20, 30, window 0.25: start_x 0.05, fraction
							// 0.5, start_y 5, speed (30 - 5) / 0.25 = 100.
							start_index = end_index - 1;
							double dif_for_start = start_x - times[ start_index ];
							double total_diff = times[ end_index ] - times[ start_index ];
							double fraction = dif_for_start / total_diff;
							start_y = values[ end_index ] * fraction + values[ start_index ] * ( 1.0 - fraction );
						}
						
						double end_y = values[ size - 1 ];
						
							//return last value-middle value / (last time-middle time)
						double recent_speed = ( end_y - start_y ) / ( end_x - start_x );
						double max_time = 0.00001;
						
						// Spans under 1e-5 s return 0 instead of an oversized slope.
						if( ( end_x-start_x ) < max_time )
						{
							Log.d( TAG, "end-start_x is small "+recent_speed );
							return 0.0;
						}
						
						Log.d( TAG, "total average speed = "+getAverageSpeed() );
						return recent_speed;
					}
				}
				else
				{
					Log.d( TAG, "speed=0 there are "+size );
					return 0;
				}
			}
			else
			{
				return 0;
			}
		}
		
		void removeOldest()
		{
			for( int i = 0; i < ( size - 1 ); i++ )
			{
				times[ i ] = times[ i + 1 ];
				values[ i ] = values[ i + 1 ];
			}
			
			size--;
		}
		
		void clear()
		{
			size = 0;
		}
		
		int capacity;
		int size;
		double[] times; //starts from 0
		double[] values; //value of y
	}
	
	VelocityTracker velocityTracker = new VelocityTracker();
	
	
	public interface WheelScrollerHost
	{
		public void postScrollFrame( WheelScroller scroller, Runnable runnable, long delay );
		public void onScrollFrame( WheelScroller sender );
	}
	
	public WheelScroller()
	{
		mode = MODE_FLING;
	}
	
   public void setClamped( boolean value )
   {
           clamped = value ;
   }
   
	
	/**
	* Computes the velocity tracker's recent speed over the given interval. The result is not used.
	* @param seconds time interval to look back
	*/
	public void addVelocitySample( double seconds )
	{
		velocityTracker.getRecentSpeed(seconds);
	}
	
	
	
	public void setRange( double lower, double upper )
	{
		// Bounds may be given in either order.
		if( lower < upper )
		{
			minPosition = lower;
			maxPosition = upper;
		}
		else
		{
			minPosition = upper;
			maxPosition = lower;
		}
	}
	
	public double getMin() 
	{
		return minPosition;
	}
	
	public double getMax()
	{
		return maxPosition;
	}
	
	/**
	* Updates the drag position. Adds another drag velocity tracker sample and updates position according to offset from last
	* drag start, initial position and current drag offset.
	* 
	* @param timeSeconds Time in seconds
	* @param position Position along dragging direction
	*/
	public void onDrag( double timeSeconds, double position )
	{
		// The first drag sample after a fling switches to idle, discards old samples and
		// re-anchors at the current position.
		if ( mode == MODE_FLING )
		{
			setMode( MODE_IDLE );
			velocityTracker.clear();
			dragOffset = position;
			startPosition = this.position;
		}
		
		velocityTracker.add( timeSeconds, position );
		
		// The first two samples both reset the anchor, so movement between them does not move the
		// wheel.
		if (velocityTracker.size <= 2)
		{
			dragOffset = position;
		}
		
		// Follows the finger relative to the anchor: start 5, anchor 100, finger 130 gives 35.
		this.position = startPosition + position - dragOffset;
		
		stillFrames = 0;
	}
	
	/** 
	* Sets the position to a specific location. Also clears velocity tracker and speed is set to zero.
	* @param setPosition new position
	*/
	public void setPosition( double setPosition )
	{
		position = setPosition;
		
		// Cleared before switching to fling, so computeFlingSpeed reads zero and the wheel stays
		// put.
		velocityTracker.clear();
		
		speed = 0;
		acceleration = 0;
		flingSpeed = 0;
		
		//Starting from position.
		setMode( MODE_FLING );
		startPosition = position;
		
	}
	
	/**
	* Gets the current position of the wheel. The position is limited to the range when not clamped.
	* @return position
	*/
	public double getPosition()
	{
		if (!clamped) 
		{
	        position = MathUtils.clamp( position, maxPosition, minPosition );
	    }

		return position;
	}
	
	/**
	* No movement. Keep current position and lock dragging.
	*/
	public void holdPosition() 
	{
        setPosition( position );
    }
	
    /**
    * Resume fling.
    */
    public void startFling()
    {
        setMode( MODE_FLING );
    }

	public void slideToBeginning()
	{
		//position is current wheel spin rotation
		mode = MODE_FLING;
		
		frameTimer.reset();
		startPosition = position;
		
		// Speed toward zero scales with distance, magnitude clamped to [2, 40]: position -10 gives 12,
		// position 50 gives -60 and then -40. Mode is set directly, so computeFlingSpeed does not
		// overwrite this speed.
		flingSpeed = -position * 1.2;
		
		if( Math.abs( flingSpeed ) < 2 )
		{
			flingSpeed = ( position > 0 ) ? -2 : 2;
		}
		else if( Math.abs( flingSpeed ) > 40 )
		{
			flingSpeed = Math.signum( flingSpeed ) * 40;
		}
		speed = flingSpeed;
		if( Math.abs( speed ) < minSpeed )
		{
			speed = 0;
		}
		
		scrolling = true;
		
          Log.d( TAG, "slideToBeginning speed = "+flingSpeed );
          
	}
	
	/**
	* DragHost can change how the wheel responds to time and physics by setting mode. Use MODE_IDLE and MODE_FLING.
	* @param setMode
	*/
	public void setMode( int setMode )
	{
		// Entering fling launches at the tracker's speed over the last 0.2 s; entering idle
		// changes nothing else.
		if( setMode != mode )
		{
			mode = setMode;
			computeFlingSpeed();
		}
	}							  
	
	public void computeFlingSpeed()
	{
		if( mode == MODE_FLING )
		{
			frameTimer.reset();
			// Timer reset so the first update after release does not integrate time spent
			// dragging.
			startPosition = position;
			
			flingSpeed = velocityTracker.getRecentSpeed(0.2);
			
			speed = flingSpeed;
			if( Math.abs( speed ) < minSpeed )
			{
				speed = 0;
			}
			
			scrolling = true;
			
            Log.d( TAG, "speed = "+flingSpeed );
		}
	}
	
	public double getSpeed()
	{
		return speed;
	}
	
	public boolean isMoving()
	{
		return( Math.abs( getSpeed() ) > minSpeed ) || ( Math.abs( acceleration ) > minSpeed );
	}
	
	/**
	* @param dt time in seconds. This adjustment in this function supports acceleration (meters per sec square) with
	* friction when it's outside range and having constant deceleration when inside range.
	* Physics equation x= vt + 1/2 at^2 are applied here.
	* @return true if physics calculation is not idle.
	*/
	public boolean stepPhysics( double dt )
	{
		boolean moving = false;
		
		if ( mode == MODE_IDLE ) 
		{
            moving = false;
        }
		else
		{
			double friction = 2;
			double mass = 0.1;
				//critically damped spring
			double spring = friction * friction / ( 4.0 * mass );
			
			
			//calculate spring to tell where to go
			double restP = 0.0;
			boolean exceed = true;
			
			// Outside the range the nearest bound is the spring's rest point; inside, a constant
			// deceleration opposes the speed.
			if( position < minPosition ) 
			{
				restP = minPosition;
			}
			else if( position > maxPosition )
			{
				restP = maxPosition;
			}
			else 
			{
				exceed = false;
				restP = 0;
			}
			
			//F=-kx gives acceleration position which can be converted to time.
			double newAcc = ( exceed )? ( - spring * ( position - restP ) - friction * speed ) / mass : 0.0;
			
				//if lower than min and go back to min
			if( exceed )
			{
				newAcc = ( - spring * ( position - restP ) - friction * speed ) / mass;
			}
			else
			{
				if( speed > 0 )
				{
					newAcc = -deceleration;
				}
				else
				{
					newAcc = deceleration;
				}
				
				if( Math.abs( speed ) < 0.00001 )
				{
					newAcc = 0.0;
					speed = 0.0;
				}
			}
			
			double prevSpeed = speed;
			position = position + dt * dt * newAcc * 0.5 + speed * dt;
			speed += ( dt * newAcc );
			
			
			// When deceleration flips the speed's sign, the wheel stops rather than reversing.
			if( !exceed && ( prevSpeed * speed < 0.0 ) )
			{
				speed = 0.0;
			}
			
			// Within minSpeed of the bound it snaps there so the spring settles.
			if( exceed && ( Math.abs( position - restP ) < minSpeed ) )
			{
				position = restP;
				newAcc = 0.0;
			}
			
			acceleration = newAcc;
			
			moving =  ( Math.abs( newAcc ) > minSpeed ) || ( Math.abs( speed ) > minSpeed );
		}
		return moving;
	}
	
	public boolean isScrolling()
	{
		return scrolling;
	}
	
	/**
	* Updates physics by time interval and post new frame when needed.
	* @return dirty
	*/
	public boolean updateFrame()
	{		
		// Elapsed since the previous update or timer reset.
		double timeElapsed = frameTimer.elapsedSeconds();
		frameTimer.reset();
		double prevPosition = position;
		
		boolean dirty = false;
		
			//frame time of 1/120 second
		if( timeElapsed > 0.008333333333333333 )
		{
				//set physics and draw as many frames as time if greater than frame time
			int frames = (int) Math.round( timeElapsed / 0.008333333333333333 );
			double dt = timeElapsed / (double) frames;
			int notMovingCount = 0;
			
			while( frames > 0 )
			{
				if( stepPhysics( dt ) )
				{
					notMovingCount = 0;
					dirty = true;
				}
				else
				{
					notMovingCount++;
				}
				
				// More than 10 idle substeps in a row end the loop early.
				if( notMovingCount > 10 )
				{
					break;
				}
				
				frames--;
			}
			
		}
		else
		{
			//set physics and draw one frame
			dirty = stepPhysics( timeElapsed );
		}
		
		if( Math.abs( prevPosition - position ) < minSpeed)
		{
			stillFrames++;
		}
		else
		{
			stillFrames = 0;
		}
		
		// After five near-still frames the result is clean even if physics still moves by tiny
		// amounts.
		if( stillFrames > 4 )
		{
			dirty = false;
		}
		
		if (scrolling != dirty) {
	        scrolling = dirty;
	    }
		
		return dirty;
	}   

	@Override
	public void run() 
	{
		boolean dirty = updateFrame();
		
		if (dirty) 
		{
	             // Reposts itself every 100 ms while dirty; host must be set before the first run.
	             host.postScrollFrame(this, this, 100L);
	        }
	}

	
	final static private String TAG = WheelScroller.class.getSimpleName();
}
