/*
 * Maps the CSS font-style value onto the italic flag of a Word run. setValue stores the value,
 * writeRPrImpl sends it through StyleUtils.getPrimitive, and getStyledObject decides whether it
 * counts as italic.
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

public class FontStyleNode extends AbstractStyleSymbol {

    public FontStyleNode(@NotNull HtmlContext context) {
        super(context);
    }

    private String KEY_ITALIC = "italic";
    private CSSPrimitiveValue value;

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.FONT_STYLE;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        writeItalic(rPr);
    }

    private void writeItalic(RPr rPr) {
        // Once a value is set, the result is stored even when it is null, so a non-italic value
        // clears any italic flag already on the run.
        if (value != null) {
            BooleanDefaultTrue i = (BooleanDefaultTrue) StyleUtils.getPrimitive(value, this);
            rPr.setI(i);
        }
    }

    @Override
    public BooleanDefaultTrue getStyledObject(CSSPrimitiveValue value) {
        String valueStr = value.getStringValue();
        // Only the exact lower-case string "italic" counts; "oblique", "normal" or "Italic" return
        // null.
        if (KEY_ITALIC.equals(valueStr)) {
            BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
            b.setVal(true);
            return b;
        }
        return null;
    }

}
