package com.selverel.libs.numeric.arith;

/** interface for operations on types by scalars.
 * Can be applied to Arithmetic, or alone, as needed
 */
public interface Scalable<T extends Scalable> {
	/**
	 * Implementations shown here change the receiver in place and return it.
	 */
	public T multiplyScalar(double k);
	public T divideScalar(double k);
}
