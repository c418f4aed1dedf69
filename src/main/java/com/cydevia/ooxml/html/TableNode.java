/*
 * Turns an HTML table into a docx4j Tbl and adds it to a table cell, the main document or a
 * content control block. Writing first inserts a writer that points the table at a shared table
 * style, which is created in the document styles on first use. Property writers then fill tblPr,
 * and content writers, the table's sections and rows, fill the table. Background colour and width
 * writers are dropped from the property list once the table properties are written.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.style.BackgroundColorNode;
import com.cydevia.ooxml.html.style.WidthNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;
import com.cydevia.ooxml.wml.StyleInspector;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class TableNode extends AbstractHtmlSymbol {
    /**
     * The style is both looked up and created under this id, so every table written here shares
     * one style.
     */
    private static final String CYDEVIA_TABLE_NORMAL_STYLE_ID = "CydeviaTableNormal";
    /**
     * Sets tblStyle to CydeviaTableNormal and creates that style on first use.
     */
    private IWmlWriter writer = new AbstractWmlWriter(this, this.context) {
        @Override
        public void writeTblPrImpl(TblPr tblPr) {
            CTTblPrBase.TblStyle tblStyle = getFactory().createCTTblPrBaseTblStyle();
            // The style lookup runs at write time, so the style is created only once a non-empty
            // table is written.
            tblStyle.setVal(TableNode.this.createOrGetCydeviaTableStyle().getStyleId());
            tblPr.setTblStyle(tblStyle);
        }
    };
    private String topLevelId;

    private Style createOrGetCydeviaTableStyle() {
        StyleInspector styleInspector = getContext().getStyleInspector();
        Style style = styleInspector.getStyle(CYDEVIA_TABLE_NORMAL_STYLE_ID);
        // Created once; later calls find the style by id and return the existing one.
        if (style == null) {
            Style defaultTableStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.TABLE);
            // Based on the document's default table style when there is one, otherwise on no
            // style.
            String basedOn = defaultTableStyle != null ? defaultTableStyle.getStyleId() : null;
            style = styleInspector.createStyle(CYDEVIA_TABLE_NORMAL_STYLE_ID, StyleInspector.StyleType.TABLE, basedOn, null, 0, this);
            PPr pPr = getFactory().createPPr();
            style.setPPr(pPr);
            PPrBase.Spacing spacing = getFactory().createPPrBaseSpacing();
            pPr.setSpacing(spacing);
            // Paragraphs in these tables get no space after and single spacing, since 240 with the
            // auto rule is one line.
            spacing.setAfter(BigInteger.ZERO);
            spacing.setLine(BigInteger.valueOf(240));
            spacing.setLineRule(STLineSpacingRule.AUTO);
        }
        return style;
    }

    public TableNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public void setTopLevelId(String topLevelId) {
        this.topLevelId = topLevelId;
    }

    public String getTopLevelId() {
        return topLevelId;
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.TABLE;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTable(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeTcImpl(Tc tc) {
        Tbl table = writeTableInternal();
        tc.getEGBlockLevelElts().add(table);
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        Tbl table = writeTableInternal();
        mdp.addObject(table);
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        Tbl table = writeTableInternal();
        sdtContentBlock.getEGContentBlockContent().add(table);
    }

    private Tbl writeTableInternal() {
        Tbl table = getFactory().createTbl();
        List<IWmlWriter> content = getContent();
        // An empty table is returned bare, with no tblPr, and the style writer is not added.
        if (content.size() != 0) {
            List<IWmlWriter> properties = getProperties();
            List<IWmlWriter> notInheritableProps = new ArrayList<>();

            // Inserted first, so that later property writers can replace what it sets in tblPr.
            properties.add(0, this.writer);
            if (properties.size() != 0) {
                TblPr tblPr = getFactory().createTblPr();
                for (IWmlWriter writer : properties) {
                    // Background colour and width still write into tblPr here, but they are
                    // collected for removal.
                    if (writer instanceof BackgroundColorNode || writer instanceof WidthNode) {
                        notInheritableProps.add(writer);
                    }
                    writer.writeTblPr(tblPr);
                }
                table.setTblPr(tblPr);
            }
            // Removed before the content is written, so they are no longer in this node's property
            // list while rows and cells are written.
            getProperties().removeAll(notInheritableProps);
            for (IWmlWriter writer : content) {
                writer.writeTbl(table);
            }
            return table;
        }
        return table;
    }
}
