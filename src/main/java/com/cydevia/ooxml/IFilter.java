/*
 * Predicate over one input: doFilter returns a boolean verdict for it.
 */
package com.cydevia.ooxml;

public interface IFilter<T> {
    boolean doFilter(T input);
}
