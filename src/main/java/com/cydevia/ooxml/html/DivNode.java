/*
 * Represents an HTML div as a plain container that adds no markup of its own. For the main
 * document part, a content-control block or a table cell, it passes the target to each child in
 * order. accept descends into the children only when visitDiv returns true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class DivNode extends AbstractHtmlSymbol {
    public DivNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.DIV;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitDiv(this)) {
            acceptNext(visitor);
        }
    }

    /**
     * Children write straight into the main document part, so their blocks sit at the div's level
     * with no wrapper.
     */
    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeMainDocumentPart(mdp);
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeSdtContentBlock(sdtContentBlock);
        }
    }

    /**
     * In a table cell each child writes into the same cell, one after another.
     */
    @Override
    protected void writeTcImpl(Tc tc) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.writeTc(tc);
        }
    }
}
