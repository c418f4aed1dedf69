/*
 * Wraps this symbol's own properties and content in a rich-text block content control when it is
 * written into a paragraph. writePImpl builds the control through writeLink and hands the
 * paragraph to it, so the control rather than this symbol produces the output. The control's tag
 * comes from setDocumentLink, and its first content item is a text field that carries the string
 * passed to setParams.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.List;

import org.docx4j.wml.P;
import org.jetbrains.annotations.NotNull;

public class LinkDecorator extends AbstractHtmlSymbol {

    private final String ALIAS = "";
    private final String PARAMS = "params";
    private String params;
    /**
     * Defaults to the work-item tag; setDocumentLink(true) switches it to "documentLink" and false
     * switches it back.
     */
    private String sdtTag = "workItemLink";

    public LinkDecorator(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.UNKNOWN;
    }

    public void setDocumentLink(boolean documentLink) {
        this.sdtTag = documentLink ? "documentLink" : "workItemLink";
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        // Child symbols are visited only when the visitor's visitLink returns true.
        if (visitor.visitLink(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writePImpl(P paragraph) {
        SdtBlockWriter decorator = writeLink();
        decorator.writeP(paragraph);
    }

    private SdtBlockWriter writeLink() {
        SdtBlockWriter sdtBlock = new SdtBlockWriter(this, context);
        SdtPrWriter sdtPr = new SdtPrWriter(sdtBlock, context);
        sdtPr.setAlias(ALIAS);
        sdtPr.setTag(sdtTag);
        sdtPr.setType(WmlComponent.WmlComponentType.RTF);
        sdtBlock.addProperty(sdtPr);
        // Added before the copied content, so the params field always comes first in the control;
        // a null params is passed through unchanged.
        FieldDecorator field = new FieldDecorator(null, PARAMS, null, WmlComponent.WmlComponentType.TEXT, Boolean.TRUE, null, params, context);
        sdtBlock.addContent(field);

        // This symbol's properties are appended after the control's own property writer, in list
        // order.
        List<IWmlWriter> properties = getProperties();
        for (IWmlWriter writer : properties) {
            sdtBlock.addProperty(writer);
        }

        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            sdtBlock.addContent(writer);
        }
        return sdtBlock;
    }

}
