/*
 * Represents an HTML tbody section. Table writing comes from AbstractTableSectionNode; this class
 * only supplies the TBODY tag and sends visitors to visitTBody, going on only when that returns
 * true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class TableBodyNode extends AbstractTableSectionNode {
    public TableBodyNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.TBODY;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTBody(this)) {
            acceptNext(visitor);
        }
    }
}
