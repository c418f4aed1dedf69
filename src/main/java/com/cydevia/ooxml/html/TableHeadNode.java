/*
 * Represents an HTML thead section. Table writing comes from AbstractTableSectionNode; this class
 * only supplies the THEAD tag and sends visitors to visitTHead, going on only when that returns
 * true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class TableHeadNode extends AbstractTableSectionNode {
    public TableHeadNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.THEAD;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTHead(this)) {
            acceptNext(visitor);
        }
    }
}
