/*
 * Maps a CSS vertical-align value to subscript, superscript or baseline on a docx4j run. setValue
 * stores the value, and writeRPrImpl builds the alignment through getStyledObject and sets it on
 * the RPr.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.core.util.css.SubSuperScript;
import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.CTVerticalAlignRun;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STVerticalAlignRun;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class SubSuperScriptNode extends AbstractStyleSymbol {

	public SubSuperScriptNode(@NotNull HtmlContext context) {
		super(context);
	}
	
	@Override
	public CSSEnum getProperty() {
		return CSSEnum.VERTICAL_ALIGN;
	}

	/**
	 * When null, writeRPrImpl sets no vertical alignment at all.
	 */
	private CSSPrimitiveValue value;

	public void setValue(CSSPrimitiveValue value) {
		this.value = value;
	}
	
	@Override
	protected void writeRPrImpl(RPr runProps) {
		if (value != null) {
			CTVerticalAlignRun vAlign = getStyledObject(value);
			runProps.setVertAlign(vAlign);
		}
	}
	
	@Override
	public CTVerticalAlignRun getStyledObject(CSSPrimitiveValue value) {
		CTVerticalAlignRun vAlign = getFactory().createCTVerticalAlignRun();
		
		// Baseline is kept when parsing yields null or any constant other than SUB or SUPER.
		STVerticalAlignRun vImpl = STVerticalAlignRun.BASELINE;
		
		// Reads the raw string, so value must be non-null here.
		SubSuperScript sss = SubSuperScript.parse(value.getStringValue());
		if (sss != null) {
			switch (sss) {
			case SUB:
				vImpl = STVerticalAlignRun.SUBSCRIPT;
				break;
			case SUPER:
				vImpl = STVerticalAlignRun.SUPERSCRIPT;
				break;
			default:
				vImpl = STVerticalAlignRun.BASELINE;
			}
		}
		vAlign.setVal(vImpl);
		
		return vAlign;
	}

}
