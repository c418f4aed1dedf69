/*
 * Turns a commented HTML span into a Word comment. It adds a Comments.Comment to the package's
 * comments part and puts a commentReference run where the span is written. writeCommentInternal
 * runs before the inherited span writing, and it also adds the child comments from
 * createChildComment to this node's content. Each write takes a fresh id from the context's global
 * counter. An ignored node writes only the inherited span output.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.decorator.FieldDecorator;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.WordUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtContentBlock;
import org.jetbrains.annotations.NotNull;

public class CommentNode extends SpanNode implements ICommentNode {

    private static final String KEY_COMMENT_ID = "id";

    private XMLGregorianCalendar date;
    private String authorName;
    private String initials;
    private String moduleCommentId;

    /**
     * Symbol holding the comment body. When set, it gets a field carrying moduleCommentId in its
     * first paragraph and then writes itself into the Comment.
     */
    private IHtmlSymbol content = null;

    /**
     * Nested comments created through createChildComment. Each is parented to this node and shares
     * its context.
     */
    private List<CommentNode> children = new ArrayList<CommentNode>();
    /**
     * Once set, no Comment, reference run or child comment is produced.
     */
    private boolean isIgnored;

    public CommentNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public void accept(INodeVisitor visitor) {
        visitor.visitComment(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cydevia.ooxml.html.api.ICommentNode#getCommentId()
     */
    @Override
    public String getCommentId() {
        return moduleCommentId;
    }

    @Override
    public void setCommentId(String moduleCommentId) {
        this.moduleCommentId = moduleCommentId;
    }

    @Override
    public void setIgnored() {
        isIgnored = true;
    }

    @Override
    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    @Override
    public void setDate(XMLGregorianCalendar date) {
        this.date = date;
    }

    @Override
    public void setInitials(String initials) {
        this.initials = initials;
    }

    @Override
    public void setContent(IHtmlSymbol content) {
        this.content = content;
    }

    @Override
    public ICommentNode createChildComment() {
        // The child is kept only in children until writeCommentInternal adds it to this node's
        // content.
        CommentNode node = new CommentNode(this, context);
        children.add(node);
        return node;
    }

    @Override
    protected void writeRImpl(R run) {
        // The reference goes straight into the given run before the inherited run writing.
        writeCommentInternal(run);
        super.writeRImpl(run);
    }

    @Override
    protected void writePImpl(P paragraph) {
        // There is no run here, so the reference writer is added to this node's content before
        // super.writePImpl runs.
        writeCommentInternal(null);
        super.writePImpl(paragraph);
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        writeCommentInternal(null);
        super.writeSdtContentBlockImpl(sdtContentBlock);
    }

    private void writeCommentInternal(R run) {
        if (isIgnored) {
            return;
        }

        final BigInteger commentId = writeComment();

        // The anonymous writer captures commentId, so the reference matches the Comment just
        // added.
        IWmlWriter writer = new AbstractWmlWriter(this, context) {
            @Override
            protected void writeRImpl(R run) {
                CommentNode.this.writeCommentReference(run, commentId);
            }
        };

        if (run != null) {
            writer.writeR(run);
        } else {
            addContent(writer);
        }

        // Children are added after the reference writer, so they become part of this node's
        // content.
        for (CommentNode child : children) {
            addContent(child);
        }
    }

    private BigInteger writeComment() {
        MainDocumentPart mdp = getPackage().getMainDocumentPart();
        Comments comments = getComments(mdp);

        BigInteger commentId = getNextCommentId();
        Comments.Comment comment = getFactory().createCommentsComment();
        comment.setId(commentId);
        comment.setAuthor(authorName);

        XMLGregorianCalendar commentDate = null;
        if (date != null) {
            // The date is cloned before its timezone is set to zero, so the caller's calendar is
            // left unchanged.
            commentDate = (XMLGregorianCalendar) date.clone();
            commentDate.setTimezone(0);
        }
        comment.setDate(commentDate);
        // Explicit initials take priority. Otherwise they are derived from the author by
        // WordUtils.initials, for example a two-word author gives the two first letters. With both
        // null, the initials stay null.
        comment.setInitials(initials == null && authorName != null
                ? WordUtils.initials(authorName)
                : initials);

        if (content != null) {
            // The decorator carries moduleCommentId under the key "id" as a text field. It goes
            // into the first paragraph of the body before the body writes itself into the Comment.
            FieldDecorator field = new FieldDecorator(null, KEY_COMMENT_ID, null, WmlComponent.WmlComponentType.TEXT, true, null, moduleCommentId, context);
            addWriterToFirstParagraph(content, field);

            content.writeComment(comment);
        }

        // The comment is added to the part only after its body has been written into it.
        comments.getComment().add(comment);
        return commentId;
    }

    void writeCommentReference(R run, BigInteger commentId) {
        R.CommentReference ref = getFactory().createRCommentReference();
        ref.setId(commentId);
        run.getRunContent().add(getFactory().createRCommentReference(ref));
    }

    /**
     * The first comment creates and attaches a comments part holding an empty Comments element.
     * Later comments find it through getCommentsPart.
     */
    private Comments getComments(MainDocumentPart mdp) {
        CommentsPart cp = mdp.getCommentsPart();
        if (cp == null) {
            try {
                cp = new CommentsPart();
                mdp.addTargetPart(cp);
            } catch (InvalidFormatException ex) {
                throw new RuntimeException(ex);
            }
            Comments comments = getFactory().createComments();
            cp.setJaxbElement(comments);
        }
        return cp.getJaxbElement();
    }

    private BigInteger getNextCommentId() {
        return BigInteger.valueOf(getContext().getGlobalCounter().getNewNumber());
    }
}
