/*
 * A writer tied to one CSS property that turns CSS primitive values into a styled object whose
 * type the caller's context infers.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.util.html.CSSEnum;

import org.w3c.dom.css.CSSPrimitiveValue;

public interface IStyleSymbol extends IWmlWriter {
	<T> T getStyledObject(CSSPrimitiveValue... objects);

	<T> T getStyledObject(CSSPrimitiveValue object);

	CSSEnum getProperty();

	boolean canBeInherited();
}
