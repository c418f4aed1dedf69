/*
 * Turns its child nodes into one block-level content control for a single work item field.
 * setContent rewrites the child text in place. Each write*Impl hook passes a callback to
 * writeWorkItemField. That method builds a fresh SdtBlockWriter from the shared field properties,
 * extra properties and content, then runs the callback on it. For paragraphs, cells and content
 * blocks, the callback brackets the control with PermWriter output on both sides. addDiv and addTd
 * only record a node, and check later moves this decorator under it.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.ICallback;
import com.cydevia.ooxml.html.BreakNode;
import com.cydevia.ooxml.html.DivNode;
import com.cydevia.ooxml.html.ParagraphNode;
import com.cydevia.ooxml.html.SpanNode;
import com.cydevia.ooxml.html.TableDataCellNode;
import com.cydevia.ooxml.html.TextNode;
import com.cydevia.ooxml.html.wml.AbstractNodeVisitor;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.PermWriter;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;
import com.cydevia.ooxml.util.ModuleWorkItemReference;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class FieldDecorator extends AbstractFieldDecorator {

  /**
   * Write-once, like field: a second non-null assignment throws.
   */
  private ModuleWorkItemReference ref;
  private String field;
  /**
   * Div or table cell recorded by addDiv/addTd; check re-parents this decorator beneath it.
   */
  private IHtmlSymbol node;
  /**
   * Set by addDiv; makes writeWorkItemField override the type with RTF, even for a title field.
   */
  private boolean forceType = false;

  // Marks runs as vanished, used for the content of hidden fields
  private final IWmlWriter rPrWriter = new AbstractWmlWriter(null, this.context) {
    @Override
    public void writeRPrImpl(RPr rPr) {
      // BooleanDefaultTrue with no explicit value means the run is vanished.
      rPr.setVanish(getFactory().createBooleanDefaultTrue());
    }
  };

  public FieldDecorator(IHtmlSymbol parent, @NotNull HtmlContext context) {
    super(parent, context);
  }

  public FieldDecorator(IHtmlSymbol parent, String tag, String alias,
          WmlComponent.WmlComponentType type, Boolean hidden, STLock lock,
          String content, HtmlContext context) {
    super(parent, tag, alias, type, hidden, lock, content, context);
  }

  @Override
  public void accept(INodeVisitor visitor) {
    // Traversal continues past this field only when visitField returns true.
    if (visitor.visitField(this)) {
      acceptNext(visitor);
    }
  }

  @Override
  public ModuleWorkItemReference getWorkItemReference() {
    return ref;
  }

  public void setWorkItemReference(ModuleWorkItemReference ref) {
    // Only a stored non-null reference blocks changes, so calling with null leaves it settable.
    if (this.ref != null) {
      throw new IllegalStateException("Work Item Reference cannot be modified");
    }
    this.ref = ref;
  }

  @Override
  public String getField() {
    return field;
  }

  public void setField(String field) {
    if (this.field != null) {
      throw new IllegalStateException("Field ID cannot be modified");
    }
    this.field = field;
  }

  @Override
  public void setContent(String content) {
    // The visitor below returns true everywhere so collection continues through the whole child
    // traversal.
    List<ParagraphNode> paragraphNodes = new ArrayList<>();
    List<TextNode> textNodes = new ArrayList<>();
    List<BreakNode> breakNodes = new ArrayList<>();
    INodeVisitor visitor = new AbstractNodeVisitor() {
      @Override
      public boolean visitParagraph(ParagraphNode node) {
        paragraphNodes.add(node);
        return true;
      }

      @Override
      public boolean visitText(TextNode node) {
        textNodes.add(node);
        return true;
      }

      @Override
      public boolean visitBr(BreakNode node) {
        breakNodes.add(node);
        return true;
      }
    };
    acceptChildren(visitor);
    // Three cases. With paragraphs but no text, a new span is appended to the first paragraph.
    // With text nodes, the first gets the content and the rest are dropped; for example, texts "a"
    // and "b" with content "x" leave only "x". With neither, a new span is added directly under
    // this decorator.
    if (!paragraphNodes.isEmpty() && textNodes.isEmpty()) {
      ParagraphNode pNode = paragraphNodes.get(0);
      createText(pNode, content, context);
    } else if (!textNodes.isEmpty()) {
      int length = textNodes.size();
      for (int i = 0; i < length; i++) {
        TextNode textNode = textNodes.get(i);
        if (i == 0) {
          textNode.setContent(content);
        } else {
          // removeFromParent drops the text node's enclosing node, such as its span, not just the
          // text.
          removeFromParent(textNode);
        }
      }
    } else {
      createText(this, content, context);
    }
    // A title field is single-line, so every collected break node's enclosing node is removed.
    if (isTitle()) {
      for (BreakNode breakNode : breakNodes) {
        removeFromParent(breakNode);
      }
      return;
    }
  }

  private static void createText(IHtmlSymbol parent, String content, HtmlContext context) {
    // The text is attached to the span before the span is attached to the parent.
    SpanNode spanNode = new SpanNode(parent, context);
    TextNode textNode = new TextNode(spanNode, context);
    spanNode.addContent(textNode);
    textNode.setContent(content);
    parent.addContent(spanNode);
  }

  // Removes the writer's enclosing node from its own parent
  private static void removeFromParent(IWmlWriter wmlWriter) {
    IWmlWriter parent = wmlWriter.getParent();
    IWmlWriter parentBlock;
    // Does nothing when the writer has no parent or that parent has no parent of its own.
    if (parent != null && (parentBlock = parent.getParent()) != null) {
      parentBlock.removeContent(parent);
    }
  }

  @Override
  protected void writePImpl(final P paragraph) {
    ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
      @Override
      public void perform(IWmlWriter writer) {
        // A new PermWriter is made per write and writes into the same paragraph before and after
        // the control, so the field's output sits between its two outputs.
        PermWriter permWriter = new PermWriter(FieldDecorator.this, field, ref, context);
        permWriter.writeP(paragraph);
        writer.writeP(paragraph);
        permWriter.writeP(paragraph);
      }
    };
    writeWorkItemField(action);
  }

  @Override
  protected void writeTcImpl(final Tc tc) {
    ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
      @Override
      public void perform(IWmlWriter writer) {
        PermWriter permWriter = new PermWriter(FieldDecorator.this, field, ref, context);
        permWriter.writeTc(tc);
        writer.writeTc(tc);
        permWriter.writeTc(tc);
      }
    };
    writeWorkItemField(action);
  }

  @Override
  protected void writeSdtContentBlockImpl(final SdtContentBlock sdtContentBlock) {
    ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
      @Override
      public void perform(IWmlWriter writer) {
        PermWriter permWriter = new PermWriter(FieldDecorator.this, field, ref, context);
        permWriter.writeSdtContentBlock(sdtContentBlock);
        writer.writeSdtContentBlock(sdtContentBlock);
        permWriter.writeSdtContentBlock(sdtContentBlock);
      }
    };
    writeWorkItemField(action);
  }

  @Override
  protected void writeCommentImpl(final Comments.Comment comment) {
    ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
      @Override
      public void perform(IWmlWriter writer) {
        // Comments get only the content control, without the PermWriter bracketing.
        writer.writeComment(comment);
      }
    };
    writeWorkItemField(action);
  }

  private boolean isTitle() {
    return "title".equals(field);
  }

  private void writeWorkItemField(ICallback<IWmlWriter> action) {
    // Without field properties, nothing at all is written.
    SdtPrWriter fieldProperty = getFieldProperty();
    if (fieldProperty != null) {
      HtmlContext context = getContext();
      SdtBlockWriter sdtBlock = new SdtBlockWriter(this, context);
      // Type overrides apply in order. Title sets single-line text, then forceType sets RTF, so a
      // title holding a div ends up RTF.
      if (isTitle()) {
        fieldProperty.setType(WmlComponent.WmlComponentType.TEXT_SINGLE_LINE);
      }
      if (forceType) {
        fieldProperty.setType(WmlComponent.WmlComponentType.RTF);
      }
      // The lock is recomputed only when the reference carries a work item id; otherwise the lock
      // given at construction stays.
      if (ref != null && ref.getWorkItemId() != null) {
        fieldProperty.setLock(getFieldLock(context));
      }
      sdtBlock.addProperty(fieldProperty);

      List<IWmlWriter> properties = getProperties();
      for (IWmlWriter writer : properties) {
        sdtBlock.addProperty(writer);
      }

      List<IWmlWriter> content = getContent();
      for (IWmlWriter writer : content) {
        // For a hidden field, every content writer gets the vanish run writer, so the field's text
        // is written but hidden.
        if (fieldProperty.isHidden()) {
          writer.addProperty(rPrWriter);
        }
        sdtBlock.addContent(writer);
      }

      // The shared SdtPrWriter was changed in place above, so these type and lock changes remain
      // after the write.
      action.perform(sdtBlock);
    }
  }

  private STLock getFieldLock(HtmlContext context) {
    // Example: with an unlocked context and a non-editable field, the result is
    // SDT_CONTENT_LOCKED, so the content can't be edited. With a locked context, or an editable
    // field, the result is SDT_LOCKED, which protects the control itself but not its content.
    boolean locked = !context.isLocked() && !context.isFieldEditable(field, ref);
    return locked ? STLock.SDT_CONTENT_LOCKED : STLock.SDT_LOCKED;
  }

  @Override
  public void addDiv(DivNode node) {
    // The div is not added as content; it is only recorded for check and switches the type to RTF.
    this.forceType = true;
    this.node = node;
  }

  @Override
  public void addTd(TableDataCellNode node) {
    // The cell is only recorded; unlike a div, it leaves the type alone.
    this.node = node;
  }

  private void moveToParent(IHtmlSymbol node) {
    IWmlWriter parent = getParent();
    parent.addContent(node);
    // Copied so the node's list isn't changed while it is being iterated. Afterwards the tree is
    // parent, then the node, then this decorator, then the node's former children.
    List<IWmlWriter> content = new ArrayList<>(node.getContent());
    for (IWmlWriter writer : content) {
      node.removeContent(writer);
      addContent(writer);
    }
    // This decorator is detached from the old parent only after the node has been attached there.
    parent.removeContent(this);
    node.addContent(this);
  }

  public void check() {
    // Without a recorded div or cell, the tree is left unchanged.
    if (node != null) {
      moveToParent(node);
    }
  }

}
