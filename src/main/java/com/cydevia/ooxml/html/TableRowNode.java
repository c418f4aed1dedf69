/*
 * Turns an HTML table row node into a WordprocessingML row. writeTblImpl appends a new Tr to the
 * table, lets the property writers fill a TrPr that is attached only when isTrPrEmpty finds
 * something in it, and then lets the content writers fill the row. addDivId then tags the row with
 * a divId from the RoundTripDataManager, keyed by the enclosing table's top-level id, so rows of
 * the same table resolve to the same WML id.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;
import com.cydevia.ooxml.wml.RoundTripDataManager;

import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.docx4j.wml.CTTrPrBase;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.jetbrains.annotations.NotNull;

public class TableRowNode extends AbstractHtmlSymbol {

    public TableRowNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public HTMLEnum getTag() {
        return HTMLEnum.TR;
    }

    public void accept(INodeVisitor visitor) {
        if (visitor.visitTr(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeTblImpl(Tbl tbl) {
        Tr tr = getFactory().createTr();
        // The row is added to the table before it is filled, and every later write changes this
        // same object.
        tbl.getEGContentRowContent().add(tr);
        List<IWmlWriter> content = getContent();
        // With no content, properties are skipped and no cells are written, but addDivId below
        // still runs, so an empty row can still carry a divId.
        if (content.size() != 0) {
            List<IWmlWriter> properties = getProperties();
            if (properties.size() != 0) {
                TrPr trProps = getFactory().createTrPr();
                for (IWmlWriter writer : properties) {
                    writer.writeTrPr(trProps);
                }
                if (!isTrPrEmpty(trProps)) {
                    tr.setTrPr(trProps);
                }
            }
            for (IWmlWriter writer : content) {
                writer.writeTr(tr);
            }
        }
        addDivId(tr);
    }

    private void addDivId(@NotNull Tr tr) {
        TrPr trPr = tr.getTrPr();
        if (trPr == null) {
            trPr = getFactory().createTrPr();
        }

        TableNode tableNode = null;

        // The table is looked up two levels up; a row whose grandparent is not a TableNode gets no
        // divId, and its TrPr is left unchanged.
        if (getParent() != null && getParent().getParent() instanceof TableNode) {
            tableNode = (TableNode) getParent().getParent();
        }

        String tableId = tableNode != null ? tableNode.getTopLevelId() : null;
        if (tableId != null) {
            CTTrPrBase.DivId divId = getFactory().createCTTrPrBaseDivId();
            RoundTripDataManager roundTripDataManager = getContext().getRoundTripDataManager();
            BigInteger wmlId = roundTripDataManager.getWmlId(tableId);

            // The first row of a table assigns the id under the table's tag name; later rows with
            // the same table id get the same id back from getWmlId.
            if (wmlId == null) {
                wmlId = roundTripDataManager.assignWmlId(tableId, tableNode.getTag().getTagName());
            }
            divId.setVal(wmlId);
            JAXBElement<CTTrPrBase.DivId> wrappedDivId = new JAXBElement<CTTrPrBase.DivId>(new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "divId"), CTTrPrBase.DivId.class, divId);

            trPr.getCnfStyleOrDivIdOrGridBefore().add(wrappedDivId);
            tr.setTrPr(trPr);
        }
    }

    /**
     * A TrPr counts as empty when its property list is null or empty and it has no del, ins or
     * trPrChange markers.
     */
    private boolean isTrPrEmpty(TrPr trPr) {
        if (trPr.getCnfStyleOrDivIdOrGridBefore() != null && !trPr.getCnfStyleOrDivIdOrGridBefore().isEmpty()
                || trPr.getDel() != null || trPr.getIns() != null || trPr.getTrPrChange() != null) {
            return false;
        }
        return true;
    }
}
