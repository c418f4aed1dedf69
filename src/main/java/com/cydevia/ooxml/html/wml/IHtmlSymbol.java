/*
 * Describes a node of the HTML tree being converted to WordprocessingML. Besides the writing
 * behaviour inherited from IWmlWriter, a node reports its HTML tag and has one add method for each
 * kind of child: body, paragraphs, headings, text, spans, captions, divs, anchors, breaks, rules,
 * lists, images, table parts, and work item headings and divs. Code building the tree can
 * therefore hand each child to its parent through the method for the child's type. Every node also
 * exposes the shared HtmlContext.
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

public interface IHtmlSymbol extends IWmlWriter {

    /**
     * The HTMLEnum constant for the element this node represents.
     */
    HTMLEnum getTag();

    void addBody(BodyNode body);

    void addParagraph(ParagraphNode paragraph);

    void addHeading(HeadingNode heading);

    void addText(TextNode text);

    void addSpan(SpanNode span);

    void addCaption(@NotNull CaptionNode caption);

    void addDiv(DivNode div);

    void addAnchor(AnchorNode anchor);

    void addBr(BreakNode br);

    void addHr(HrNode hr);

    void addUl(UnorderedListNode ul);

    void addOl(OrderedListNode ol);

    void addLi(ListItemNode li);

    void addImg(ImageNode image);

    void addTable(TableNode table);

    void addTHead(TableHeadNode head);

    void addTBody(TableBodyNode tBody);

    void addTFoot(TableFootNode tFoot);

    void addTr(TableRowNode row);

    void addTd(TableDataCellNode cell);

    void addTh(TableHeaderCellNode headerCell);

    void addWorkItemHeading(WorkItemHeadingNode workItemHeading);

    void addWorkItem(WorkItemDivNode workItem);

    /**
     * Declared non-null, so each implementation must hold a context; nodes built on one context
     * share its caches and counter.
     */
    @NotNull
    HtmlContext getContext();

}
