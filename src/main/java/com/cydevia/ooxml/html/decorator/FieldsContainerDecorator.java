/*
 * Wraps its content in one content control tagged "fields", with no alias, locked content and RTF
 * type, whether writing a paragraph or a content block. Only spans and tables are taken in as
 * content. The isTable and atEnd flags shape the wrapper. A container at the end with a table gets
 * an empty no-spacing paragraph before and after. A container at the end without a table gets bold
 * "[" and "]" spans around its content. postProcess sets no-wrap on the first cell of each table
 * row.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.ParagraphNode;
import com.cydevia.ooxml.html.SpanNode;
import com.cydevia.ooxml.html.TableDataCellNode;
import com.cydevia.ooxml.html.TableNode;
import com.cydevia.ooxml.html.TableRowNode;
import com.cydevia.ooxml.html.TextNode;
import com.cydevia.ooxml.html.style.FontWeightNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractNodeVisitor;
import com.cydevia.ooxml.html.wml.CSSParser;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.SdtBlockWriter;
import com.cydevia.ooxml.html.writer.SdtPrWriter;

import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtContentBlock;
import org.jetbrains.annotations.NotNull;

public class FieldsContainerDecorator extends AbstractHtmlSymbol {

  private static final String TAG = "fields";
  private boolean isTable;
  /**
   * Combined with isTable. With both true, spacer paragraphs are added and no brackets. With atEnd
   * true and isTable false, brackets are added. With atEnd false, neither is added.
   */
  private boolean atEnd;

  public FieldsContainerDecorator(IHtmlSymbol parent, @NotNull HtmlContext context) {
    super(parent, context);
  }

  public void setTable(boolean isTable) {
    this.isTable = isTable;
  }

  public void setAtEnd(boolean atEnd) {
    this.atEnd = atEnd;
  }

  @Override
  public void accept(INodeVisitor visitor) {
    if (visitor.visitFieldsContainer(this)) {
      acceptNext(visitor);
    }
  }

  @Override
  protected void writePImpl(P paragraph) {
    SdtBlockWriter decorator = writeFieldsContainer();
    decorator.writeP(paragraph);
  }

  @Override
  protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
    SdtBlockWriter decorator = writeFieldsContainer();
    decorator.writeSdtContentBlock(sdtContentBlock);
  }

  private SdtBlockWriter writeFieldsContainer() {
    // A new block writer and property writer are built on every write call, so repeated writes
    // don't share state.
    SdtBlockWriter sdtBlock = new SdtBlockWriter(this, context);
    SdtPrWriter sdtPr = new SdtPrWriter(sdtBlock, context);
    sdtPr.setAlias(null);
    sdtPr.setTag(TAG);
    sdtPr.setLock(STLock.SDT_CONTENT_LOCKED);
    sdtPr.setType(WmlComponent.WmlComponentType.RTF);
    sdtBlock.addProperty(sdtPr);

    // Extra properties go after the "fields" properties, so they follow them in the block.
    List<IWmlWriter> properties = this.getProperties();
    for (IWmlWriter writer : properties) {
      sdtBlock.addProperty(writer);
    }

    if (atEnd && isTable) {
      ParagraphNode pNode = new ParagraphNode(this, context);
      pNode.setNoSpacing();
      pNode.setLineHeight(0.4f);
      sdtBlock.addContent(pNode);
    }

    // Example: atEnd=true and isTable=false gives "[", then the content, then "]", all inside the
    // one control.
    boolean addBrackets = atEnd && !isTable;
    String bracketStyle = "font-weight: bold;";

    if (addBrackets) {
      SpanNode spanStartNode = new SpanNode(this, context);
      TextNode startNode = new TextNode(spanStartNode, context);
      spanStartNode.addText(startNode);
      startNode.setContent("[");
      // Bold reaches the span through the inline CSS parsed onto it; the returned writer is not
      // used here.
      createProperties(spanStartNode, bracketStyle);
      sdtBlock.addContent(spanStartNode);
    }

    List<IWmlWriter> content = this.getContent();
    for (IWmlWriter writer : content) {
      sdtBlock.addContent(writer);
    }

    if (addBrackets) {
      SpanNode spanEndNode = new SpanNode(this, context);
      TextNode endNode = new TextNode(spanEndNode, context);
      spanEndNode.addText(endNode);
      endNode.setContent("]");
      createProperties(spanEndNode, bracketStyle);
      sdtBlock.addContent(spanEndNode);
    }

    // Mirrors the paragraph added before the content, so a table is padded on both sides.
    if (atEnd && isTable) {
      ParagraphNode pNode = new ParagraphNode(this, context);
      pNode.setNoSpacing();
      pNode.setLineHeight(0.4f);
      sdtBlock.addContent(pNode);
    }

    return sdtBlock;
  }

  private IWmlWriter createProperties(IHtmlSymbol htmlSymbol, String cssStyle) {
    FontWeightNode weightNode = new FontWeightNode(context);
    CSSParser parser = new CSSParser(context);
    // The style is applied by parsing the CSS string onto the given symbol.
    parser.parseInlineStyles(cssStyle, htmlSymbol);
    return weightNode;
  }

  @Override
  public void addSpan(SpanNode node) {
    this.addContent(node);
  }

  @Override
  public void addTable(TableNode node) {
    this.addContent(node);
  }

  public boolean isAtEnd() {
    return atEnd;
  }

  public void postProcess() {
    // Non-table containers are left unchanged.
    if (isTable) {
      accept(new AbstractNodeVisitor(true) {

        private boolean firstCell;

        @Override
        public boolean visitTr(TableRowNode node) {
          // Each row resets the flag, so exactly its first visited cell gets no-wrap.
          firstCell = true;
          return true;
        }

        @Override
        public boolean visitTd(TableDataCellNode node) {
          if (firstCell) {
            node.setNoWrap();
            firstCell = false;
          }
          // Returning false means acceptNext is not called for the cell.
          return false;
        }
      });
    }
  }
}
