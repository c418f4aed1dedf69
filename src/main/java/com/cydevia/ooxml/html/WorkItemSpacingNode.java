/*
 * Writes a work item spacing element into a paragraph by wrapping this node's property and content
 * writers in a rich-text content control. The control is tagged workItemSpacing, has no alias and
 * is content-locked.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;

import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.STLock;
import org.jetbrains.annotations.NotNull;

public class WorkItemSpacingNode extends AbstractHtmlSymbol {

    public WorkItemSpacingNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    protected void writePImpl(P paragraph) {
        SdtBlockWriter decorator = writeFieldsContainer();
        // A new SdtBlockWriter is built on every call, so repeated writes share no block state.
        decorator.writeP(paragraph);
    }

    private SdtBlockWriter writeFieldsContainer() {
        SdtBlockWriter sdtBlock = new SdtBlockWriter(this, context);
        // The SdtPrWriter is added to the block before any of the node's own property writers.
        SdtPrWriter sdtPr = new SdtPrWriter(sdtBlock, context);
        sdtPr.setAlias(null);
        sdtPr.setTag("workItemSpacing");
        sdtPr.setLock(STLock.SDT_CONTENT_LOCKED);
        sdtPr.setType(WmlComponent.WmlComponentType.RTF);
        sdtBlock.addProperty(sdtPr);

        List<IWmlWriter> properties = getProperties();
        for (IWmlWriter node : properties) {
            sdtBlock.addProperty(node);
        }

        List<IWmlWriter> content = getContent();
        for (IWmlWriter node : content) {
            sdtBlock.addContent(node);
        }

        return sdtBlock;
    }
}
