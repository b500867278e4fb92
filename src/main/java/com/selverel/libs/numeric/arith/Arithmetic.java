package com.selverel.libs.numeric.arith;

/** for implementing generic arithmetic operations on java classes 
 * that are numbers
 * 
 * @param <T> type to operate on
 */
public interface Arithmetic<T extends Arithmetic> {
	/**
	 * Implementations shown here modify the receiver and return it; use copy() to keep the
	 * original.
	 */
	public T add(T m);
	public T multiply(T m);
	public T subtract(T m);
	public T divide(T m);
	public T assign(T m);
	public T copy();
}
