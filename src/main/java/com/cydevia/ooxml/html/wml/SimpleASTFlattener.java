/*
 * Renders a node tree as indented, HTML-like text with one tag or text line per row. Each tagged
 * node goes through appendNode, which prints an opening tag, visits the children with the indent
 * raised, then prints the closing tag. When a finished node equals targetNode, a caret underline
 * and an "Error in element" line follow, and the buffer length at that point is recorded so that
 * getResult cuts off everything printed afterwards. Decorator and writer nodes print nothing of
 * their own and pass straight to their children. The buffer, indent and targetLength persist
 * across visits, so reusing an instance appends to the earlier text.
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
import com.cydevia.ooxml.util.ModuleWorkItemReference;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SimpleASTFlattener implements INodeVisitor {

	/**
	 * The context's project id, captured at construction and used only to format work item
	 * references.
	 */
	@NotNull
	private final String moduleProjectId;

	/**
	 * The node whose closing tag receives the error marker; null means no marker and no
	 * truncation, because targetLength then stays -1.
	 */
	@Nullable
	private final IWmlWriter targetNode;

	@NotNull
	private final StringBuilder buffer = new StringBuilder();

	/**
	 * Current nesting depth; printIndent writes two spaces per level, so depth 3 gives six spaces.
	 */
	private int indent = 0;

	/**
	 * Buffer length just after the target's marker, or -1 while the target has not been closed.
	 */
	private int targetLength = -1;

	public SimpleASTFlattener(@NotNull HtmlContext context, @Nullable IWmlWriter targetNode) {
		this.moduleProjectId = context.getProjectId();
		this.targetNode = targetNode;
	}

	@Override
	public boolean isDescendant() {
		return true;
	}

	/**
	 * Returns the whole buffer when no target was reached; otherwise the text up to and including
	 * the marker. For example, with a td as target, the closing tr and table tags printed after
	 * the marker are dropped.
	 */
	@NotNull
	public String getResult() {
		return this.targetLength == -1 ? this.buffer.toString() : this.buffer.substring(0, targetLength);
	}

	private void printIndent() {
		int length = this.indent;
		for (int i = 0; i < length; i++) {
			buffer.append("  ");
		}
	}

	/**
	 * Joins attributes as key="value" pairs separated by single spaces and skips null values. Pair
	 * order follows the map's iteration, which for the HashMaps passed here is not fixed. If src
	 * is "a.png" and alt is null, only src="a.png" is written; if every value is null, the string
	 * is empty and the tag prints bare.
	 */
	private void appendNode(@NotNull AbstractHtmlSymbol node, @Nullable Map<String, String> attrs) {
		// This local builder shadows the output buffer field; it only collects the attribute text.
		StringBuilder buffer = new StringBuilder();
		if (attrs != null) {
			boolean first = true;
			for (Map.Entry<String, String> attr : attrs.entrySet()) {
				String value = attr.getValue();
				if (value != null) {
					if (!first) {
						buffer.append(' ');
					}
					buffer.append(attr.getKey()).append("=\"").append(value).append("\"");
					// The flag changes only after a pair is written, so skipped null values never
					// produce a leading or doubled space.
					first = false;
				}
			}
		}
		appendNode(node, node.getTag().getTagName(), buffer.toString());
	}

	private void appendNode(@NotNull AbstractHtmlSymbol node, @NotNull String tag, @Nullable String attrs) {
		printIndent();
		buffer.append('<').append(tag);

		// Both null and empty attribute strings leave the tag without the separating space.
		if (attrs != null && !"".equals(attrs)) {
			buffer.append(' ').append(attrs);
		}

		buffer.append('>').append('\n');

		// Raising the indent around the children puts nested tags and text one level deeper than
		// this tag.
		indent++;
		node.acceptChildren(this);
		indent--;

		printIndent();
		buffer.append('<').append('/').append(tag).append('>').append('\n');

		// The check runs after the closing tag, so the marker sits below the whole element, and
		// equals decides the match.
		if (targetNode != null && this.targetNode.equals(node)) {
			this.appendErrorDetails(tag);
			// Later output still goes into the buffer but is cut by getResult. If several nodes
			// match, the last one closed sets the length.
			this.targetLength = this.buffer.length();
		}
	}

	private void appendErrorDetails(@NotNull String tag) {
		printIndent();
		// The tag length plus three equals the width of the closing tag, so for "td" five carets
		// sit under "</td>".
		int length = tag.length() + 3;
		for (int i = 0; i < length; i++) {
			buffer.append('^');
		}
		buffer.append('\n');
		printIndent();
		// No newline follows; when a target is set, getResult ends exactly here.
		buffer.append("Error in element: ").append(tag);
	}

	/**
	 * Prints no attributes and uses the node's own tag name.
	 */
	private void appendNode(@NotNull AbstractHtmlSymbol node) {
		appendNode(node, node.getTag().getTagName(), null);
	}

	@Override
	public boolean visitHtml(HtmlNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitBody(BodyNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitParagraph(ParagraphNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitText(TextNode node) {
		// Text is printed bare on its own indented line, with no tag around it.
		printIndent();
		buffer.append(node.getText());
		buffer.append('\n');
		return false;
	}

	@Override
	public boolean visitSpan(SpanNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitDiv(DivNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitAnchor(AnchorNode node) {
		String url = node.getUrl();
		Map<String, String> attrs = new HashMap<>();
		// A null URL drops the attribute, because appendNode skips null values.
		attrs.put(HtmlUtils.ATTR_HREF, url);
		appendNode(node, attrs);
		return false;
	}

	@Override
	public boolean visitBr(BreakNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitHr(HrNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitUl(UnorderedListNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitOl(OrderedListNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitLi(ListItemNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitImg(ImageNode node) {
		String src = node.getSrc();
		String alt = node.getAlt();
		Map<String, String> attrs = new HashMap<>();
		attrs.put(HtmlUtils.ATTR_SRC, src);
		attrs.put(HtmlUtils.ATTR_ALT, alt);
		appendNode(node, attrs);
		return false;
	}

	@Override
	public boolean visitTable(TableNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTHead(TableHeadNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTBody(TableBodyNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTFoot(TableFootNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTr(TableRowNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTd(TableDataCellNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitTh(TableHeaderCellNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitWorkItem(WorkItemDivNode node) {
		ModuleWorkItemReference ref = node.getModuleWorkItemReference();
		// With a reference, its string becomes the attributes of a custom cydevia-workitem tag.
		// Otherwise the node's own tag is marked with is="cydevia-workitem".
		if (ref != null) {
			String params = ref.toString(moduleProjectId);
			appendNode(node, "cydevia-workitem", params);
		} else {
			Map<String, String> attrs = new HashMap<>();
			attrs.put("is", "cydevia-workitem");
			appendNode(node, attrs);
		}
		return false;
	}

	@Override
	public boolean visitWorkItemHeading(WorkItemHeadingNode node) {
		// Headings always print as cydevia-heading with no attributes, whatever the node's own
		// tag.
		appendNode(node, "cydevia-heading", null);
		return false;
	}

	@Override
	public boolean visitComment(CommentNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitCaption(CaptionNode node) {
		appendNode(node);
		return false;
	}

	@Override
	public boolean visitFieldsContainer(FieldsContainerDecorator node) {
		// Decorators and writers add neither a tag nor an indent level, so their children print as
		// if they sat directly inside the enclosing tag. The same holds for every visit method
		// below.
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitField(FieldDecorator node) {
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitSdtBlock(SdtBlockWriter node) {
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitHTMLBlock(HTMLBlockDecorator node) {
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitLink(LinkDecorator node) {
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitTOC(TOCWriter node) {
		node.acceptChildren(this);
		return false;
	}

	@Override
	public boolean visitTOF(TOFWriter node) {
		node.acceptChildren(this);
		return false;
	}
}
