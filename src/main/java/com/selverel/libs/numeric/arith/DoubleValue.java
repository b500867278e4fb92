/*
 * Mutable double holder that takes part in the generic Numeric arithmetic. The typed methods
 * change value in place and return this, so calls chain and the receiver itself is the result. The
 * raw-typed interface methods cast their argument to DoubleValue and delegate, so mixing it with
 * another Numeric type throws ClassCastException. copy always returns an independent object.
 */
package com.selverel.libs.numeric.arith;

/**
 * convenience class, mutable, to store values that must be passed by reference
 * i.e. number class that follows the Numeric interface
 */
public class DoubleValue implements Numeric,java.lang.Comparable {
	
	public double value;
	
	public DoubleValue() {
		
	}
	
	public DoubleValue(double d) {
		value = d;
	}
	
	public DoubleValue(DoubleValue d) {
		assign(d);
	}
	

	public DoubleValue add(DoubleValue m) {
		value += m.value;
		return this;
	}
	public DoubleValue multiply(DoubleValue m) {
		value *= m.value;
		return this;
	}
	
	public DoubleValue subtract(DoubleValue m) {
		value = value - m.value;
		return this;
	}
	
	public DoubleValue divide(DoubleValue m) {
		value = value / m.value;
		return this;
	}
	
	/** copy this object: try clone(); otherwise do full copy */
	public DoubleValue duplicate() {
		// The class does not implement Cloneable, so Object.clone throws; the exception is caught
		// and the copy constructor makes the copy.
		DoubleValue d = null;
			
		try {
			if (d==null) {
				d = (DoubleValue) super.clone();
			}
		}
		catch (CloneNotSupportedException e) {
		}
		
		// if all that fails, do it manually
		if (d==null) {
			d = new DoubleValue(this);
		}
		
		return d;
	}
		
	public DoubleValue assign(DoubleValue m) {
		value = m.value;
		return this;
	}
	
	/**
	 * multiplyScalar and divideScalar route here, which is how ListSorts averages, for example 6
	 * unscaled by 2 gives 3.
	 */
	public DoubleValue scale(double t) {
		value *= t;
		return this;
	}
	
	public DoubleValue unscale(double t) {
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
		return add((DoubleValue)m);
	}

	@Override
	public Arithmetic multiply(Arithmetic m) {
		return multiply((DoubleValue)m);
	}

	@Override
	public Arithmetic subtract(Arithmetic m) {
		return subtract((DoubleValue)m);
	}

	@Override
	public Arithmetic divide(Arithmetic m) {
		return divide((DoubleValue)m);
	}

	@Override
	public Arithmetic assign(Arithmetic m) {
		return assign((DoubleValue)m);
	}

	@Override
	public Scalable multiplyScalar(double k) {
		return scale(k);
	}

	@Override
	public Scalable divideScalar(double k) {
		return unscale(k);
	}

	public int compareValue(DoubleValue o) {

		// Double.compare orders NaN above every value and -0.0 below 0.0.
		return Double.compare(value, o.value);
	}

	@Override
	public int compareTo(Object o) {
		return compareValue((DoubleValue) o);		
	}
}
