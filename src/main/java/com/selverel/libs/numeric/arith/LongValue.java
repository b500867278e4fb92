/*
 * Mutable long holder that takes part in the generic Numeric arithmetic. The typed methods change
 * value in place and return this. The raw-typed interface methods cast to LongValue and delegate.
 * Scalar operations take a double but store the result back into the long.
 */
package com.selverel.libs.numeric.arith;

/**
 * convenience class, mutable, to store values that must be passed by reference
 * i.e. number class that follows the Numeric interface
 */
public class LongValue implements Numeric,java.lang.Comparable {
	
	public long value;
	
	public LongValue() {
		
	}
	
	public LongValue(long d) {
		value = d;
	}
	
	public LongValue(LongValue d) {
		assign(d);
	}
	

	public LongValue add(LongValue m) {
		value += m.value;
		return this;
	}
	public LongValue multiply(LongValue m) {
		value *= m.value;
		return this;
	}
	
	public LongValue subtract(LongValue m) {
		value = value - m.value;
		return this;
	}
	
	/**
	 * Integer division truncates toward zero, and a zero divisor throws ArithmeticException.
	 */
	public LongValue divide(LongValue m) {
		value = value / m.value;
		return this;
	}
	
	/** copy this object: try clone(); otherwise do full copy */
	public LongValue duplicate() {
		// The class does not implement Cloneable, so clone throws and the copy constructor makes
		// the copy.
		LongValue d = null;
			
		try {
			if (d==null) {
				d = (LongValue) super.clone();
			}
		}
		catch (CloneNotSupportedException e) {
		}
		
		// if all that fails, do it manually
		if (d==null) {
			d = new LongValue(this);
		}
		
		return d;
	}
		
	public LongValue assign(LongValue m) {
		value = m.value;
		return this;
	}
	
	public LongValue scale(double t) {
		// The compound assignment narrows the double result back to long, truncating it: 7 scaled
		// by 0.5 gives 3.
		value *= t;
		return this;
	}
	
	public LongValue unscale(double t) {
		// Same narrowing, so an average truncates: 7 unscaled by 2 gives 3.
		value /= t;
		return this;
	}

	public double doubleValue() {
		return value;
	}
	
	public float floatValue() {
		return (float) value;
	}

	@Override
	public Arithmetic copy() { 
		return duplicate();
	}

	@Override
	public Arithmetic add(Arithmetic m) {
		return add((LongValue)m);
	}

	@Override
	public Arithmetic multiply(Arithmetic m) {
		return multiply((LongValue)m);
	}

	@Override
	public Arithmetic subtract(Arithmetic m) {
		return subtract((LongValue)m);
	}

	@Override
	public Arithmetic divide(Arithmetic m) {
		return divide((LongValue)m);
	}

	@Override
	public Arithmetic assign(Arithmetic m) {
		return assign((LongValue)m);
	}

	@Override
	public Scalable multiplyScalar(double k) {
		return scale(k);
	}

	@Override
	public Scalable divideScalar(double k) {
		return unscale(k);
	}

	public int compareValue(LongValue o) {

		return Long.compare(value, o.value);
	}

	@Override
	public int compareTo(Object o) {
		return compareValue((LongValue) o);		
	}
}
