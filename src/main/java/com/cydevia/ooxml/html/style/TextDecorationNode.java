/*
 * Maps the CSS text-decoration string held in value onto run properties: "none" turns underline
 * off, "underline" sets a single underline, and "line-through" sets strike. If setValue was never
 * called or got null, nothing is written. Matching is exact and case-sensitive, so any other
 * string, such as "Underline", leaves rPr untouched.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.RPr;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class TextDecorationNode extends AbstractStyleSymbol {
    public TextDecorationNode(@NotNull HtmlContext context) {
        super(context);
    }
    private String KEY_NONE = "none";
    private String KEY_UNDERLINE = "underline";
    private String KEY_LINE_THROUGH = "line-through";
    private CSSPrimitiveValue value;
    @Override
    public CSSEnum getProperty() {
        return CSSEnum.TEXT_DECORATION;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        writeDecoration(rPr);
    }

    private void writeDecoration(RPr rPr) {
        if(this.value != null){
            String valueStr = this.value.getStringValue();
            if(KEY_NONE.equals(valueStr))
                writeDecorationNone(rPr);
            else if(KEY_UNDERLINE.equals(valueStr))
                writeDecorationUnderline(rPr);
            else if(KEY_LINE_THROUGH.equals(valueStr))
                writeLineThrough(rPr);
        }
    }

    /**
     * Only the underline is reset here; a strike already set on the same RPr stays in place.
     */
    private void writeDecorationNone(RPr rPr) {
        U u = getFactory().createU();
        u.setVal(UnderlineEnumeration.NONE);
        rPr.setU(u);
    }

    /**
     * Replaces any earlier U on the run with a single underline.
     */
    private void writeDecorationUnderline( RPr rPr) {
        U u = getFactory().createU();
        u.setVal(UnderlineEnumeration.SINGLE);
        rPr.setU(u);
    }

    private void writeLineThrough(RPr rPr) {
        // The factory's BooleanDefaultTrue is left without an explicit val, which docx4j reads as
        // on.
        rPr.setStrike(getFactory().createBooleanDefaultTrue());
    }
}
