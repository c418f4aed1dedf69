/*
 * Each of the four write methods asks writeBackgroundColor for new shading and sets it only when a
 * value is stored, so with no value the target keeps whatever shading it already had. The shading
 * uses a clear pattern with an automatic pattern colour, so only the fill carries the CSS colour.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.CTShd;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STShd;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TcPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Maps CSS background-color to WML shading on paragraphs, tables, table cells and runs.
 */
public class BackgroundColorNode extends AbstractStyleSymbol {

    /**
     * Used as the shading's pattern colour, which a clear pattern leaves without visible effect.
     */
    private String KEY_AUTO = "auto";
    private CSSPrimitiveValue value;

    public BackgroundColorNode (@NotNull HtmlContext context) {
        super(context);
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.BACKGROUND_COLOR;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writePPrImpl(PPr pPr) {
        CTShd shd = writeBackgroundColor();
        if (shd != null) {
            pPr.setShd(shd);
        }
    }

    @Override
    protected void writeTblPrImpl(TblPr tblPr) {
        CTShd shd = writeBackgroundColor();
        if (shd != null) {
            tblPr.setShd(shd);
        }
    }

    @Override
    protected void writeTcPrImpl(TcPr tcPr) {
        CTShd shd = writeBackgroundColor();
        if (shd != null) {
            tcPr.setShd(shd);
        }
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        CTShd shd = writeBackgroundColor();
        if (shd != null) {
            rPr.setShd(shd);
        }
    }

    /**
     * Creates a new object on each call, so paragraph, table, cell and run never share one shading
     * instance; returns null when no value has been set.
     */
    private CTShd writeBackgroundColor() {
        if (value != null) {
            CTShd shd = getFactory().createCTShd();
            shd.setFill(StyleUtils.getColorValue(value));
            shd.setColor(KEY_AUTO);
            shd.setVal(STShd.CLEAR);
            return shd;
        }
        return null;
    }
}
