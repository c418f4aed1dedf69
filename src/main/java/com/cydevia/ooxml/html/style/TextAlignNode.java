/*
 * Turns a CSS text-align value into paragraph justification on a docx4j PPr. When writePPrImpl
 * runs with a value set, the value is resolved through StyleUtils.getPrimitive, and the result,
 * cast to Jc, becomes the paragraph's Jc.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.PPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class TextAlignNode extends AbstractStyleSymbol {

	public TextAlignNode(@NotNull HtmlContext context) {
		super(context);
	}
	
	/**
	 * Compared with equals, so only these exact lowercase strings match.
	 */
	private String KEY_RIGHT = "right";
	private String KEY_CENTER = "center";
	private CSSPrimitiveValue value;

	@Override
	public CSSEnum getProperty() {
		return CSSEnum.TEXT_ALIGN;
	}

	public void setValue(CSSPrimitiveValue value) {
		this.value = value;
	}

	@Override
	protected void writePPrImpl(PPr paraProp) {
		writeTextAlign(paraProp);
	}
	
	private void writeTextAlign(PPr paraProp) {
		// With no value, the paragraph's existing justification is left untouched.
		if (value != null) {
			// The cast requires getPrimitive to return a Jc for this node.
			Jc paraJustify = (Jc)StyleUtils.getPrimitive(value, this);
			paraProp.setJc(paraJustify);
		}
	}
	
	@Override
	public Jc getStyledObject(CSSPrimitiveValue value) {
		Jc paraAlign = getFactory().createJc();
		String valueStr = value.getStringValue();
		// Example: "center" gives CENTER, while "left", "justify" or any other string gives LEFT.
		if (KEY_RIGHT.equals(valueStr)) {
			paraAlign.setVal(JcEnumeration.RIGHT);
		} else if (KEY_CENTER.equals(valueStr)) {
			paraAlign.setVal(JcEnumeration.CENTER);
		} else {
			paraAlign.setVal(JcEnumeration.LEFT);
		}
		return paraAlign;
	}


}
