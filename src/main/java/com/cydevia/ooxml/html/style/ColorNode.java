/*
 * Sets a run's text colour from a CSS colour value. writeRPrImpl hands the value and this node to
 * StyleUtils.getPrimitive, which can call back into getStyledObject to build the WML colour; with
 * no value set, the run is left untouched.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.Color;
import org.docx4j.wml.RPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class ColorNode extends AbstractStyleSymbol {

    private CSSPrimitiveValue value;

    public ColorNode(@NotNull HtmlContext context) {
        super(context);
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.COLOR;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }
    
    @Override
    protected void writeRPrImpl(RPr rPr) {
        if (value != null) {
            // The result is cast to Color, which matches the type that getStyledObject returns.
            rPr.setColor((Color) StyleUtils.getPrimitive(value, this));
        }
    }
    
    @Override
    public Color getStyledObject(CSSPrimitiveValue value) {
        Color color = getFactory().createColor();
        color.setVal(StyleUtils.getColorValue(value));
        return color;
    }
}
