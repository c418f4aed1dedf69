/*
 * Builds a WordprocessingML table cell for an HTML cell node and appends it to the row being
 * written. Setters queue property writers for column span, vertical merge and no-wrap. On write,
 * each property writer fills one shared TcPr, except height writers, which fill the row's TrPr.
 * The content writers then fill the cell itself.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.style.BackgroundColorNode;
import com.cydevia.ooxml.html.style.HeightNode;
import com.cydevia.ooxml.html.style.WidthNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.IWmlWriter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractTableCellNode extends AbstractHtmlSymbol {
    /**
     * Only spans above 1 add a gridSpan: 3 yields gridSpan 3, while 1, 0 or negatives add nothing.
     */
    public void setColumnSpan(final int columnSpan) {
        if (columnSpan > 1) {
            this.getProperties().add(new AbstractWmlWriter(null, this.context) {
                @Override
                public void writeTcPrImpl(TcPr tcPr) {
                    TcPrInner.GridSpan gridSpan = this.getFactory().createTcPrInnerGridSpan();
                    gridSpan.setVal(BigInteger.valueOf(columnSpan));
                    tcPr.setGridSpan(gridSpan);
                }
            });
        }
    }

    /**
     * The first cell of a vertical merge gets val "restart"; later cells get a vMerge without val,
     * which per the standard continues the merge from above.
     */
    public void setRowSpan(final boolean start) {
        this.getProperties().add(new AbstractWmlWriter(null, this.context) {
            @Override
            public void writeTcPrImpl(TcPr tcPr) {
                TcPrInner.VMerge vMerge = this.getFactory().createTcPrInnerVMerge();
                if (start) {
                    vMerge.setVal("restart");
                }
                tcPr.setVMerge(vMerge);
            }
        });
    }

    abstract boolean isHeaderCell();

    public AbstractTableCellNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);

    }

    public void setNoWrap() {
        this.getProperties().add(new AbstractWmlWriter(null, this.context) {
            @Override
            public void writeTcPrImpl(TcPr tcPr) {
                tcPr.setNoWrap(new BooleanDefaultTrue());
            }
        });
    }

    @Override
    protected void writeTrImpl(Tr tr) {
        Tc tc = this.writeInternal(tr);

        tr.getEGContentCellContent().add(tc);
    }

    /**
     * Writes properties first, then content, into one new Tc.
     */
    private Tc writeInternal(Tr tr) {
        Tc tc = this.getFactory().createTc();
        List<IWmlWriter> properties = this.getProperties();
        List<IWmlWriter> notInheritableProps = new ArrayList<IWmlWriter>();
        if (properties.size() != 0) {
            TcPr tcProps = this.getFactory().createTcPr();
            for (IWmlWriter writer : properties) {
                // A height writer fills a fresh TrPr that replaces the row's current one, so when
                // several cells carry a height the last one written wins.
                if (writer instanceof HeightNode) {
                    TrPr trPrProps = this.getFactory().createTrPr();
                    writer.writeTrPr(trPrProps);
                    tr.setTrPr(trPrProps);
                    notInheritableProps.add(writer);
                } else {
                    // Background and width are applied here, but, like height, they are removed
                    // from the properties after this write, so writing the node again does not
                    // reapply them. Span, merge and no-wrap writers stay.
                    if (writer instanceof BackgroundColorNode || writer instanceof WidthNode) {
                        notInheritableProps.add(writer);
                    }
                    writer.writeTcPr(tcProps);
                }
            }
            // The TcPr is attached only when some writer set at least one of the checked fields.
            if (!this.isTcPrEmpty(tcProps)) {
                tc.setTcPr(tcProps);
            }
        }
        this.getProperties().removeAll(notInheritableProps);

        // Content writers run after the properties are set and fill the cell body.
        List<IWmlWriter> content = this.getContent();
        for (IWmlWriter writer : content) {
            writer.writeTc(tc);
        }
        return tc;
    }

    /**
     * True when every listed TcPr child is null.
     */
    private boolean isTcPrEmpty(TcPr tcPr) {
        if (tcPr.getCellDel() == null && tcPr.getCellIns() == null && tcPr.getCellMerge() == null
                && tcPr.getCnfStyle() == null && tcPr.getGridSpan() == null
                && tcPr.getHideMark() == null && tcPr.getHMerge() == null
                && tcPr.getNoWrap() == null && tcPr.getShd() == null
                && tcPr.getTcBorders() == null && tcPr.getTcFitText() == null
                && tcPr.getTcMar() == null && tcPr.getTcPrChange() == null
                && tcPr.getTcW() == null && tcPr.getTextDirection() == null
                && tcPr.getVAlign() == null && tcPr.getVMerge() == null) {
            return true;
        }
        return false;
    }
}
