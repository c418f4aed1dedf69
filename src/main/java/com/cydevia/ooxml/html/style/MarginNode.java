/*
 * Applies a CSS margin list to Word paragraphs and tables. For paragraphs,
 * StyleUtils.getValueFromRect turns the list into left and right indentation through
 * getStyledObject. For tables, the full margin text chooses the table alignment. canBeInherited
 * reports false.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import java.math.BigInteger;

import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.TblPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValueList;

public class MarginNode extends AbstractStyleSymbol {

    /**
     * Creates symbol for CSS rule.
     */
    public MarginNode(@NotNull HtmlContext context) {
        super(context);
    }

    /**
     * Each whole 40 units of HTML margin becomes 708 units of Word indentation.
     */
    private final int BASE_MARGIN_HTML = 40;
    private final int BASE_MARGIN_WORD = 708;

    private CSSValueList value;

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.MARGIN;
    }

    public void setValue(CSSValueList value) {
        this.value = value;
    }

    @Override
    protected void writePPrImpl(PPr pPr) {
        writeIndentation(pPr);
    }

    @Override
    protected void writeTblPrImpl(@NotNull TblPr tblPr) {
        // Center is the default. Only the exact texts "auto auto auto 0px" and "auto 0px auto
        // auto" select left and right, so other spacing or spelling stays centered.
        JcEnumeration jcEnum = JcEnumeration.CENTER;

        if (value != null) {
            String cssText = value.getCssText();
            if ("auto auto auto 0px".equals(cssText)) {
                jcEnum = JcEnumeration.LEFT;
            } else if ("auto 0px auto auto".equals(cssText)) {
                jcEnum = JcEnumeration.RIGHT;
            }
        }

        Jc jc = getFactory().createJc();
        jc.setVal(jcEnum);
        tblPr.setJc(jc);
    }

    private void writeIndentation(PPr pPr) {
        if (value != null) {
            PPrBase.Ind ind = (PPrBase.Ind) StyleUtils.getValueFromRect(value, this);
            // A null result leaves any indentation already on the paragraph untouched.
            if (ind != null) {
                pPr.setInd(ind);
            }
        }
    }

    @Override
    public boolean canBeInherited() {
        return false;
    }

    @Override
    public PPrBase.Ind getStyledObject(CSSPrimitiveValue... values) {
        PPrBase.Ind ind = getFactory().createPPrBaseInd();
        // Each value is matched to its side by comparing its position with the RectEnum indices.
        // Only the left and right positions are used, and an Ind is returned even when neither is
        // set.
        for (int i = 0, length = values.length; i < length; i++) {
            long number = StyleUtils.getNumberValue(values[i]);
            if (StyleUtils.RectEnum.LEFT.getIndex() == i) {
                ind.setLeft(getIndentation(number));
            } else if (StyleUtils.RectEnum.RIGHT.getIndex() == i) {
                ind.setRight(getIndentation(number));
            }
        }
        return ind;
    }

    /**
     * Converts an HTML margin into whole Word indentation steps.
     */
    private BigInteger getIndentation(long number) {
        // Integer division drops the remainder first: 100 becomes 2 steps, or 1416, and anything
        // under 40 becomes 0.
        number /= BASE_MARGIN_HTML;
        return BigInteger.valueOf(number * BASE_MARGIN_WORD);
    }

}
