/*
 * Maps the CSS font-weight value onto the bold flag of a Word run. setValue stores the value,
 * writeRPrImpl sends it through StyleUtils.getPrimitive, and getStyledObject decides whether the
 * weight is bold.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.RPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class FontWeightNode extends AbstractStyleSymbol {

    public FontWeightNode(@NotNull HtmlContext context) {
        super(context);
    }

    /**
     * Keywords are compared case-sensitively against the string value, so "Bold" does not count.
     */
    private String KEY_BOLD = "bold";
    private String KEY_BOLDER = "bolder";
    private CSSPrimitiveValue value;

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.FONT_WEIGHT;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        writeBold(rPr);
    }

    private void writeBold(RPr rPr) {
        // The result is set even when it is null, so a normal or light weight clears a bold flag
        // already on the run.
        if (value != null) {
            BooleanDefaultTrue b = (BooleanDefaultTrue) StyleUtils.getPrimitive(value, this);
            rPr.setB(b);
        }
    }

    @Override
    public BooleanDefaultTrue getStyledObject(CSSPrimitiveValue value) {
        // The keywords "bold" and "bolder", and numeric weights from 600 up, count. "normal",
        // "lighter" and lower weights give null.
        boolean bold = value.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER
                ? value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER) >= 600
                : KEY_BOLD.equals(value.getStringValue()) || KEY_BOLDER.equals(value.getStringValue());
        // For example, 700 or "bolder" gives a flag set to true, while 500 or "lighter" gives
        // nothing.
        if (bold) {
            BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
            b.setVal(true);
            return b;
        }
        return null;
    }

}
