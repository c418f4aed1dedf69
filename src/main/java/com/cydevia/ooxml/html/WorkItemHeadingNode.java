/*
 * Holds a work item heading as one content writer, plus an optional title text and a list of field
 * writers. It writes to the main document only when both a content writer and a work item id are
 * set. At write time the field writers, and then a span wrapping the title, are added to the
 * content writer, which then writes itself. Visitors descend only into the content writer, so the
 * title and fields are not visited.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.jetbrains.annotations.NotNull;

public class WorkItemHeadingNode extends AbstractHtmlSymbol implements IHeadingNode {

    private WorkItemId workItemId = null;
    private TextNode title = null;
    private List<IWmlWriter> fields = null;
    private IWmlWriter content = null;

    public WorkItemHeadingNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    public HTMLEnum getTag() {
        return HTMLEnum.UNKNOWN;
    }

    private boolean isWorkItem() {
        if (workItemId != null)
            return true;
        return false;
    }

    public void setWorkItemId(WorkItemId workItemId) {
        this.workItemId = workItemId;
    }

    public WorkItemId getWorkItemId() {
        return workItemId;
    }

    @Override
    public void setContent(String content) {
        // The title is kept apart from the content and is wrapped in a span only when the heading
        // is written.
        TextNode node = new TextNode(this, context);
        node.setContent(content);
        title = node;
    }

    public void accept(INodeVisitor visitor) {
        if (visitor.visitWorkItemHeading(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    public void acceptChildren(INodeVisitor visitor) {
        if (content != null) {
            content.accept(visitor);
        }
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        if (content != null && isWorkItem()) { // do not write empty heading blocks
            writeHeadingBlock(mdp);
        }
    }

    private void writeHeadingBlock(MainDocumentPart mdp) {
        if (fields != null) {
            for (IWmlWriter writer : fields) {
                content.addContent(writer);
            }
        }
        if (title != null) {
            SpanNode spanNode = new SpanNode(this, context);
            // The title is re-parented to the new span before being added as its text.
            title.setParent(spanNode);
            spanNode.addText(title);
            content.addContent(spanNode);
        }
        content.writeMainDocumentPart(mdp);
    }

    @Override
    public void addProperty(IWmlWriter node) {
        // The field list is created lazily, so it stays null when no field is added and
        // writeHeadingBlock then skips it.
        if (fields == null) {
            fields = new ArrayList<IWmlWriter>();
        }
        fields.add(node);
    }

    @Override
    public void addContent(IWmlWriter node) {
        // Each call replaces the previous content writer, so only the last one set is written.
        content = node;
    }
}
