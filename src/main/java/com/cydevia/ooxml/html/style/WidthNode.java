/*
 * Writes a CSS width value as the preferred width of a table or of a cell, using the same
 * StyleUtils.getTblWidth conversion for both targets.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.TblPr;
import org.docx4j.wml.TcPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class WidthNode extends AbstractStyleSymbol {
    private CSSPrimitiveValue value;
    public WidthNode(@NotNull HtmlContext context) {
        super(context);
    }
    @Override
    public CSSEnum getProperty() {
        return CSSEnum.WIDTH;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }
    @Override
    protected void writeTblPrImpl(TblPr tblPr) {
        // value goes to getTblWidth as is, including when setValue was never called, so the
        // conversion alone decides the resulting width.
        tblPr.setTblW(StyleUtils.getTblWidth(this.value, getFactory()));
    }

    @Override
    public void writeTcPrImpl(TcPr tcPr) {
        // The cell width is built by the same call as the table width, so equal CSS values convert
        // the same way for both.
        tcPr.setTcW(StyleUtils.getTblWidth(this.value, getFactory()));
    }
}
