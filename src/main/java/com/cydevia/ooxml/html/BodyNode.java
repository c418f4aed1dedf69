/*
 * Writes the HTML body into the main document, replacing the block content the document body held.
 * Before clearing, it keeps the section properties of the first paragraph that carries them. It
 * also makes sure the body has its own section properties, filling in default page size and
 * margins from PageDimensions. Each child then writes into the main document part. A final
 * paragraph carrying the kept section properties is appended so that the section outlives the
 * clear. For comments and content-control blocks the node only forwards the target to each child.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.List;

import org.docx4j.model.structure.PageDimensions;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SectPr;
import org.jetbrains.annotations.NotNull;

public class BodyNode extends AbstractHtmlSymbol {

    /**
     * Paragraph-level section properties taken from the old body, replaced on every
     * writeDocumentImpl call. When null, no trailing section paragraph is added.
     */
    private SectPr sectPr = null;
    
    public BodyNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.BODY;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitBody(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeCommentImpl(Comments.Comment comment) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeComment(comment);
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeSdtContentBlock(sdtContentBlock);
        }
    }

    @Override
    protected void writeDocumentImpl(Document document) {
        WordprocessingMLPackage wordMLPackage = getPackage();
        MainDocumentPart mdp = wordMLPackage.getMainDocumentPart();

        List<IWmlWriter> content = getContent();
        Body body = document.getBody();
        // Must run before the children write, because it reads and then clears the body's existing
        // blocks. Clearing afterwards would wipe the children's output.
        initializeBody(body);
        
        for (IWmlWriter writer : content) {
            writer.writeMainDocumentPart(mdp);
        }
        
        insertSectionParagraph(mdp);
    }

    /**
     * The paragraph section is captured before the clear on the last line, because that clear
     * discards the paragraph that held it.
     */
    private void initializeBody(Body body) {
        initializeParagraphSection(body);
        initializeBodySection(body);
        body.getEGBlockLevelElts().clear();
    }
    
    private void insertSectionParagraph(MainDocumentPart mdp) {
        if (sectPr != null) {
            P paragraph = getFactory().createP();
            PPr pPr = getFactory().createPPr();
            pPr.setSectPr(sectPr);
            paragraph.setPPr(pPr);
            mdp.addObject(paragraph);
        }
    }    
    
    private void initializeParagraphSection(Body body) {
        sectPr = getFirstSectionProperties(body);
    }    
    
    /**
     * Only fills in a missing body-level sectPr and keeps an existing one unchanged.
     */
    private void initializeBodySection(Body body) {
        SectPr sectPr = body.getSectPr();
        if (sectPr == null) {
            sectPr = getFactory().createSectPr();
            PageDimensions page = new PageDimensions();
            sectPr.setPgSz(page.createPgSize());
            sectPr.setPgMar(page.createPgMar());
            body.setSectPr(sectPr);
        }
    }    
    
    /**
     * Scans block-level elements in order and returns the first paragraph-level sectPr.
     * Non-paragraph blocks are skipped, and a null body gives null.
     */
    private SectPr getFirstSectionProperties(Body body) {
        if (body != null) {
            for (Object block : body.getEGBlockLevelElts()) {
                if (!(block instanceof P)) {
                    continue;
                }
                PPr pPr = ((P) block).getPPr();
                if (pPr != null) {
                    SectPr sectPr = pPr.getSectPr();
                    if (sectPr != null) {
                        return sectPr;
                    }
                }
            }
        }

        return null;
    }
}
