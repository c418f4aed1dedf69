/*
 * Turns a CSS font-size value into a Word run size in half-points. setValue stores the value, and
 * writeRPrImpl passes it with this node to StyleUtils.getPrimitive. The resulting HpsMeasure is
 * copied into both the regular and the complex-script size of the run.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import java.math.BigInteger;

import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.RPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class FontSizeNode extends AbstractStyleSymbol {

    public FontSizeNode(@NotNull HtmlContext context) {
        super(context);
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.FONT_SIZE;
    }

    private CSSPrimitiveValue value;

    public void setValue(CSSPrimitiveValue value) {
        this.value = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        // Nothing is written while no value is set or when the value gives no measure, so any size
        // already on the run stays.
        if (value != null) {
            HpsMeasure hpsMeasure = (HpsMeasure) StyleUtils.getPrimitive(value, this);
            if (hpsMeasure != null) {
                rPr.setSz(hpsMeasure);
                rPr.setSzCs(hpsMeasure);
            }
        }
    }

    @Override
    public HpsMeasure getStyledObject(CSSPrimitiveValue value) {
        BigInteger val = null;
        String valueStr = value.toString() != null ? value.toString() : "";
        // Only px and pt suffixes are handled; em, percent or keywords leave val null and the
        // method returns null.
        if (valueStr.endsWith("px")) {
            // The number is rounded to whole units before conversion, so 10.6 becomes 11 and 10.4
            // becomes 10.
            int px = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PX));
            val = BigInteger.valueOf(UnitConverter.px2halfPt(px));
        } else if (valueStr.endsWith("pt")) {
            int pt = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PT));
            val = BigInteger.valueOf(UnitConverter.pt2halfPt(pt));
        }
        if (val != null) {
            HpsMeasure hpsMeasure = getFactory().createHpsMeasure();
            hpsMeasure.setVal(val);
            return hpsMeasure;
        }
        return null;
    }

}
