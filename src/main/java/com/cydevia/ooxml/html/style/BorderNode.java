/*
 * Converts a CSS border, or one of its four side properties, into WML borders on tables or table
 * cells. A write call reuses or creates the border container, then passes the stored value list to
 * StyleUtils.getBorder together with this node, which can call back into getStyledObject to turn
 * primitive values into one CTBorder. That border is then placed on the sides chosen by the
 * property. With no value set, nothing is written.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.core.util.css.BorderStyle;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import java.math.BigInteger;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValueList;

public class BorderNode extends AbstractStyleSymbol {

    /**
     * Selects the sides: BORDER sets all four, BORDER_TOP, BORDER_BOTTOM, BORDER_LEFT and
     * BORDER_RIGHT set one each, and any other property sets none.
     */
    private CSSEnum property;
    private CSSValueList value;

    public BorderNode(CSSEnum property, @NotNull HtmlContext context) {
        super(context);
        this.property = property;
    }

    @Override
    public CSSEnum getProperty() {
        return property;
    }

    public void setValue(CSSValueList value) {
        this.value = value;
    }

    @Override
    protected void writeTcPrImpl(TcPr tcPr) {
        writeBordersInternal(tcPr);
    }

    @Override
    protected void writeTblPrImpl(TblPr tblPr) {
        writeBordersInternal(tblPr);
    }

    private void writeBordersInternal(TblPr tblPr) {
        if (value != null) {
            // An existing container is reused, so sides not named by this property keep their
            // earlier values; for example, a border-left written earlier survives a later
            // border-top.
            TblBorders borders = tblPr.getTblBorders();
            if (borders == null) {
                borders = getFactory().createTblBorders();
                tblPr.setTblBorders(borders);
            }
            fillBorders(borders);
        }
    }

    private void writeBordersInternal(TcPr tcPr) {
        if (value != null) {
            TcPrInner.TcBorders borders = tcPr.getTcBorders();
            if (borders == null) {
                borders = getFactory().createTcPrInnerTcBorders();
                tcPr.setTcBorders(borders);
            }
            fillBorders(borders);
        }
    }

    private void fillBorders(TcPrInner.TcBorders borders) {
        // The same CTBorder object is set on every selected side.
        CTBorder border = StyleUtils.getBorder(value, this);
        boolean allBorders = property == CSSEnum.BORDER;

        if (allBorders || property == CSSEnum.BORDER_TOP) {
            borders.setTop(border);
        }
        if (allBorders || property == CSSEnum.BORDER_BOTTOM) {
            borders.setBottom(border);
        }
        if (allBorders || property == CSSEnum.BORDER_LEFT) {
            borders.setLeft(border);
        }
        if (allBorders || property == CSSEnum.BORDER_RIGHT) {
            borders.setRight(border);
        }
    }

    private void fillBorders(TblBorders borders) {
        CTBorder border = StyleUtils.getBorder(value, this);
        boolean allBorders = property == CSSEnum.BORDER;

        if (allBorders || property == CSSEnum.BORDER_TOP) {
            borders.setTop(border);
        }
        if (allBorders || property == CSSEnum.BORDER_BOTTOM) {
            borders.setBottom(border);
        }
        if (allBorders || property == CSSEnum.BORDER_LEFT) {
            borders.setLeft(border);
        }
        if (allBorders || property == CSSEnum.BORDER_RIGHT) {
            borders.setRight(border);
        }
    }
    
    /**
     * Each value updates one facet of a single border, so a list such as "2px solid" sets the size
     * and then the style, and a later value of the same kind overwrites an earlier one.
     */
    private CTBorder getBorder(CSSPrimitiveValue... values) {
        CTBorder border = getFactory().createCTBorder();
        for (CSSPrimitiveValue value : values) {
            if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PX) {
                // Rounding happens twice, first to whole pixels and then through px2pt to whole
                // points, so fractional sizes are lost before the conversion to eighths of a
                // point.
                int px = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PX));
                int pt = UnitConverter.px2pt(px);
                border.setSz(BigInteger.valueOf(UnitConverter.pt2eighthsOfPoint(pt)));
            } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PT) {
                // Points are rounded before conversion; for example, 1.4pt becomes 1pt.
                int pt = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PT));
                border.setSz(BigInteger.valueOf(UnitConverter.pt2eighthsOfPoint(pt)));
            } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
                BorderStyle style = BorderStyle.parse(value.getStringValue());
                // Colour names are tried only when the identifier is not a border style.
                Color color = style == null ? HTMLColorParser.parse(value.getStringValue()) : null;
                if (color != null) {
                    // A colour keyword such as "red" sets the colour and leaves the style alone.
                    border.setColor(HTMLColorParser.toHex(color).substring(1));
                    continue;
                }
                STBorder wmlBorder = null;
                if (style != null) {
                    // GROOVE maps to DOUBLE. Any style not listed, or an identifier that is neither
                    // a style nor a colour, ends up as SINGLE.
                    switch (style) {
                        case NONE:
                        case HIDDEN:
                            wmlBorder = STBorder.NONE;
                            break;
                        case DOTTED:
                            wmlBorder = STBorder.DOTTED;
                            break;
                        case DASHED:
                            wmlBorder = STBorder.DASHED;
                            break;
                        case SOLID:
                            wmlBorder = STBorder.SINGLE;
                            break;
                        case DOUBLE:
                        case GROOVE:
                            wmlBorder = STBorder.DOUBLE;
                            break;
                        case INSET:
                            wmlBorder = STBorder.INSET;
                            break;
                        case OUTSET:
                            wmlBorder = STBorder.OUTSET;
                            break;
                    }
                }
                border.setVal(wmlBorder != null ? wmlBorder : STBorder.SINGLE);
            } else if (CSSPrimitiveValue.CSS_RGBCOLOR == value.getPrimitiveType()) {
                // Explicit RGB values go through StyleUtils instead of the colour-name parser.
                border.setColor(StyleUtils.getColorValue(value));
            }
        }
        return border;
    }
    
    @Override
    public CTBorder getStyledObject(CSSPrimitiveValue... value) {
        return getBorder(value);
    }
}
