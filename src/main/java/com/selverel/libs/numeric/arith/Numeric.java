package com.selverel.libs.numeric.arith;

/** interface for treating a collection as a numeric, 
 * for example as part of a histogram y-axis
 * 
 * includes operations like a += b*s, where b is some collection and s is some scalar.
 * 
 * @param <T> collection type
 */
public interface Numeric<T extends Numeric> extends Arithmetic<T>,Scalable<T> {
}
