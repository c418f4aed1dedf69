/*
 * Represents an HTML th cell. Cell writing comes from AbstractTableCellNode; this class reports
 * the TH tag, says it is a header cell, and sends visitors to visitTh, going on only when that
 * returns true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class TableHeaderCellNode extends AbstractTableCellNode {
    public TableHeaderCellNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.TH;
    }

    @Override
    boolean isHeaderCell() {
        return true;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTh(this)) {
            acceptNext(visitor);
        }
    }
}
