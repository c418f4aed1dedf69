/*
 * Wraps another IWmlVisitor and passes every callback straight to it, unchanged. The one addition
 * is a flag, isTrackedChangeFound, which this wrapper keeps itself. Subclasses can override single
 * callbacks and still reach the wrapped visitor through the protected delegate field. The delegate
 * must be set, by constructor or setDelegate, before any callback arrives.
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

public class DelegatingWmlVisitor<T extends IWmlVisitor> implements IWmlVisitor {

	/**
	 * Set by trackedChangeFound and never cleared, so it stays true for the rest of this wrapper's
	 * life, even after setDelegate swaps the delegate.
	 */
	private boolean trackedChangeFound;
	
	/**
	 * Protected so that subclasses can call the wrapped visitor directly around their own
	 * handling.
	 */
	protected T delegate;
	
	public DelegatingWmlVisitor(T delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Leaves the delegate null. Any callback made before setDelegate then throws
	 * NullPointerException.
	 */
	public DelegatingWmlVisitor() {
	}

	/**
	 * Can replace the delegate at any time. Later callbacks go to the new one, while the
	 * tracked-change flag keeps its value.
	 */
	public void setDelegate(T delegate) {
		this.delegate = delegate;
	}

	@Override
	public boolean startDocument(WmlNode<Document> document) {
		// Each start method returns the delegate's boolean as it is, so the wrapper never changes
		// the delegate's answer.
		return delegate.startDocument(document);
	}

	@Override
	public void endDocument(WmlNode<Document> document) {
		delegate.endDocument(document);
	}

	@Override
	public boolean startBody(WmlNode<Body> body) {
		return delegate.startBody(body);
	}

	@Override
	public void endBody(WmlNode<Body> body) {
		delegate.endBody(body);
	}

	@Override
	public boolean startParagraph(WmlNode<P> paragraph) {
		return delegate.startParagraph(paragraph);
	}

	@Override
	public void endParagraph(WmlNode<P> paragraph) {
		delegate.endParagraph(paragraph);
	}

	@Override
	public boolean startRun(WmlNode<R> run) {
		return delegate.startRun(run);
	}

	@Override
	public void endRun(WmlNode<R> run) {
		delegate.endRun(run);
	}

	@Override
	public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		return delegate.startHyperlink(hyperlink);
	}

	@Override
	public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		delegate.endHyperlink(hyperlink);
	}
	
	/**
	 * End callbacks are forwarded one to one, so the delegate sees the same pairing of start and
	 * end calls that this wrapper receives.
	 */
	@Override
	public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		delegate.endSdtBlock(sdtBlock);
		
	}

	@Override
	public void endSdtRun(WmlNode<SdtRun> sdtRun) {
		delegate.endSdtRun(sdtRun);		
	}

	@Override
	public void endTable(WmlNode<Tbl> table) {
		delegate.endTable(table);
	}

	@Override
	public void endTableCell(WmlNode<Tc> cell) {
		delegate.endTableCell(cell);
	}

	@Override
	public void endTableRow(WmlNode<Tr> row) {
		delegate.endTableRow(row);
	}

	@Override
	public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		return delegate.startSdtBlock(sdtBlock);
	}

	@Override
	public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
		return delegate.startSdtRun(sdtRun);
	}

	@Override
	public boolean startTable(WmlNode<Tbl> table) {
		return delegate.startTable(table);
	}

	@Override
	public boolean startTableCell(WmlNode<Tc> cell) {
		return delegate.startTableCell(cell);
	}

	@Override
	public boolean startTableRow(WmlNode<Tr> row) {
		return delegate.startTableRow(row);
	}

	@Override
	public void visitText(WmlNode<Text> text) {
		delegate.visitText(text);
	}

	@Override
	public void visitInstrText(WmlNode<Text> instrText) {
		// Instruction text of a complex field is passed on separately from ordinary text, so a
		// delegate such as ComplexFieldVisitor can tell the two apart.
		delegate.visitInstrText(instrText);
	}
	
	@Override
	public void visitInstrAtr(WmlNode<CTSimpleField> simpleFieldNode) {
		// A simple field's instruction arrives as the field node itself, not as text.
		delegate.visitInstrAtr(simpleFieldNode);
	}

	@Override
	public void visitBreak(WmlNode<Br> br) {
		delegate.visitBreak(br);
	}
	
	@Override
	public void visitNoBreakHyphen(WmlNode<R.NoBreakHyphen> noBreakHyphen) {
		delegate.visitNoBreakHyphen(noBreakHyphen);
	}

	@Override
	public void visitTab(WmlNode<R.Tab> tab) {
		delegate.visitTab(tab);
	}

	@Override
	public void visitDrawing(WmlNode<Drawing> drawing) {
		delegate.visitDrawing(drawing);
	}

	@Override
	public void visitPict(WmlNode<Pict> pict) {
		delegate.visitPict(pict);
	}

	@Override
	public void visitObject(WmlNode<CTObject> object) {
		delegate.visitObject(object);
	}

	@Override
	public void visitMath(WmlNode<CTOMath> math) {
		delegate.visitMath(math);
	}

	@Override
	public void visitMathPara(WmlNode<CTOMathPara> mathPara) {
		delegate.visitMathPara(mathPara);
	}

	@Override
	public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
		delegate.visitCommentReference(commentReference);
	}

	@Override
	public void visitFieldChar(WmlNode<FldChar> fieldChar) {
		// Field markers are forwarded in the order received, which a stack-keeping delegate
		// depends on.
		delegate.visitFieldChar(fieldChar);
	}

	@Override
	public void visitSymbol(WmlNode<R.Sym> symbol) {
		delegate.visitSymbol(symbol);
	}

	@Override
	public void trackedChangeFound() {
		trackedChangeFound = true;
		delegate.trackedChangeFound();
	}
	
	/**
	 * Reports calls that reached this wrapper, not any state held by the delegate.
	 */
	public boolean isTrackedChangeFound() {
		return trackedChangeFound;
	}

	@Override
	public void visitFootnoteReference(WmlNode<CTFtnEdnRef> footnoteReference) {
		delegate.visitFootnoteReference(footnoteReference);
	}

	@Override
	public boolean startSdtCell(WmlNode<CTSdtCell> sdtCell) {
		return delegate.startSdtCell(sdtCell);
	}

	@Override
	public void endSdtCell(WmlNode<CTSdtCell> sdtCell) {
		delegate.endSdtCell(sdtCell);
	}

	@Override
	public void visitUnknownRunChild(WmlNode<?> child) {
		// Run content with no dedicated callback is forwarded as well, so the delegate decides
		// what to do with it.
		delegate.visitUnknownRunChild(child);
	}

	@Override
	public void visitCarriageReturn(WmlNode<R.Cr> carriageReturn) {
		delegate.visitCarriageReturn(carriageReturn);
	}

	@Override
	public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		// The start and end of a simple field are forwarded as a pair around its content.
		return delegate.startSimpleField(simpleFieldNode);
	}

	@Override
	public void endSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		delegate.endSimpleField(simpleFieldNode);
	}

}
