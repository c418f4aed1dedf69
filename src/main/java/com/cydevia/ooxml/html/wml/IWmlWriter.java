/*
 * Models a node in the HTML-to-WordprocessingML tree. Each node can take a visitor, write itself
 * into docx4j objects ranging from the main document part down to runs, table cells, comments,
 * hyperlinks and styles, and link to a parent and two child lists. Properties are kept in a list
 * separate from content, so style-like children and ordinary children can be handled apart.
 */
package com.cydevia.ooxml.html.wml;

import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

public interface IWmlWriter {

	/**
	 * Entry point for an INodeVisitor, whose visit methods are typed per node class.
	 */
	void accept(INodeVisitor visitor);

	/**
	 * Each write method takes the docx4j object for one WML element or property block, so a node
	 * can contribute at whichever level of the document it belongs to.
	 */
	void writeMainDocumentPart(MainDocumentPart mainPart);

	void writeBody(Body body);

	void writeDocument(Document document);

	void writeP(P p);

	void writePPr(PPr pPr);

	void writeR(R r);

	void writeRPr(RPr rPr);

	void writeSdtBlock(SdtBlock sdtBlock);

	void writeSdtContentBlock(SdtContentBlock sdtContentBlock);

	void writeSdtPr(SdtPr sdtPr);

	void writeTbl(Tbl tbl);

	void writeTblPr(TblPr tblPr);

	void writeTc(Tc tc);

	void writeTcPr(TcPr tcPr);

	void writeTr(Tr tr);

	void writeTrPr(TrPr trPr);

	void writeComment(Comments.Comment comment);

	void writeHyperlink(P.Hyperlink hyperlink);

	void writeStyle(Style style);

	/**
	 * The parent link, together with the property and content lists below, forms the tree that
	 * visitors and writers walk.
	 */
	IWmlWriter getParent();

	List<IWmlWriter> getProperties();

	void addProperty(IWmlWriter property);

	/**
	 * The remove methods report their outcome as a boolean, as the add methods do not.
	 */
	boolean removeProperty(IWmlWriter property);

	List<IWmlWriter> getContent();

	void addContent(IWmlWriter content);

	boolean removeContent(IWmlWriter content);

	void setParent(IWmlWriter parent);

}
