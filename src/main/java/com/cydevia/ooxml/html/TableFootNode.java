/*
 * Represents an HTML tfoot section. Table writing comes from AbstractTableSectionNode; this class
 * only supplies the TFOOT tag and sends visitors to visitTFoot, going on only when that returns
 * true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class TableFootNode extends AbstractTableSectionNode {
    public TableFootNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.TFOOT;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTFoot(this)) {
            acceptNext(visitor);
        }
    }
}
