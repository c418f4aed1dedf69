/*
 * Callbacks for walking a WordprocessingML tree. Containers such as the document, body, paragraph,
 * run, hyperlink, table parts, content controls and simple fields get a start and end pair, and
 * each start returns a boolean. Leaf run content gets a single visit call. ComplexFieldVisitor
 * relies on the field-marker and instruction-text callbacks arriving in document order to keep its
 * stack.
 */
package com.cydevia.ooxml.wml;

import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public interface IWmlVisitor
{

  boolean startDocument(WmlNode<Document> document);

  void endDocument(WmlNode<Document> document);

  boolean startBody(WmlNode<Body> body);

  void endBody(WmlNode<Body> body);

  boolean startParagraph(WmlNode<P> paragraph);

  void endParagraph(WmlNode<P> paragraph);

  boolean startRun(WmlNode<R> run);

  void endRun(WmlNode<R> run);

  boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink);

  void endHyperlink(WmlNode<P.Hyperlink> hyperlink);

  /**
   * A catch-all for run children that have no dedicated callback, hence the wildcard type.
   */
  void visitUnknownRunChild(WmlNode<?> child);

  void visitCarriageReturn(WmlNode<R.Cr> carriageReturn);

  void visitText(WmlNode<Text> text);

  /**
   * Uses the same Text type as visitText, but carries field instruction text rather than display
   * text.
   */
  void visitInstrText(WmlNode<Text> instrText);
  
  /**
   * Gives the simple field node, whose instruction is an attribute, not text content.
   */
  void visitInstrAtr(WmlNode<CTSimpleField> simpleFieldNode);

  void visitTab(WmlNode<R.Tab> tab);

  void visitBreak(WmlNode<Br> br);
  
  void visitNoBreakHyphen(WmlNode<R.NoBreakHyphen> noBreakHyphen);

  void visitDrawing(WmlNode<Drawing> drawing);

  void visitPict(WmlNode<Pict> pict);

  void visitObject(WmlNode<CTObject> object);

  void visitMath(WmlNode<CTOMath> math);
  
  void visitMathPara(WmlNode<CTOMathPara> mathPara);
  
  void visitCommentReference(WmlNode<R.CommentReference> commentReference);

  void visitFootnoteReference(WmlNode<CTFtnEdnRef> footnoteReference);
    
  /**
   * Receives the begin, separate and end markers of a complex field. Implementations that track
   * nesting need them in document order.
   */
  void visitFieldChar(WmlNode<FldChar> fieldChar);

  void visitSymbol(WmlNode<R.Sym> symbol);

  boolean startTable(WmlNode<Tbl> table);

  void endTable(WmlNode<Tbl> table);

  boolean startTableRow(WmlNode<Tr> row);

  void endTableRow(WmlNode<Tr> row);

  boolean startTableCell(WmlNode<Tc> cell);

  void endTableCell(WmlNode<Tc> cell);

  boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock);

  void endSdtBlock(WmlNode<SdtBlock> sdtBlock);

  boolean startSdtRun(WmlNode<SdtRun> sdtRun);

  void endSdtRun(WmlNode<SdtRun> sdtRun);
  
  boolean startSdtCell(WmlNode<CTSdtCell> sdtCell);

  void endSdtCell(WmlNode<CTSdtCell> sdtCell);

  /**
   * Takes no argument, so it only signals that a tracked change was met.
   */
  void trackedChangeFound();

  /**
   * Unlike complex fields, which arrive as flat markers, a simple field is reported as a container
   * with start and end.
   */
  boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode);
  
  void endSimpleField(WmlNode<CTSimpleField> simpleFieldNode);

}
