/*
 * Gives HTML symbols a default for every child-adding method of IHtmlSymbol. Each typed add call,
 * whether for a paragraph, a table row or a work item, forwards to the single addContent inherited
 * from AbstractWmlWriter. By default, any child type is therefore accepted and stored the same
 * way. A subclass can override one add method to treat that child type specially while the others
 * keep the generic path. getTag reports UNKNOWN unless a subclass names its own tag.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.html.AnchorNode;
import com.cydevia.ooxml.html.BodyNode;
import com.cydevia.ooxml.html.BreakNode;
import com.cydevia.ooxml.html.CaptionNode;
import com.cydevia.ooxml.html.DivNode;
import com.cydevia.ooxml.html.HrNode;
import com.cydevia.ooxml.html.ImageNode;
import com.cydevia.ooxml.html.ListItemNode;
import com.cydevia.ooxml.html.OrderedListNode;
import com.cydevia.ooxml.html.ParagraphNode;
import com.cydevia.ooxml.html.SpanNode;
import com.cydevia.ooxml.html.TableBodyNode;
import com.cydevia.ooxml.html.TableDataCellNode;
import com.cydevia.ooxml.html.TableFootNode;
import com.cydevia.ooxml.html.TableHeadNode;
import com.cydevia.ooxml.html.TableHeaderCellNode;
import com.cydevia.ooxml.html.TableNode;
import com.cydevia.ooxml.html.TableRowNode;
import com.cydevia.ooxml.html.TextNode;
import com.cydevia.ooxml.html.UnorderedListNode;
import com.cydevia.ooxml.html.WorkItemDivNode;
import com.cydevia.ooxml.html.WorkItemHeadingNode;
import com.cydevia.ooxml.html.style.HeadingNode;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractHtmlSymbol extends AbstractWmlWriter implements IHtmlSymbol {
    /**
     * Parent and context go straight to the writer base. The parent can be null, as
     * AbstractStyleSymbol's one-argument constructor shows, while the context must be non-null.
     */
    public AbstractHtmlSymbol(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent,  context);
    }

    /**
     * UNKNOWN is the answer for every subclass that does not name its own tag, so tag-based checks
     * cannot tell such symbols apart.
     */
    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.UNKNOWN;
    }

    @Override
    public void addBody(BodyNode node) {
        addContent(node);
    }

    @Override
    public void addParagraph(ParagraphNode node) {
        addContent(node);
    }

    @Override
    public void addHeading(HeadingNode node) {
        // Headings come from the style package but are added like any other child.
        addContent(node);
    }

    @Override
    public void addText(TextNode node) {
        addContent(node);
    }

    @Override
    public void addSpan(SpanNode node) {
        addContent(node);
    }

    @Override
    public void addCaption(@NotNull CaptionNode node) {
        addContent(node);
    }

    @Override
    public void addDiv(DivNode node) {
        addContent(node);
    }

    @Override
    public void addAnchor(AnchorNode node) {
        addContent(node);
    }

    @Override
    public void addBr(BreakNode node) {
        addContent(node);
    }

    @Override
    public void addHr(HrNode node) { addContent(node);
    }

    @Override
    public void addUl(UnorderedListNode node) {
        addContent(node);
    }

    @Override
    public void addOl(OrderedListNode node) {
        addContent(node);
    }

    @Override
    public void addLi(ListItemNode node) {
        addContent(node);
    }

    @Override
    public void addImg(ImageNode node) {
        addContent(node);
    }

    @Override
    public void addTable(TableNode node) {
        addContent(node);
    }

    @Override
    public void addTHead(TableHeadNode node) {
        addContent(node);
    }

    @Override
    public void addTBody(TableBodyNode node) {
        addContent(node);
    }

    @Override
    public void addTFoot(TableFootNode node) {
        addContent(node);
    }

    @Override
    public void addTr(TableRowNode node) {
        addContent(node);
    }

    @Override
    public void addTd(TableDataCellNode node) {
        addContent(node);
    }

    /**
     * Header cells take the same route as data cells; nothing distinguishes th from td at this
     * level.
     */
    @Override
    public void addTh(TableHeaderCellNode node) { addContent(node); }

    @Override
    public void addWorkItem(WorkItemDivNode node) { addContent(node); }

    @Override
    public void addWorkItemHeading(WorkItemHeadingNode node) { addContent(node);
    }
}
