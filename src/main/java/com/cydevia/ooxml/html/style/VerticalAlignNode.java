/*
 * Writes a table cell's vertical alignment from a CSS vertical-align value, and only into cell
 * properties. writeTcPrImpl skips a null value; otherwise getStyledObject translates the string
 * through VerticalAlign.parse into a WordprocessingML vertical justification, falling back to top.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.core.util.css.VerticalAlign;
import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.CTVerticalJc;
import org.docx4j.wml.STVerticalJc;
import org.docx4j.wml.TcPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class VerticalAlignNode extends AbstractStyleSymbol {
    private CSSPrimitiveValue value;
    public VerticalAlignNode(@NotNull HtmlContext context) {
        super(context);
    }
    @Override
    public CSSEnum getProperty() {
        return CSSEnum.VERTICAL_ALIGN;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }
    @Override
    public void writeTcPrImpl(TcPr tcPr) {
        if(this.value != null){
            // The null guard is needed because getStyledObject calls getStringValue on its
            // argument directly.
            tcPr.setVAlign(getStyledObject(this.value));
        }
    }

    @Override
    public CTVerticalJc getStyledObject(CSSPrimitiveValue value) {
        CTVerticalJc ctVertJc = getFactory().createCTVerticalJc();
        // Top is the fallback both when parse returns null and for any constant other than MIDDLE
        // or BOTTOM. For example, if parse yields MIDDLE, the cell gets CENTER.
        STVerticalJc wmlJc = STVerticalJc.TOP;
        VerticalAlign align = VerticalAlign.parse(value.getStringValue());
        if(align != null){
            switch (align) {
                case MIDDLE:
                    wmlJc = STVerticalJc.CENTER;
                    break;
                case BOTTOM:
                    wmlJc = STVerticalJc.BOTTOM;
                    break;
                default:
                    wmlJc = STVerticalJc.TOP;
            }
        }
        ctVertJc.setVal(wmlJc);
        return ctVertJc;
    }
}
