/*
 * Supplies a no-op base for INodeVisitor. Every visit method, whether for parsed HTML nodes or for
 * decorators, writers and comments, returns true and does nothing else, so a concrete visitor
 * overrides only the node types it handles. The class also holds two pieces of state. One is a
 * descendant flag, fixed at construction and read through isDescendant. The other is an
 * HtmlContext that code in the same package injects through setContext after construction.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.html.AnchorNode;
import com.cydevia.ooxml.html.BodyNode;
import com.cydevia.ooxml.html.BreakNode;
import com.cydevia.ooxml.html.CaptionNode;
import com.cydevia.ooxml.html.CommentNode;
import com.cydevia.ooxml.html.DivNode;
import com.cydevia.ooxml.html.HrNode;
import com.cydevia.ooxml.html.HtmlNode;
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
import com.cydevia.ooxml.html.decorator.FieldDecorator;
import com.cydevia.ooxml.html.decorator.FieldsContainerDecorator;
import com.cydevia.ooxml.html.decorator.HTMLBlockDecorator;
import com.cydevia.ooxml.html.decorator.LinkDecorator;
import com.cydevia.ooxml.html.decorator.TOCWriter;
import com.cydevia.ooxml.html.decorator.TOFWriter;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNodeVisitor implements INodeVisitor {

    /**
     * Final, so a visitor cannot switch modes once it is created.
     */
    private final boolean descendant;

    public AbstractNodeVisitor() {
        // The no-arg constructor leaves the flag true; passing false to the other constructor
        // gives the opposite setting.
        this.descendant = true; // default behavior
    }

    public AbstractNodeVisitor(boolean descendant) {
        this.descendant = descendant;
    }

    /**
     * The flag is only stored and reported here; what it changes depends on the code that drives
     * the visit.
     */
    @Override
    public boolean isDescendant() {
        return descendant;
    }

    /**
     * Returning true is the uniform default, so an unmodified visitor gives the same answer for
     * every node kind.
     */
    @Override
    public boolean visitHtml(HtmlNode htmlNode) {
        return true;
    }

    @Override
    public boolean visitBody(BodyNode bodyNode) {
        return true;
    }

    @Override
    public boolean visitAnchor(AnchorNode anchorNode) {
        return true;
    }

    @Override
    public boolean visitBr(BreakNode breakNode) {
        return true;
    }

    @Override
    public boolean visitDiv(DivNode divNode) {
        return true;
    }

    @Override
    public boolean visitHr(HrNode hrNode) {
        return true;
    }

    @Override
    public boolean visitImg(ImageNode imageNode) {
        return true;
    }

    @Override
    public boolean visitLi(ListItemNode liNode) {
        return true;
    }

    @Override
    public boolean visitOl(OrderedListNode orderedListNode) {
        return true;
    }

    @Override
    public boolean visitParagraph(ParagraphNode paragraphNode) {
        return true;
    }

    @Override
    public boolean visitSpan(SpanNode spanNode) {
        return true;
    }

    @Override
    public boolean visitText(TextNode textNode) {
        return true;
    }

    @Override
    public boolean visitUl(UnorderedListNode unorderedListNode) {
        return true;
    }

    @Override
    public boolean visitWorkItem(WorkItemDivNode node) { return true; }

    @Override
    public boolean visitTable(TableNode tableNode) {
        return true;
    }

    @Override
    public boolean visitTHead(TableHeadNode tableHeadNode) {
        return true;
    }

    @Override
    public boolean visitTBody(TableBodyNode tableBodyNode) {
        return true;
    }

    @Override
    public boolean visitTFoot(TableFootNode tableFootNode) {
        return true;
    }

    @Override
    public boolean visitTr(TableRowNode trNode) {
        return true;
    }

    @Override
    public boolean visitTd(TableDataCellNode tdNode) {
        return true;
    }

    @Override
    public boolean visitTh(TableHeaderCellNode thNode) {
        return true;
    }

    /**
     * From here on, the visitor also accepts decorators and writers: fields, field containers, SDT
     * blocks, HTML blocks, links, and TOC and TOF writers. A single visitor can thus walk content
     * that mixes these with plain HTML nodes.
     */
    @Override
    public boolean visitField(FieldDecorator fieldDecorator) {
        return true;
    }

    @Override
    public boolean visitFieldsContainer(FieldsContainerDecorator fieldsContainerDecorator) {
        return true;
    }

    @Override
    public boolean visitSdtBlock(SdtBlockWriter node) { return true;
    }

    @Override
    public boolean visitWorkItemHeading(WorkItemHeadingNode node) { return true;
    }

    /**
     * Comment nodes get the same pass-through default as every other node.
     */
    @Override
    public boolean visitComment(CommentNode commentNode) {
        return true;
    }

    @Override
    public boolean visitCaption(CaptionNode captionNode) { return true; }

    @Override
    public boolean visitHTMLBlock(HTMLBlockDecorator htmlBlockDecorator) { return true; }

    @Override
    public boolean visitLink(LinkDecorator linkDecorator) { return true; }

    @Override
    public boolean visitTOC(TOCWriter tocWriter) { return true; }
    @Override
    public boolean visitTOF(TOFWriter tofWriter) { return true; }

    /**
     * The context is null until setContext runs, so a subclass that reads it in its constructor,
     * or before injection, sees null.
     */
    protected HtmlContext context;
    /**
     * Package-private, so only classes in this package can inject the context; a later call
     * replaces the earlier one.
     */
    void setContext(@NotNull HtmlContext context){
        this.context = context;
    }
}
