/*
 * Turns a CSS text-transform value into the caps run property: "uppercase" writes caps on and
 * "lowercase" writes caps explicitly off. A null value, and any other string such as "capitalize"
 * or "none", leave rPr unchanged.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.RPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class TextTransformNode extends AbstractStyleSymbol {
    public TextTransformNode(@NotNull HtmlContext context) {
        super(context);
    }
    private String KEY_UPPER_CASE = "uppercase";
    private String KEY_LOWER_CASE = "lowercase";
    private CSSPrimitiveValue value;
    @Override
    public CSSEnum getProperty() {
        return CSSEnum.TEXT_TRANSFORM;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        // A null value means setValue was never called or was given null, so no caps element is
        // added.
        if(this.value != null){
            String valueStr = this.value.getStringValue();
            // Matching is exact and case-sensitive, so "UPPERCASE" writes nothing.
            if(KEY_UPPER_CASE.equals(valueStr)) {
                // Left at the factory default with no val set, the element means caps on.
                BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
                rPr.setCaps(b);
            } else if(KEY_LOWER_CASE.equals(valueStr)){
                // Word has no lowercase flag; caps are switched off, so an inherited uppercase
                // no longer applies.
                BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
                b.setVal(false);
                rPr.setCaps(b);
            }
        }
    }
}
