package com.selverel.utils;

/**
 * Some objects are index-lookable, and this provides an interface just for that.
 */
public interface IndexLookup {
    /**
     * Implementations decide how o is indexed and what an out-of-range i yields.
     */
    public abstract Object at(Object o, int i);
}
