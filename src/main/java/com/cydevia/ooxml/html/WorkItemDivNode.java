/*
 * Writes an HTML div that stands for a work item into the main document part as a block-level
 * content control. When a module work item reference is set, writeMainDocumentPartImpl first
 * indents the div's top-level paragraphs and tables by the item's level. It then writes the
 * PermWriter, an SdtBlock built from the node's property and content writers, and the PermWriter
 * again. Without a reference, nothing is written to the main document. The control's lock comes
 * from getWorkItemLock, which combines the context lock flag, whether the description field is
 * editable and whether the reference is external.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.api.IWorkItemNode;
import com.cydevia.ooxml.html.decorator.FieldDecorator;
import com.cydevia.ooxml.html.wml.AbstractNodeVisitor;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.writer.PermWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Work Item Node
 */
public class WorkItemDivNode extends DivNode implements IWorkItemNode {

    /**
     * Indent step per work item level, in twentieths of a point; level 3 gives 3 × 560 = 1680.
     */
    public static final int BASE_SPACING = 560; // dxa

    private static final String SPACING_TYPE = "dxa";

    public static final String KEY_DESCRIPTION = "description";
    private static final String WORK_ITEM_ALIAS = "Work Item";
    private static final String WORK_ITEM_TAG = "workItem";

    private ModuleWorkItemReference ref = null;
    /**
     * When false, level-based indentation is skipped even for items with a nonzero level.
     */
    private boolean indentation = true;

    public WorkItemDivNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public HTMLEnum getTag() {
        return HTMLEnum.DIV;
    }

    private boolean isWorkItem() {
        if (ref != null)
            return true;
        return false;
    }

    public WorkItemId getWorkItemId() {
        return ref != null ? ref.getWorkItemId() : null;
    }

    public void setWorkItemReference(ModuleWorkItemReference ref) {
        this.ref = ref;
    }

    @Nullable
    public ModuleWorkItemReference getModuleWorkItemReference() {
        return ref;
    }

    /**
     * Level 0 is returned both for a level-0 item and when no reference is set, and either way
     * writeMainDocumentPartImpl applies no indentation.
     */
    public int getWorkItemLevel() {
        return ref != null ? ref.getLevel() : 0;
    }

    public boolean isIndented() {
        return indentation;
    }

    public void setIndentation(boolean indentation) {
        this.indentation = indentation;
    }

    public void accept(INodeVisitor visitor) {
        if (visitor.visitWorkItem(this)) {
            acceptNext(visitor);
        }
    }

    /**
     * Indents top-level paragraphs by setting paragraph indentation. A table is indented as a
     * whole, so paragraphs and nested tables inside it are skipped while inTableScope is set.
     */
    void acceptLevel() {
        INodeVisitor visitor = new AbstractNodeVisitor() {

            private boolean inTableScope = false;

            @Override
            public boolean visitParagraph(ParagraphNode node) {
                if (!inTableScope) {
                    node.addProperty(getIndentationWriter(node));
                }
                return true;
            }

            @Override
            public boolean visitTable(TableNode node) {
                // Saving and restoring the previous flag means paragraphs that follow a top-level
                // table are indented again, while a nested table leaves the flag set for the rest
                // of its outer table.
                boolean outerTableScope = inTableScope;
                if (!outerTableScope) {
                    node.addProperty(getIndentationWriter(node));
                }
                inTableScope = true;
                node.acceptChildren(this);
                inTableScope = outerTableScope;
                // Children were already walked above, so returning false keeps accept from walking
                // them a second time.
                return false;
            }
        };
        acceptChildren(visitor);
    }

    IWmlWriter getIndentationWriter(IWmlWriter parent) {
        return new AbstractWmlWriter(parent, context) {
            @Override
            public void writePPrImpl(PPr pPr) {
                writeIndentation(pPr);
            }

            @Override
            public void writeTblPrImpl(TblPr tblPr) {
                writeIndentation(tblPr);
            }
        };
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        if (isWorkItem()) {
            // Indentation writers are attached to the child paragraphs and tables here, before
            // writeWorkItemBlock makes those children write their output.
            if (getWorkItemLevel() != 0 && indentation)
                acceptLevel();

            // The same PermWriter is written on both sides of the work item block, so its output
            // surrounds the block in the document.
            PermWriter permWriter = new PermWriter(this, KEY_DESCRIPTION, ref, context);
            permWriter.writeMainDocumentPart(mdp);
            writeWorkItemBlock(mdp);
            permWriter.writeMainDocumentPart(mdp);
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
    }

    @Override
    protected void writeTcImpl(Tc tc) {
        // nothing to do
    }

    private void writeWorkItemBlock(MainDocumentPart mdp) {
        SdtBlock sdtBlock = getFactory().createSdtBlock();

        HtmlContext context = getContext();
        SdtPrWriter sdtPrWriter = new SdtPrWriter(this, context);
        sdtPrWriter.setTag(WORK_ITEM_TAG);
        sdtPrWriter.setAlias(WORK_ITEM_ALIAS);
        sdtPrWriter.setLock(getWorkItemLock(context, ref));

        addProperty(sdtPrWriter);
        List<IWmlWriter> properties = getProperties();
        // An SdtPr is created and set on the block only when at least one property writer is
        // present.
        if (properties.size() != 0) {
            SdtPr sdtPr = getFactory().createSdtPr();
            for (IWmlWriter writer : properties) {
                writer.writeSdtPr(sdtPr);
            }
            sdtBlock.setSdtPr(sdtPr);
        }

        SdtContentBlock sdtContentBlock = getFactory().createSdtContentBlock();

        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeSdtContentBlock(sdtContentBlock);
        }
        sdtBlock.setSdtContent(sdtContentBlock);

        mdp.addObject(sdtBlock);
    }

    public static STLock getWorkItemLock(HtmlContext context, ModuleWorkItemReference ref) {
        // Gives SDT_CONTENT_LOCKED only when the context is not locked and either the description
        // field is not editable for the reference or the reference is external. For example, an
        // unlocked context with an editable, non-external item gets SDT_LOCKED, and a locked
        // context gets SDT_LOCKED whatever the reference.
        boolean locked = !context.isLocked() && (!context.isFieldEditable(KEY_DESCRIPTION, ref) || (ref != null && ref.isExternal()));
        return locked ? STLock.SDT_CONTENT_LOCKED : STLock.SDT_LOCKED;
    }

    void writeIndentation(PPr pPr) {
        // do not override indentation for lists
        if (pPr.getNumPr() != null) {
            return;
        }

        PPrBase.Ind ind = getFactory().createPPrBaseInd();
        // Left indent in dxa, e.g. level 2 gives 2 × 560 = 1120; any indentation already set on
        // the paragraph is replaced.
        ind.setLeft(BigInteger.valueOf(getWorkItemLevel() * BASE_SPACING));
        pPr.setInd(ind);
    }

    void writeIndentation(TblPr tblPr) {
        Jc justify = getFactory().createJc();
        justify.setVal(JcEnumeration.LEFT);

        TblWidth width = getFactory().createTblWidth();
        // The table is left-justified and shifted by the same level-based amount as paragraphs,
        // with the width typed as dxa.
        width.setW(BigInteger.valueOf(getWorkItemLevel() * BASE_SPACING));
        width.setType(SPACING_TYPE);

        tblPr.setJc(justify);
        tblPr.setTblInd(width);
    }

    /**
     * Field decorators are handed to addWriterToFirstParagraph, with this div as the starting
     * node.
     */
    public void addField(FieldDecorator field) {
        addWriterToFirstParagraph(this, field);
    }
}
