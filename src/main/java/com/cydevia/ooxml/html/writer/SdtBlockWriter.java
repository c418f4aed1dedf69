/*
 * Writes a block-level content control into whichever container it is asked for: the main part, a
 * content block, a paragraph, a table cell or a comment. Each write calls createSdtBlock, which
 * builds a fresh block. Child property writers fill its properties, and child content writers fill
 * its content. accept continues to acceptNext only when the visitor's visitSdtBlock returns true.
 */
package com.cydevia.ooxml.html.writer;

import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;

import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class SdtBlockWriter extends AbstractWmlWriter {

    public SdtBlockWriter(IWmlWriter parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public void accept(INodeVisitor visitor) {
        // If visitSdtBlock returns false, acceptNext is not called.
        if (visitor.visitSdtBlock(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        SdtBlock sdtBlock = createSdtBlock();
        mdp.addObject(sdtBlock);
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        SdtBlock sdtBlock = createSdtBlock();
        sdtContentBlock.getEGContentBlockContent().add(sdtBlock);
    }

    @Override
    protected void writePImpl(P paragraph) {
        SdtBlock sdtBlock = createSdtBlock();
        paragraph.getParagraphContent().add(sdtBlock);
    }

    @Override
    protected void writeTcImpl(Tc tc) {
        SdtBlock sdtBlock = createSdtBlock();
        tc.getEGBlockLevelElts().add(sdtBlock);
    }

    @Override
    protected void writeCommentImpl(Comments.Comment comment) {
        SdtBlock sdtBlock = createSdtBlock();
        comment.getEGBlockLevelElts().add(sdtBlock);
    }

    /**
     * Each call creates a new block, so writing to two containers produces two independent copies
     * of the same children.
     */
    private SdtBlock createSdtBlock() {
        SdtBlock sdtBlock = getFactory().createSdtBlock();
        List<IWmlWriter> properties = getProperties();
        // With an empty property list the block gets no sdtPr at all, rather than an empty one.
        if (properties.size() != 0) {
            SdtPr sdtPr = getFactory().createSdtPr();
            for (IWmlWriter property : properties) {
                property.writeSdtPr(sdtPr);
            }
            sdtBlock.setSdtPr(sdtPr);
        }

        // The content element is always attached, even when there are no content writers, so the
        // block always has a content element, possibly empty.
        SdtContentBlock sdtContentBlock = getFactory().createSdtContentBlock();
        sdtBlock.setSdtContent(sdtContentBlock);
        List<IWmlWriter> content = getContent();
        // Children write in list order, each appending to the same content block.
        for (IWmlWriter writer : content) {
            writer.writeSdtContentBlock(sdtContentBlock);
        }
        return sdtBlock;
    }
}
