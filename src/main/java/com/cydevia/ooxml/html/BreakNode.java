/*
 * Represents an HTML line break and writes it into a run as a w:br element, or as a page break
 * once setPageBreak has been called. accept reports the node to the visitor and does not descend
 * into children.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.docx4j.wml.Br;
import org.docx4j.wml.R;
import org.docx4j.wml.STBrType;
import org.jetbrains.annotations.NotNull;

public class BreakNode extends AbstractHtmlSymbol {
    private static final String BR = "br";

    private boolean pageBreak;

    public BreakNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.BR;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        visitor.visitBr(this);
    }

    /**
     * Without a type the br is a plain line break. The page type is set only when pageBreak is
     * true.
     */
    @Override
    protected void writeRImpl(R run) {
        Br br = getFactory().createBr();
        if (pageBreak) {
            br.setType(STBrType.PAGE);
        }
        run.getRunContent().add(getWrappedBr(br));
    }

    /**
     * Wraps the Br as a w:br JAXB element so that it can be added to run content.
     */
    private static JAXBElement<Br> getWrappedBr(Br br) {
        return new JAXBElement<Br>(
                new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", BR), Br.class, br);
    }

    public void setPageBreak() {
        pageBreak = true;
    }

}
