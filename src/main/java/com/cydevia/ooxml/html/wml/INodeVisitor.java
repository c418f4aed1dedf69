/*
 * Declares a visitor over the converter's node tree, with one visit method per concrete HTML node
 * type plus methods for the decorator and writer nodes (fields, field containers, HTML blocks,
 * links, SDT blocks, TOC and TOF writers). Every visit method takes its exact node type and
 * returns a boolean, and isDescendant is a separate query on the visitor itself. Nodes receive a
 * visitor through IWmlWriter.accept, and SimpleASTFlattener in this package implements every
 * method.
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

public interface INodeVisitor {

	/**
	 * SimpleASTFlattener answers true here without consulting any node state.
	 */
	boolean isDescendant();

	/**
	 * SimpleASTFlattener returns false from every visit method and walks children itself through
	 * acceptChildren.
	 */
	boolean visitHtml(HtmlNode node);

	boolean visitBody(BodyNode node);

	boolean visitParagraph(ParagraphNode node);

	boolean visitText(TextNode node);

	boolean visitSpan(SpanNode node);

	boolean visitDiv(DivNode node);

	boolean visitAnchor(AnchorNode node);

	boolean visitBr(BreakNode node);

	boolean visitHr(HrNode node);

	boolean visitUl(UnorderedListNode node);

	boolean visitOl(OrderedListNode node);

	boolean visitLi(ListItemNode node);

	boolean visitImg(ImageNode node);

	boolean visitTable(TableNode node);

	boolean visitTHead(TableHeadNode node);

	boolean visitTBody(TableBodyNode node);

	boolean visitTFoot(TableFootNode node);

	boolean visitTr(TableRowNode node);

	boolean visitTd(TableDataCellNode node);

	boolean visitTh(TableHeaderCellNode node);

	boolean visitWorkItem(WorkItemDivNode node);

	boolean visitWorkItemHeading(WorkItemHeadingNode node);

	boolean visitComment(CommentNode node);

	boolean visitCaption(CaptionNode node);

	/**
	 * The methods from here on take decorator and writer types rather than plain HTML nodes;
	 * SimpleASTFlattener prints no tag for any of them and only visits their children.
	 */
	boolean visitFieldsContainer(FieldsContainerDecorator node);

	boolean visitField(FieldDecorator node);

	boolean visitSdtBlock(SdtBlockWriter node);

	boolean visitHTMLBlock(HTMLBlockDecorator node);

	boolean visitLink(LinkDecorator node);

	boolean visitTOC(TOCWriter node);

	boolean visitTOF(TOFWriter node);

}
