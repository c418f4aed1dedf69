/*
 * Callback that takes one input value and returns nothing.
 */
package com.cydevia.ooxml;

public interface ICallback<T> {
    void perform(T input);
}
