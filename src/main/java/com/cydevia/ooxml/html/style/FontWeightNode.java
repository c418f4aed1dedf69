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
        if (value != null) {
            BooleanDefaultTrue b = (BooleanDefaultTrue) StyleUtils.getPrimitive(value, this);
            // A non-bold value passes null here, which replaces any bold flag already on this rPr.
            rPr.setB(b);
        }
    }

    @Override
    public BooleanDefaultTrue getStyledObject(CSSPrimitiveValue value) {
        String valueStr = value.getStringValue();
        // Only the keywords "bold" and "bolder" count. Numeric weights such as 700, and "lighter",
        // give null.
        if (KEY_BOLD.equals(valueStr) || KEY_BOLDER.equals(valueStr)) {
            BooleanDefaultTrue b = getFactory().createBooleanDefaultTrue();
            b.setVal(true);
            return b;
        }
        return null;
    }

}
