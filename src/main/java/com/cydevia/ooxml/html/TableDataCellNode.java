/*
 * Represents an HTML td cell. Cell writing comes from AbstractTableCellNode; this class reports
 * the TD tag, says it is not a header cell, and sends visitors to visitTd, going on only when that
 * returns true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class TableDataCellNode extends AbstractTableCellNode {
    public TableDataCellNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.TD;
    }

    @Override
    boolean isHeaderCell() {
        return false;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTd(this)) {
            acceptNext(visitor);
        }
    }
}
