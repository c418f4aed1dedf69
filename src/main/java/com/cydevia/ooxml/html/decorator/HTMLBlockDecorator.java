/*
 * Wraps its content in a content control aliased "Wiki Content", tagged "htmlBlock", RTF-typed and
 * content-locked. The same wrapper is built for the main document part, a paragraph or a content
 * block. It also places a hidden, content-locked "id" field carrying the block id into the
 * wrapper's first paragraph.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;

import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.P;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtContentBlock;
import org.jetbrains.annotations.NotNull;

public class HTMLBlockDecorator extends AbstractHtmlSymbol{

  private final String ALIAS = "Wiki Content";
  private final String TAG = "htmlBlock";
  private final String ID = "id";

  /**
   * May stay null when setHtmlBlockId is never called; it is passed unchanged as the id field's
   * content.
   */
  private String htmlBlockId;

  public HTMLBlockDecorator(IHtmlSymbol parent, @NotNull HtmlContext context) {
    super(parent, context);
  }

  @Override
  public void accept(INodeVisitor visitor) {
    if (visitor.visitHTMLBlock(this)) {
      acceptNext(visitor);
    }
  }

  public void setHtmlBlockId(String htmlBlockId) {
    this.htmlBlockId = htmlBlockId;
  }

  @Override
  protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
    SdtBlockWriter decorator = writeHtmlBlock();
    decorator.writeMainDocumentPart(mdp);
  }

  @Override
  protected void writePImpl(P paragraph) {
    SdtBlockWriter decorator = writeHtmlBlock();
    decorator.writeP(paragraph);
  }

  @Override
  protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
    SdtBlockWriter decorator = writeHtmlBlock();
    decorator.writeSdtContentBlock(sdtContentBlock);
  }

  private SdtBlockWriter writeHtmlBlock() {
    // A fresh wrapper is built on every write, so each write gets a new hidden id field as well.
    SdtBlockWriter sdtBlock = new SdtBlockWriter(this, context);
    SdtPrWriter sdtPr = new SdtPrWriter(sdtBlock, context);
    sdtPr.setAlias(ALIAS);
    sdtPr.setTag(TAG);
    sdtPr.setType(WmlComponent.WmlComponentType.RTF);
    sdtPr.setLock(STLock.SDT_CONTENT_LOCKED);
    sdtBlock.addProperty(sdtPr);

    // Extra properties follow the control's own properties.
    List<IWmlWriter> properties = this.getProperties();
    for (IWmlWriter writer : properties) {
      sdtBlock.addProperty(writer);
    }

    List<IWmlWriter> content = this.getContent();
    for (IWmlWriter writer : content) {
      sdtBlock.addContent(writer);
    }

    // Hidden locked field carrying the block id
    FieldDecorator field = new FieldDecorator(null, ID, null, WmlComponent.WmlComponentType.TEXT,
            true, STLock.SDT_CONTENT_LOCKED, htmlBlockId, context);
    // The field is built before it gets a parent and is placed through addWriterToFirstParagraph,
    // not added as content. Its constructor calls setContent while it has no children, which
    // creates a span holding the id text. Because it is hidden, that span is marked vanished when
    // written. With no work item reference, its lock stays SDT_CONTENT_LOCKED.
    addWriterToFirstParagraph(sdtBlock, field);
    return sdtBlock;
  }

}
