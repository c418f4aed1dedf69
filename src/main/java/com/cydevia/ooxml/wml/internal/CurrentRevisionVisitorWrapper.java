/*
 * Forwards a WordprocessingML traversal to a wrapped visitor so that it sees the document with
 * tracked deletions applied. Content under a deleted-run change or inside a deleted table, row or
 * cell is not forwarded, and a paragraph whose mark is deleted is joined to the following
 * paragraph. Each tracked-change region, each property change on paragraphs, runs, tables, rows
 * and cells, and each use of a style flagged as modified is reported through trackedChangeFound.
 * The deletion and merge state is kept in fields updated by matching start and end calls, so
 * callers must deliver start/end pairs in properly nested order.
 */
package com.cydevia.ooxml.wml.internal;

import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.IWmlVisitor;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

public class CurrentRevisionVisitorWrapper extends AbstractWmlVisitor implements IWmlVisitorExt {

	/**
	 * Set by startTrackChange and cleared by endTrackChange; only one change is held, so the end
	 * of a nested change clears it entirely.
	 */
	private CTTrackChange currentTrackChange = null;
	private WmlNode<P> currentParagraph;
	private WmlNode<P> previousParagraph;
	private boolean previousParagraphDeleted;
	/**
	 * Deleted table, row and cell nodes currently open; while non-empty, everything below them is
	 * suppressed.
	 */
	private Set<Object> deletedParents = new HashSet<Object>();
	private Collection<String> modifiedStyleIds;
	private IWmlVisitor visitor;
	private String defaultParagraphStyleId;
	private String defaultCharacterStyleId;
	private String defaultTableStyleId;

