/*
 * Writes a CSS height as the height of a Word table row. The value is converted with the same
 * StyleUtils helper used for table widths, and only its width number is kept.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTHeight;
import org.docx4j.wml.TrPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class HeightNode extends AbstractStyleSymbol {

	private CSSPrimitiveValue value;
	
    public HeightNode(@NotNull HtmlContext context) {
        super(context);
    }

	@Override
	public CSSEnum getProperty() {
		return CSSEnum.HEIGHT;
	}

	public void setValue(CSSPrimitiveValue value) {
		this.value = value;
	}

	@Override
	protected void writeTrPrImpl(TrPr trPr) {
		CTHeight ctHeight = getFactory().createCTHeight();
		ctHeight.setVal(StyleUtils.getTblWidth(value, getFactory()).getW());
		// The row-properties list holds mixed element kinds, so the height is wrapped in a
		// JAXBElement; each call appends a new entry and does not replace an existing one.
		JAXBElement<CTHeight> trHeight = getFactory().createCTTrPrBaseTrHeight(ctHeight);
		trPr.getCnfStyleOrDivIdOrGridBefore().add(trHeight);
	}

}
