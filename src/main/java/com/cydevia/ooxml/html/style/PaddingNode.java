/*
 * Translates a CSS padding declaration, either the shorthand or a single side, into table-cell
 * margins on a docx4j TcPr. setValue must supply the values before writeTcPrImpl runs. Each value
 * is converted to a TblWidth through StyleUtils. Then the shorthand value count, or the side named
 * by the property, decides which of top, right, bottom and left are set on the cell's TcMar, which
 * is created only if absent.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.TblWidth;
import org.docx4j.wml.TcMar;
import org.docx4j.wml.TcPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class PaddingNode extends AbstractStyleSymbol {

	/**
	 * PADDING means the shorthand; the PADDING_* constants each address one side.
	 */
	private CSSEnum property;
	/**
	 * Must be non-null when writeTcPrImpl runs, since size() is called on it directly.
	 */
	private List<CSSPrimitiveValue> values;

	public PaddingNode(CSSEnum property, @NotNull HtmlContext context) {
		super(context);
		this.property = property;
	}

	@Override
	public CSSEnum getProperty() {
		return property;
	}

	public void setValue(List<CSSPrimitiveValue> values) {
	    this.values = values;
    }

	@Override
	public void writeTcPrImpl(TcPr tcPr) {
	    int valuesCount = values.size();
	    // An empty list writes nothing and does not even create a TcMar.
	    if (valuesCount <= 0) {
	        return;
        } else {
	        // Values are converted in order, so widths.get(i) matches values.get(i).
	        List<TblWidth> widths = new ArrayList<>();
	        for (CSSPrimitiveValue value: values) {
                widths.add(StyleUtils.getTblWidth(value, getFactory()));
            }
            // Reusing an existing TcMar merges this declaration with sides set earlier on the same
            // cell.
            TcMar tcMar = tcPr.getTcMar();
	        if (tcMar == null) {
                tcMar = getFactory().createTcMar();
                tcPr.setTcMar(tcMar);
            }
            if (property == CSSEnum.PADDING) {
                // CSS shorthand order: top, right, bottom, left
                if (valuesCount == 1) {
                    tcMar = fillTcMar(widths.get(0), widths.get(0), widths.get(0), widths.get(0), tcMar);
                    return;
                } else if (valuesCount == 2) {
                    // Example: "2px 4px" gives top and bottom 2px, right and left 4px.
                    tcMar = fillTcMar(widths.get(0), widths.get(1), widths.get(0), widths.get(1), tcMar);
                    return;
                } else if (valuesCount == 3) {
                    // Example: "1px 2px 3px" gives top 1px, right and left 2px, bottom 3px.
                    tcMar = fillTcMar(widths.get(0), widths.get(1), widths.get(2), widths.get(1), tcMar);
                    return;
                } else if (valuesCount >= 4) {
                    // Values past the fourth are ignored.
                    tcMar = fillTcMar(widths.get(0), widths.get(1), widths.get(2), widths.get(3), tcMar);
                    return;
                }
            } else {
	            switch (property) {
                    case PADDING_TOP:
                        // Single-side properties use only the first value.
                        tcMar = fillTcMar(widths.get(0), null, null, null, tcMar);
                        return;
                    case PADDING_RIGHT:
                        tcMar = fillTcMar(null, widths.get(0), null, null, tcMar);
                        return;
                    case PADDING_BOTTOM:
                        tcMar = fillTcMar(null, null, widths.get(0), null, tcMar);
                        return;
                    case PADDING_LEFT:
                        tcMar = fillTcMar(null, null, null, widths.get(0), tcMar);
                        return;
                    // Any other property leaves the fetched or newly attached TcMar unchanged.
                    default:
                        return;
                }
            }
        }
	}

	/**
	 * A null argument leaves that side as it was, which keeps the other margins for single-side
	 * properties; returns the same TcMar it received.
	 */
	private TcMar fillTcMar(TblWidth top, TblWidth right, TblWidth bottom, TblWidth left, TcMar tcMar) {
	    if (top != null) {
	        tcMar.setTop(top);
        }
        if (right != null) {
	        tcMar.setRight(right);
        }
        if (bottom != null) {
	        tcMar.setBottom(bottom);
        }
        if (left != null) {
	        tcMar.setLeft(left);
        }
        return tcMar;
    }

}
