/*
 * Gives every IWmlVisitor callback an empty body. Container elements get start/end pairs:
 * document, body, paragraph, run, hyperlink, table, row, cell, the three content-control kinds and
 * simple fields. Leaf run content such as text, tabs, breaks, drawings, symbols and math gets
 * single visit calls. Only the start callbacks return a value; the visit and end callbacks are
 * void, so they cannot steer the walk. This base holds no fields, so any state a subclass builds
 * up between its start and end overrides is its own.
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

/**
 * No-op base for visitors: every start callback returns true, so the walk descends into all
 * children, and every other callback does nothing. Subclasses override only the events they handle.
 */
public abstract class AbstractWmlVisitor implements IWmlVisitor {

    @Override
    public boolean startDocument(WmlNode<Document> document) {
        return true;
    }

    @Override
    public void endDocument(WmlNode<Document> document) {
    }

    @Override
    public boolean startBody(WmlNode<Body> body) {
        return true;
    }

    @Override
    public void endBody(WmlNode<Body> body) {
    }

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
        return true;
    }

    @Override
    public void endParagraph(WmlNode<P> paragraph) {
    }

    @Override
    public boolean startRun(WmlNode<R> run) {
        return true;
    }

    @Override
    public void endRun(WmlNode<R> run) {
    }

    @Override
    public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
        return true;
    }

    @Override
    public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
    }

    /**
     * The child comes with a wildcard type, so an override must check the wrapped value's class
     * before casting it.
     */
    @Override
    public void visitUnknownRunChild(WmlNode<?> child) {
    }

    @Override
    public void visitCarriageReturn(WmlNode<R.Cr> carriageReturn) {
    }

    @Override
    public void visitText(WmlNode<Text> text) {
    }

    /**
     * Gets the same Text node type as visitText; only the callback chosen tells field instruction
     * text apart from visible text.
     */
    @Override
    public void visitInstrText(WmlNode<Text> instrText) {
    }

    /**
     * Shares its CTSimpleField node type with startSimpleField and endSimpleField, so the element
     * type alone does not say which of the three calls a subclass is in.
     */
    @Override
    public void visitInstrAtr(WmlNode<CTSimpleField> simpleFieldNode) {
    }

    @Override
    public void visitTab(WmlNode<R.Tab> tab) {
    }

    @Override
    public void visitBreak(WmlNode<Br> br) {
    }

    @Override
    public void visitNoBreakHyphen(WmlNode<R.NoBreakHyphen> noBreakHyphen) {
    }

    @Override
    public void visitDrawing(WmlNode<Drawing> drawing) {
    }

    @Override
    public void visitPict(WmlNode<Pict> pict) {
    }

    @Override
    public void visitObject(WmlNode<CTObject> object) {
    }

    @Override
    public void visitMath(WmlNode<CTOMath> math) {
    }

    @Override
    public void visitMathPara(WmlNode<CTOMathPara> mathPara) {
    }

    @Override
    public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
    }

    /**
     * In docx4j CTFtnEdnRef types both footnote and endnote references, so the node type by itself
     * does not tell them apart.
     */
    @Override
    public void visitFootnoteReference(WmlNode<CTFtnEdnRef> footnoteReference) {
    }

    @Override
    public void visitFieldChar(WmlNode<FldChar> fieldChar) {
    }

    @Override
    public void visitSymbol(WmlNode<R.Sym> symbol) {
    }

    @Override
    public boolean startTable(WmlNode<Tbl> table) {
        return true;
    }

    @Override
    public void endTable(WmlNode<Tbl> table) {
    }

    @Override
    public boolean startTableRow(WmlNode<Tr> row) {
        return true;
    }

    @Override
    public void endTableRow(WmlNode<Tr> row) {
    }

    @Override
    public boolean startTableCell(WmlNode<Tc> cell) {
        return true;
    }

    @Override
    public void endTableCell(WmlNode<Tc> cell) {
    }

    /**
     * Content controls come at three levels, block, run and cell, each with its own start/end pair
     * and node type.
     */
    @Override
    public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
        return true;
    }

    @Override
    public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
    }

    @Override
    public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
        return true;
    }

    @Override
    public void endSdtRun(WmlNode<SdtRun> sdtRun) {
    }

    @Override
    public boolean startSdtCell(WmlNode<CTSdtCell> sdtCell) {
        return true;
    }

    @Override
    public void endSdtCell(WmlNode<CTSdtCell> sdtCell) {
    }

    /**
     * Takes no node, so an override learns only that a tracked change was met, not which element
     * holds it.
     */
    @Override
    public void trackedChangeFound() {
    }

    @Override
    public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
        return true;
    }

    @Override
    public void endSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
    }
}
