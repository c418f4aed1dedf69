/*
 * Stands for the CSS display property; it stores no value and overrides no write method.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.jetbrains.annotations.NotNull;

public class DisplayNode extends AbstractStyleSymbol {

    public DisplayNode(@NotNull HtmlContext context) {
        super(context);
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.DISPLAY;
    }
}
