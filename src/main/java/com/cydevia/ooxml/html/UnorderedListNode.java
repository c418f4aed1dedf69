/*
 * List node for an HTML ul; visitors are routed to visitUl, and the walk continues past it only
 * when that call returns true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.NumberingFormat;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class UnorderedListNode extends AbstractListNode {

    public UnorderedListNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public HTMLEnum getTag() {
        return HTMLEnum.UL;
    }

    public void accept(INodeVisitor visitor) {
        if (visitor.visitUl(this)) {
            acceptNext(visitor);
        }
    }

    /**
     * Supplies the unordered numbering format to the inherited list handling.
     */
    @Override
    NumberingFormat getNumberingFormat() {
        return NumberingFormat.UNORDERED;
    }
}