	public CurrentRevisionVisitorWrapper(WmlDocument wmlDocument, IWmlVisitor visitor) {
		this.visitor = visitor;

		StyleInspector styleInspector = wmlDocument.getStyleInspector();
		Style defaultPStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.PARAGRAPH);
		// The default style ids stand in for elements that name no style when checking
		// modifiedStyleIds.
		defaultParagraphStyleId = defaultPStyle != null ? defaultPStyle.getStyleId() : null;
		Style defaultCStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.CHARACTER);
		defaultCharacterStyleId = defaultCStyle != null ? defaultCStyle.getStyleId() : null;
		Style defaultTStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.TABLE);
		defaultTableStyleId = defaultTStyle !=null ? defaultTStyle.getStyleId() : null;

		Collection<Style> styles = styleInspector.getStyles();
		modifiedStyleIds = new ArrayList<String>();
		// A style is flagged if a style in its hierarchy was already flagged earlier in this
		// iteration, or if it carries its own paragraph or run property change. Duplicate entries
		// are harmless since the list is only used with contains.
		for (Style style : styles) {
			List<Style> stylesHierarchy = styleInspector.getStylesHierarchy(style.getStyleId());
			for (Style nextStyle : stylesHierarchy) {
				if (modifiedStyleIds.contains(nextStyle.getStyleId())) {
					modifiedStyleIds.add(style.getStyleId());
					break;
				}
			}

			if (hasTrackedChange(style)) {
				modifiedStyleIds.add(style.getStyleId());
			}
		}
	}

	private static boolean hasTrackedChange(Style style) {
		if (style.getPPr() != null && style.getPPr().getPPrChange() != null) {
			return true;
		}
		if (style.getRPr() != null && style.getRPr().getRPrChange() != null) {
			return true;
		}
		return false;
	}

	/**
	 * True under a deleted-run change or inside any deleted table, row or cell.
	 */
	private boolean isInDeletedText() {
		if (currentTrackChange instanceof RunDel || !deletedParents.isEmpty()) {
			return true;
		}
		return false;
	}

	private boolean isCurrentParagraphMergedWithNext() {
		if (currentParagraph != null && isParagraphMarkDeleted(currentParagraph)) {
			return true;
		}
		return false;
	}

	/**
	 * A previous paragraph that lay inside deleted structure never had its start forwarded, so its
	 * deleted mark must not cause a merge.
	 */
	private boolean isCurrentParagraphMergedWithPrevious() {
		if (previousParagraph != null && !previousParagraphDeleted && isParagraphMarkDeleted(previousParagraph)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean startParagraph(WmlNode<P> paragraph) {
		currentParagraph = paragraph;
		if (isParagraphStyleChanged(paragraph)) {
			visitor.trackedChangeFound();
		}
		if (!isInDeletedText() && !isCurrentParagraphMergedWithPrevious()) {
			return visitor.startParagraph(paragraph);
		}
		if (!isInDeletedText()) {
			return true;
		}
		return false;
	}

	/**
	 * A paragraph property change or an inserted paragraph mark counts as a change before the
	 * paragraph style is checked.
	 */
	private boolean isParagraphStyleChanged(WmlNode<P> paragraph) {
		P p = paragraph.getNode();
		if (p.getPPr() != null) {
			if (p.getPPr().getPPrChange() != null) {
				return true;
			}
			if (p.getPPr().getRPr() != null && p.getPPr().getRPr().getIns() != null) {
				return true;
			}
		}

		String styleId = null;
		if (p.getPPr() != null && p.getPPr().getPStyle() != null) {
			styleId = p.getPPr().getPStyle().getVal();
		}
		if (styleId == null) {
			styleId = defaultParagraphStyleId;
		}
		return modifiedStyleIds.contains(styleId);
	}

	@Override
	public void endParagraph(WmlNode<P> paragraph) {
		// A deleted mark suppresses the end so the next paragraph's content continues this one.
		if (!isInDeletedText() && !isCurrentParagraphMergedWithNext()) {
			visitor.endParagraph(paragraph);
		}
		// Recorded for the next startParagraph merge check; previousParagraphDeleted captures
		// whether this paragraph sat inside deleted structure.
		previousParagraph = paragraph;
		previousParagraphDeleted = !deletedParents.isEmpty();
		currentParagraph = null;
	}

	@Override
	public boolean startTrackChange(WmlNode<CTTrackChange> trackChangeNode) {
		visitor.trackedChangeFound();
		currentTrackChange = trackChangeNode.getNode();
		return true;
	}

	@Override
	public void endTrackChange(WmlNode<CTTrackChange> trackChangeNode) {
		currentTrackChange = null;
	}

	@Override
	public boolean startTable(WmlNode<Tbl> table) {
		if (isTableStyleChanged(table)) {
			visitor.trackedChangeFound();
		}
		// The node stays in deletedParents until endTable, so every start must be matched by an
		// end call even when the inner visitor was not started.
		if (isTableDeleted(table.getNode())) {
			visitor.trackedChangeFound();
			deletedParents.add(table.getNode());
		}
		if (!isInDeletedText()) {
			return visitor.startTable(table);
		}
		return false;
	}

	private boolean isTableStyleChanged(WmlNode<Tbl> table) {
		Tbl tbl = table.getNode();
		if (tbl.getTblPr() != null && tbl.getTblPr().getTblPrChange() != null) {
			return true;
		}
		String styleId = null;
		if (tbl.getTblPr() != null && tbl.getTblPr().getTblStyle() != null) {
			styleId = tbl.getTblPr().getTblStyle().getVal();
		}
		if (styleId == null) {
			styleId = defaultTableStyleId;
		}
		return modifiedStyleIds.contains(styleId);
	}

	@Override
	public void endTable(WmlNode<Tbl> table) {
		if (!isInDeletedText()) {
			visitor.endTable(table);
		}
		// Removal comes after the check so a deleted table's end is suppressed just as its start
		// was.
		deletedParents.remove(table.getNode());
	}

	@Override
	public boolean startTableRow(WmlNode<Tr> row) {
		if (isTableRowStyleChanged(row)) {
			visitor.trackedChangeFound();
		}
		if (isTableRowDeleted(row.getNode())) {
			visitor.trackedChangeFound();
			deletedParents.add(row.getNode());
		}
		if (!isInDeletedText()) {
			return visitor.startTableRow(row);
		}
		return false;
	}

	private boolean isTableRowStyleChanged(WmlNode<Tr> row) {
		Tr tr = row.getNode();
		if (tr.getTrPr() != null && tr.getTrPr().getTrPrChange() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void endTableRow(WmlNode<Tr> row) {
		if (!isInDeletedText()) {
			visitor.endTableRow(row);
		}
		deletedParents.remove(row.getNode());
	}

	@Override
	public boolean startDocument(WmlNode<Document> document) {
		return visitor.startDocument(document);
	}

	@Override
	public void endDocument(WmlNode<Document> document) {
		visitor.endDocument(document);
	}

	@Override
	public boolean startBody(WmlNode<Body> body) {
		return visitor.startBody(body);
	}

	@Override
	public void endBody(WmlNode<Body> body) {
		visitor.endBody(body);
	}

	@Override
	public boolean startRun(WmlNode<R> run) {
		// The style check runs even inside deleted text, so changes within deleted content are
		// still reported.
		if (isRunStyleChanged(run)) {
			visitor.trackedChangeFound();
		}
		if (!isInDeletedText()) {
			return visitor.startRun(run);
		}
		return false;
	}

	private boolean isRunStyleChanged(WmlNode<R> run) {
		R r = run.getNode();
		if (r.getRPr() != null && r.getRPr().getRPrChange() != null) {
			return true;
		}

		String styleId = null;
		if (r.getRPr() != null && r.getRPr().getRStyle() != null) {
			styleId = r.getRPr().getRStyle().getVal();
		}
		if (styleId == null) {
			styleId = defaultCharacterStyleId;
		}
		return modifiedStyleIds.contains(styleId);
	}

	@Override
	public void endRun(WmlNode<R> run) {
		if (!isInDeletedText()) {
			visitor.endRun(run);
		}
	}

	@Override
	public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		if (!isInDeletedText()) {
			return visitor.startHyperlink(hyperlink);
		}
		return false;
	}

	@Override
	public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		if (!isInDeletedText()) {
			visitor.endHyperlink(hyperlink);
		}
	}

	@Override
	public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		if (!isInDeletedText()) {
			return visitor.startSdtBlock(sdtBlock);
		}
		return false;
	}

	@Override
	public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		if (!isInDeletedText()) {
			visitor.endSdtBlock(sdtBlock);
		}
	}

	@Override
	public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		if (!isInDeletedText()) {
			return visitor.startSimpleField(simpleFieldNode);
		}
		return false;
	}

	@Override
	public void endSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		if (!isInDeletedText()) {
			visitor.endSimpleField(simpleFieldNode);
		}
	}

	@Override
	public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
		if (!isInDeletedText()) {
			return visitor.startSdtRun(sdtRun);
		}
		return false;
	}

	@Override
	public void endSdtRun(WmlNode<SdtRun> sdtRun) {
		if (!isInDeletedText()) {
			visitor.endSdtRun(sdtRun);
		}
	}

	@Override
	public boolean startSdtCell(WmlNode<CTSdtCell> sdtCell) {
		if (!isInDeletedText()) {
			return visitor.startSdtCell(sdtCell);
		}
		return false;
	}

	@Override
	public void endSdtCell(WmlNode<CTSdtCell> sdtCell) {
		if (!isInDeletedText()) {
			visitor.endSdtCell(sdtCell);
		}
	}

	@Override
	public boolean startTableCell(WmlNode<Tc> cell) {
		if (isTableCellStyleChanged(cell)) {
			visitor.trackedChangeFound();
		}
		if (isTableCellDeleted(cell.getNode())) {
			visitor.trackedChangeFound();
			deletedParents.add(cell.getNode());
		}
		if (!isInDeletedText()) {
			return visitor.startTableCell(cell);
		}
		return false;
	}

	private boolean isTableCellStyleChanged(WmlNode<Tc> cell) {
		Tc tc = cell.getNode();
		if (tc.getTcPr() != null && tc.getTcPr().getTcPrChange() != null) {
			return true;
		}
		return false;
	}

	@Override
	public void endTableCell(WmlNode<Tc> cell) {
		if (!isInDeletedText()) {
			visitor.endTableCell(cell);
		}
		deletedParents.remove(cell.getNode());
	}

	@Override
	public void visitText(WmlNode<Text> text) {
		if (!isInDeletedText()) {
			visitor.visitText(text);
		}
	}

	@Override
	public void visitCarriageReturn(WmlNode<R.Cr> carriageReturn) {
		if (!isInDeletedText()) {
			visitor.visitCarriageReturn(carriageReturn);
		}
	}

	@Override
	public void visitUnknownRunChild(WmlNode<?> child) {
		if (!isInDeletedText()) {
			visitor.visitUnknownRunChild(child);
		}
	}

	@Override
	public void visitInstrText(WmlNode<Text> instrText) {
		if (!isInDeletedText()) {
			visitor.visitInstrText(instrText);
		}
	}

	@Override
	public void visitInstrAtr(WmlNode<CTSimpleField> simpleFieldNode) {
		// Forwarded whatever the deletion state, unlike the other visit methods.
		visitor.visitInstrAtr(simpleFieldNode);
	}

	@Override
	public void visitBreak(WmlNode<Br> br) {
		if (!isInDeletedText()) {
			visitor.visitBreak(br);
		}
	}

	@Override
	public void visitNoBreakHyphen(WmlNode<R.NoBreakHyphen> noBreakHyphen) {
		if (!isInDeletedText()) {
			visitor.visitNoBreakHyphen(noBreakHyphen);
		}
	}

	@Override
	public void visitTab(WmlNode<R.Tab> tab) {
		if (!isInDeletedText()) {
			visitor.visitTab(tab);
		}
	}

	@Override
	public void visitDrawing(WmlNode<Drawing> drawing) {
		if (!isInDeletedText()) {
			visitor.visitDrawing(drawing);
		}
	}

	@Override
	public void visitPict(WmlNode<Pict> pict) {
		if (!isInDeletedText()) {
			visitor.visitPict(pict);
		}
	}

	@Override
	public void visitObject(WmlNode<CTObject> object) {
		if (!isInDeletedText()) {
			visitor.visitObject(object);
		}
	}

	@Override
	public void visitMath(WmlNode<CTOMath> math) {
		if (!isInDeletedText()) {
			visitor.visitMath(math);
		}
	}

	@Override
	public void visitMathPara(WmlNode<CTOMathPara> mathPara) {
		if (!isInDeletedText()) {
			visitor.visitMathPara(mathPara);
		}
	}

	@Override
	public void visitCommentReference(WmlNode<R.CommentReference> commentReference) {
		if (!isInDeletedText()) {
			visitor.visitCommentReference(commentReference);
		}
	}

	@Override
	public void visitFootnoteReference(WmlNode<CTFtnEdnRef> footnoteReference) {
		if (!isInDeletedText()) {
			visitor.visitFootnoteReference(footnoteReference);
		}
	}

	@Override
	public void visitFieldChar(WmlNode<FldChar> fieldChar) {
		if (!isInDeletedText()) {
			visitor.visitFieldChar(fieldChar);
		}
	}

	@Override
	public void visitSymbol(WmlNode<R.Sym> symbol) {
		if (!isInDeletedText()) {
			visitor.visitSymbol(symbol);
		}
	}

	/**
	 * A paragraph mark is deleted when the paragraph's mark run properties carry a del element.
	 */
	public static boolean isParagraphMarkDeleted(WmlNode<P> paragraph) {
		P p = paragraph.getNode();
		if (p.getPPr() != null && p.getPPr().getRPr() != null && p.getPPr().getRPr().getDel() != null) {
			return true;
		}
		return false;
	}

	/**
	 * A table is deleted only when every Tr child is deleted, e.g. rows [deleted, deleted] give
	 * true and [deleted, kept] give false. Non-row children are ignored, so a table with no rows,
	 * or with null row content, also counts as deleted.
	 */
	private static boolean isTableDeleted(Tbl table) {
		List<Object> rowContent = table.getEGContentRowContent();
		if (rowContent != null) {
			for (Object child : rowContent) {
				if (child instanceof Tr) {
					if (!isTableRowDeleted((Tr) child)) {
						return false;
					}
				}
			}
			return true;
		}

		return true;
	}

	private static boolean isTableRowDeleted(Tr row) {
		if (row.getTrPr() != null && row.getTrPr().getDel() != null) {
			return true;
		}
		return false;
	}

	private static boolean isTableCellDeleted(Tc cell) {
		if (cell.getTcPr() != null && cell.getTcPr().getCellDel() != null) {
			return true;
		}
		return false;
	}
}
