/*
 * Wraps a loaded WordprocessingML package: it loads the package from a stream, saves it to bytes
 * or a file, and lazily builds helpers and id lookups for comments and footnotes. The visitor
 * entry points wrap the caller's visitor in a CurrentRevisionVisitorWrapper and walk the docx4j
 * object tree through WmlNode wrappers. For each node type the walk calls either a start/end pair
 * or a single visit method, and it descends into children only when the start method returns true.
 * Static helpers read content control tags, remove a node from its parent's content list, and test
 * a paragraph for non-empty text. prepareForTrackedChangesVisitors merges sequences of paragraphs
 * whose paragraph marks are deleted and changes the main document in place, so any later visit
 * sees the merged paragraphs.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.ooxml.InvalidDocumentException;
import com.cydevia.ooxml.wml.internal.CurrentRevisionVisitorWrapper;
import com.cydevia.ooxml.wml.internal.HeaderFooterVisitor;
import com.cydevia.ooxml.wml.internal.IWmlVisitorExt;
import com.cydevia.ooxml.wml.internal.WmlNodeChildrenProvider;
import com.cydevia.platform.i18n.Localization;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

import org.docx4j.docProps.custom.Properties;
import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.io.LoadFromZipNG;
import org.docx4j.openpackaging.io.SaveToZipFile;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.Parts;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tag;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

/**
 * Utilities dealing with manipulation of the {@link WordprocessingMLPackage}.
 */
public class WmlDocument {
	private WordprocessingMLPackage wmlPackage;
	private StyleInspector styleInspector;
	private NumberingInspector numberingInspector;
	private RoundTripDataManager roundTripDataManager;
	/**
	 * Built on the first getComment call and never rebuilt, so comments added to the package
	 * afterwards are not found.
	 */
	private Map<BigInteger, Comments.Comment> commentsMap;
	/**
	 * Built on the first getFootnote call and never rebuilt, the same way as commentsMap.
	 */
	private Map<BigInteger, CTFtnEdn> footnotesMap;
	/**
	 * Used by markParagraphAsChanged to create PPr and CTPPrChange objects, and exposed to callers
	 * through getFactory.
	 */
	private ObjectFactory factory;

	/**
	 * The other helpers (inspectors, round-trip data, lookup maps) are left null here and are
	 * created on first use.
	 */
	private WmlDocument(WordprocessingMLPackage wmlPackage) {
		this.wmlPackage = wmlPackage;
		factory = new ObjectFactory();
	}

	public static WmlDocument fromWmlPackage(WordprocessingMLPackage wmlPackage) {
		return new WmlDocument(wmlPackage);
	}

	public static WmlDocument fromInputStream(InputStream in) throws InvalidDocumentException {
		// load with this class's class loader as context class loader, restored afterwards
		ClassLoader origContextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(WmlDocument.class.getClassLoader());
		try {
			// LoadFromZipNG returns a generic package, so a zip holding another kind of OOXML
			// package fails this cast. The catch below then reports it as an invalid Word
			// document, like any other load failure.
			return fromWmlPackage((WordprocessingMLPackage) new LoadFromZipNG().get(in));
		} catch (Exception e) {
			throw new InvalidDocumentException(Localization.getString("core.ooxml.messageInvalidWordDocument"), e);
		} finally {
			Thread.currentThread().setContextClassLoader(origContextClassLoader);
		}
	}

	public ObjectFactory getFactory() {
		return factory;
	}

	/**
	 * Serializes the whole package into memory. A Docx4JException from the saver is rethrown as an
	 * IOException with the original as its cause.
	 */
	public byte[] getContent() throws IOException {
		SaveToZipFile saver = new SaveToZipFile(getPackage());

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			saver.save(baos);
		} catch (Docx4JException e) {
			throw new IOException(e);
		}

		return baos.toByteArray();
	}

	/**
	 * Exceptions from saving propagate after the stream is closed. Errors from close itself are
	 * swallowed, so they never replace a save failure.
	 */
	public void writeTo(File file) throws Exception {
		SaveToZipFile saver = new SaveToZipFile(getPackage());

		FileOutputStream out = new FileOutputStream(file);
		try {
			saver.save(out);
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	public WordprocessingMLPackage getPackage() {
		return wmlPackage;
	}

	public MainDocumentPart getMainDocumentPart() {
		return wmlPackage.getMainDocumentPart();
	}

	/**
	 * Created on first call with this document and then reused, so every caller shares one
	 * inspector.
	 */
	public StyleInspector getStyleInspector() {
		if (styleInspector == null) {
			styleInspector = new StyleInspector(this);
		}
		return styleInspector;
	}

	/**
	 * Lazily created and shared, like the style inspector.
	 */
	public NumberingInspector getNumberingInspector() {
		if (numberingInspector == null) {
			numberingInspector = new NumberingInspector(this);
		}
		return numberingInspector;
	}

	/**
	 * Replaces the named custom property with a single string property. Every existing entry with
	 * that name is removed first, duplicates included, and a null value is stored as an empty
	 * string.
	 */
	public void setCustomDocumentProperty(String name, String value) {
		DocPropsCustomPart docPropsCustomPart = wmlPackage.getDocPropsCustomPart();
		Properties properties = docPropsCustomPart.getJaxbElement();
		List<Properties.Property> propertiesList = properties.getProperty();

		// An explicit iterator is used because removing from the list inside a for-each loop would
		// throw ConcurrentModificationException.
		Iterator<Properties.Property> iter = propertiesList.iterator();
		while (iter.hasNext()) {
			Properties.Property property = iter.next();

			if (name.equals(property.getName())) {
				iter.remove();
			}
		}

		Properties.Property newProperty = new Properties.Property();

		// Each property written here gets this same fixed format id.
		newProperty.setFmtid("{D5CDD505-2E9C-101B-9397-08002B2CF9AE}");
		// The id is requested after the old entries are removed, so getNextId sees the list
		// without them.
		newProperty.setPid(properties.getNextId());
		newProperty.setName(name);
		newProperty.setLpwstr((value != null) ? value : "");

		propertiesList.add(newProperty);
	}

	/**
	 * Runs HeaderFooterVisitor over every header and footer part in the package, wrapped so it
	 * sees the current revision. Parts come from a HashMap, so they are visited in no fixed order.
	 * Other part types are skipped.
	 */
	public void addHeaderFooterInfo(Map<String, String> properties) {
		Parts parts = wmlPackage.getParts();
		HashMap<PartName, Part> partsMap = parts.getParts();
		HeaderFooterVisitor hfv = new HeaderFooterVisitor(this, properties);

		for (PartName partName : partsMap.keySet()) {
			List<Object> blockLevelElements = null;
			Part part = partsMap.get(partName);

			if (part instanceof HeaderPart) {
				blockLevelElements = getBlockLevelElements((HeaderPart)part);
			} else if (part instanceof FooterPart) {
				blockLevelElements = getBlockLevelElements((FooterPart)part);
			}

			if (blockLevelElements != null) {
				// A null parent means top-level header and footer nodes have no parent WmlNode, so
				// removeNode on one of them throws IllegalArgumentException.
				visitChildren(blockLevelElements, null, new CurrentRevisionVisitorWrapper(this, hfv));
			}
		}
	}

	/**
	 * Returns null when the id is unknown or the document has no comments part. Entries with the
	 * same id keep the last one read.
	 */
	public Comments.Comment getComment(BigInteger commentId) {
		if (commentsMap == null) {
			commentsMap = new HashMap<>();

			CommentsPart commentsPart = getMainDocumentPart().getCommentsPart();
			if (commentsPart != null) {
				Comments comments = commentsPart.getJaxbElement();
				if (comments != null) {
					for (Comments.Comment comment : comments.getComment()) {
						commentsMap.put(comment.getId(), comment);
					}
				}
			}
		}

		return commentsMap.get(commentId);
	}

	/**
	 * Works like getComment for the footnotes part. A missing part or unknown id yields null, and
	 * with duplicate ids the last one wins.
	 */
	public CTFtnEdn getFootnote(BigInteger footnoteId) {
		if (footnotesMap == null) {
			footnotesMap = new HashMap<>();

			FootnotesPart footnotesPart = getMainDocumentPart().getFootnotesPart();
			if (footnotesPart != null) {
				CTFootnotes footnotes = footnotesPart.getJaxbElement();
				if (footnotes != null) {
					for (CTFtnEdn footnote : footnotes.getFootnote()) {
						footnotesMap.put(footnote.getId(), footnote);
					}
				}
			}
		}

		return footnotesMap.get(footnoteId);
	}

	public void acceptMainDocumentVisitor(IWmlVisitor visitor) {
		acceptVisitor(getMainDocumentPart().getJaxbElement(), visitor);
	}

	/**
	 * Takes either a WmlNode or a raw model object. A raw object is wrapped with no parent, so
	 * nodes above it are not reachable from the visit. The caller's visitor is always wrapped in
	 * CurrentRevisionVisitorWrapper.
	 */
	public void acceptVisitor(Object node, IWmlVisitor visitor) {
		WmlNode<?> wmlNode = node instanceof WmlNode<?> ? (WmlNode<?>) node : WmlNode.create(node, null);
		acceptVisitorInternal(wmlNode, new CurrentRevisionVisitorWrapper(this, visitor));
	}

	/**
	 * Dispatches on the node's runtime type through an instanceof chain, so the first matching
	 * branch wins. Container types call start, visit their children only if start returned true,
	 * then always call end. Leaf types get one visit call. A node that matches no branch is passed
	 * to visitUnknownRunChild only when its parent wraps an R. Otherwise it is skipped without
	 * visiting its children.
	 */
	private void acceptVisitorInternal(WmlNode<?> wmlNode, IWmlVisitorExt visitor) {
		Object node = wmlNode.getNode();

		if (node instanceof Document) {
			@SuppressWarnings("unchecked")
			WmlNode<Document> documentNode = (WmlNode<Document>) wmlNode;

			if (visitor.startDocument(documentNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(documentNode), visitor);
			}
			visitor.endDocument(documentNode);
		} else if (node instanceof Body) {
			@SuppressWarnings("unchecked")
			WmlNode<Body> bodyNode = (WmlNode<Body>) wmlNode;

			if (visitor.startBody(bodyNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(bodyNode), visitor);
			}
			visitor.endBody(bodyNode);
		} else if (node instanceof P) {
			@SuppressWarnings("unchecked")
			WmlNode<P> pNode = (WmlNode<P>) wmlNode;

			if (visitor.startParagraph(pNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(pNode), visitor);
			}
			visitor.endParagraph(pNode);
		} else if (node instanceof R) {
			@SuppressWarnings("unchecked")
			WmlNode<R> rNode = (WmlNode<R>) wmlNode;
			
			if (visitor.startRun(rNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(rNode), visitor);
			}

			visitor.endRun(rNode);
		} else if (node instanceof Tr) {
			@SuppressWarnings("unchecked")
			WmlNode<Tr> trNode = (WmlNode<Tr>) wmlNode;
			if (visitor.startTableRow(trNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(trNode), visitor);
			}
			visitor.endTableRow(trNode);
		} else if (node instanceof Br) {
			@SuppressWarnings("unchecked")
			WmlNode<Br> brNode = (WmlNode<Br>) wmlNode;

			visitor.visitBreak(brNode);
		} else if (node instanceof R.NoBreakHyphen) {
			@SuppressWarnings("unchecked")
			WmlNode<R.NoBreakHyphen> noBreakHyphenNode = (WmlNode<R.NoBreakHyphen>) wmlNode;

			visitor.visitNoBreakHyphen(noBreakHyphenNode);
		} else if (node instanceof SdtBlock) {
			@SuppressWarnings("unchecked")
			WmlNode<SdtBlock> sdtBlockNode = (WmlNode<SdtBlock>) wmlNode;
			if (visitor.startSdtBlock(sdtBlockNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(sdtBlockNode), visitor);
			}
			visitor.endSdtBlock(sdtBlockNode);
		} else if (node instanceof SdtRun) {
			@SuppressWarnings("unchecked")
			WmlNode<SdtRun> sdtRunNode = (WmlNode<SdtRun>) wmlNode;
			if (visitor.startSdtRun(sdtRunNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(sdtRunNode), visitor);
			}
			visitor.endSdtRun(sdtRunNode);
		} else if (node instanceof CTSdtCell) {
			@SuppressWarnings("unchecked")
			WmlNode<CTSdtCell> sdtCellNode = (WmlNode<CTSdtCell>) wmlNode;
			if (visitor.startSdtCell(sdtCellNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(sdtCellNode), visitor);
			}
			visitor.endSdtCell(sdtCellNode);
		} else if (node instanceof Text) {
			@SuppressWarnings("unchecked")
			WmlNode<Text> textNode = (WmlNode<Text>) wmlNode;
			Text text = textNode.getNode();
			// The cast expects the parent to be a JAXBElement. When that element's local name
			// equals LOCAL_QNAME_INSTR_TEXT, the text is field instruction text rather than
			// displayed text.
			if (text.getParent() != null && WmlConstants.LOCAL_QNAME_INSTR_TEXT.equals(((JAXBElement<?>) text.getParent()).getName().getLocalPart())) {
				visitor.visitInstrText(textNode);
			} else {
				visitor.visitText(textNode);
			}
		} else if (node instanceof R.Tab) {
			@SuppressWarnings("unchecked")
			WmlNode<R.Tab> tabNode = (WmlNode<R.Tab>) wmlNode;
			visitor.visitTab(tabNode);
		} else if (node instanceof Drawing) {
			@SuppressWarnings("unchecked")
			WmlNode<Drawing> drawingNode = (WmlNode<Drawing>) wmlNode;
			visitor.visitDrawing(drawingNode);
		} else if (node instanceof Tbl) {
			@SuppressWarnings("unchecked")
			WmlNode<Tbl> tblNode = (WmlNode<Tbl>) wmlNode;
			if (visitor.startTable(tblNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(tblNode), visitor);
			}
			visitor.endTable(tblNode);
		} else if (node instanceof Tc) {
			@SuppressWarnings("unchecked")
			WmlNode<Tc> tcNode = (WmlNode<Tc>) wmlNode;
			if (visitor.startTableCell(tcNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(tcNode), visitor);
			}
			visitor.endTableCell(tcNode);
		} else if (node instanceof P.Hyperlink) {
			@SuppressWarnings("unchecked")
			WmlNode<P.Hyperlink> hyperlinkNode = (WmlNode<P.Hyperlink>) wmlNode;
			if (visitor.startHyperlink(hyperlinkNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(hyperlinkNode), visitor);
			}
			visitor.endHyperlink(hyperlinkNode);
		} else if (node instanceof R.CommentReference) {
			@SuppressWarnings("unchecked")
			WmlNode<R.CommentReference> commentNode = (WmlNode<R.CommentReference>) wmlNode;
			visitor.visitCommentReference(commentNode);
		} else if (node instanceof CTFtnEdnRef) {
			@SuppressWarnings("unchecked")
			WmlNode<CTFtnEdnRef> footnoteNode = (WmlNode<CTFtnEdnRef>) wmlNode;
			visitor.visitFootnoteReference(footnoteNode);
		} else if (node instanceof CTSimpleField) {
			@SuppressWarnings("unchecked")
			WmlNode<CTSimpleField> simpleFieldNode = (WmlNode<CTSimpleField>) wmlNode;
			// A simple field whose parsed code equals FIELD_CODE_SEQ first gets visitInstrAtr. It
			// then goes through the normal start/children/end sequence like any other simple
			// field.
			FieldInstruction fieldInstruction = FieldInstruction.parse(simpleFieldNode.getNode().getInstr());
			if (FieldInstruction.FIELD_CODE_SEQ.equals(fieldInstruction.getCode())) {
				visitor.visitInstrAtr(simpleFieldNode);
			}
			if (visitor.startSimpleField(simpleFieldNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(simpleFieldNode), visitor);
			}
			visitor.endSimpleField(simpleFieldNode);
		} else if (node instanceof CTSmartTagRun) {
			// smart tags have no own callback, only their content is visited
			@SuppressWarnings("unchecked")
			WmlNode<CTSmartTagRun> smartTagNode = (WmlNode<CTSmartTagRun>) wmlNode;
			
			visitChildren(WmlNodeChildrenProvider.getChildren(smartTagNode), visitor);
		} else if (node instanceof FldChar) {
			@SuppressWarnings("unchecked")
			WmlNode<FldChar> fldCharNode = (WmlNode<FldChar>) wmlNode;
			visitor.visitFieldChar(fldCharNode);
		} else if (node instanceof R.Sym) {
			@SuppressWarnings("unchecked")
			WmlNode<R.Sym> symNode = (WmlNode<R.Sym>) wmlNode;
			visitor.visitSymbol(symNode);
		} else if (node instanceof CTTrackChange) {
			@SuppressWarnings("unchecked")
			WmlNode<CTTrackChange> trackChangeNode = (WmlNode<CTTrackChange>) wmlNode;
			if (visitor.startTrackChange(trackChangeNode)) {
				visitChildren(WmlNodeChildrenProvider.getChildren(trackChangeNode), visitor);
			}
			visitor.endTrackChange(trackChangeNode);
		} else if (node instanceof CTObject) {
			@SuppressWarnings("unchecked")
			WmlNode<CTObject> objectNode = (WmlNode<CTObject>) wmlNode;
			visitor.visitObject(objectNode);
		} else if (node instanceof Pict) {
			@SuppressWarnings("unchecked")
			WmlNode<Pict> pictNode = (WmlNode<Pict>) wmlNode;
			visitor.visitPict(pictNode);
		} else if (node instanceof CTOMath) {
			@SuppressWarnings("unchecked")
			WmlNode<CTOMath> mathNode = (WmlNode<CTOMath>) wmlNode;
			visitor.visitMath(mathNode);
		} else if (node instanceof CTOMathPara) {
			@SuppressWarnings("unchecked")
			WmlNode<CTOMathPara> mathParaNode = (WmlNode<CTOMathPara>) wmlNode;
			visitor.visitMathPara(mathParaNode);
		} else if (node instanceof R.Cr) {
			@SuppressWarnings("unchecked")
			WmlNode<R.Cr> crNode = (WmlNode<R.Cr>) wmlNode;
			visitor.visitCarriageReturn(crNode);
		} else if (wmlNode.getParent() != null && wmlNode.getParent().getNode() instanceof R) {
			visitor.visitUnknownRunChild(wmlNode);
		}
	}

	/**
	 * Used for children that WmlNodeChildrenProvider has already wrapped with their parent.
	 */
	private void visitChildren(List<WmlNode<?>> children, IWmlVisitorExt visitor) {
		for (WmlNode<?> child : children) {
			acceptVisitorInternal(child, visitor);
		}
	}

	/**
	 * Wraps raw model objects with the given parent; WmlNode.create also unwraps any JAXBElement
	 * first.
	 */
	private void visitChildren(List<Object> modelChildren, WmlNode<?> parent, IWmlVisitorExt visitor) {
		for (Object modelChild : modelChildren) {
			acceptVisitorInternal(WmlNode.create(modelChild, parent), visitor);
		}
	}

	/**
	 * Returns null when the content control has no properties or no tag.
	 */
	public static String getTag(SdtBlock sdtBlock) {
		return getTag(getSdtPr(sdtBlock));
	}

	public static String getTag(SdtRun sdtRun) {
		return getTag(getSdtPr(sdtRun));
	}

	private static String getTag(SdtPr sdtPr) {
		// Get the content control's tag if it is set, null otherwise.
		Tag tag = sdtPr != null ? sdtPr.getTag() : null;
		return (tag != null) ? tag.getVal() : null;
	}

	/**
	 * Only the typed getTag overloads call this, so the exception is reached only if another
	 * caller passes a different type.
	 */
	private static SdtPr getSdtPr(Object sdt) {
		if (sdt instanceof SdtBlock) {
			return ((SdtBlock) sdt).getSdtPr();
		} else if (sdt instanceof SdtRun) {
			return ((SdtRun) sdt).getSdtPr();
		} else {
			throw new IllegalArgumentException("sdt is not SdtBlock nor SdtRun");
		}
	}

	/**
	 * A header with no JAXB content gives an empty list, so addHeaderFooterInfo visits nothing for
	 * it.
	 */
	private static List<Object> getBlockLevelElements(HeaderPart part) {
		Hdr header = part.getJaxbElement();
		return (header != null) ? header.getEGBlockLevelElts() : new ArrayList<>();
	}

	private static List<Object> getBlockLevelElements(FooterPart part) {
		Ftr footer = part.getJaxbElement();
		return (footer != null) ? footer.getEGBlockLevelElts() : new ArrayList<>();
	}

	/**
	 * Removes the node from its parent's content list. Only P, Body, R, RunIns and SdtBlock
	 * parents are handled. A null parent throws IllegalArgumentException. An unhandled parent
	 * type, an SdtBlock with no content, or a node not found in the list throws RuntimeException.
	 */
	public static void removeNode(WmlNode<?> wmlNode) {
		Object node = wmlNode.getNode();
		Object parent = wmlNode.getParent() != null ? wmlNode.getParent().getNode() : null;

		if (parent == null) {
			throw new IllegalArgumentException("parent is null");
		}

		if (parent instanceof P) {
			if (removeFromCollection(((P) parent).getParagraphContent(), node)) {
				return;
			}
		} else if (parent instanceof Body) {
			if (removeFromCollection(((Body) parent).getEGBlockLevelElts(), node)) {
				return;
			}
		} else if (parent instanceof R) {
			if (removeFromCollection(((R) parent).getRunContent(), node)) {
				return;
			}
		} else if (parent instanceof RunIns) {
			if (removeFromCollection(((RunIns) parent).getCustomXmlOrSmartTagOrSdt(), node)) {
				return;
			}
		} else if (parent instanceof SdtBlock) {
			SdtBlock sdtBlock = (SdtBlock) parent;
			if (sdtBlock.getSdtContent() != null) {
				if (removeFromCollection(sdtBlock.getSdtContent().getContent(), node)) {
					return;
				}
			}
		}

		throw new RuntimeException("Failed to remove node: " + node.getClass().getName() + ", parent: " + parent.getClass().getName());
	}

	/**
	 * Removes only the first match. It first tries a plain remove, which compares with equals.
	 * Because WmlNode.create unwraps JAXBElements, the node may actually sit in the list inside a
	 * wrapper, so it then looks for a JAXBElement whose value is the same instance. For example, a
	 * run holding JAXBElement<Text> fails the plain remove of the Text, but the loop finds the
	 * wrapper and removes it.
	 */
	private static boolean removeFromCollection(Collection<?> collection, Object node) {
		if (collection.remove(node)) {
			return true;
		}

		Object foundItem = null;

		for (Object item : collection) {
			if (!(item instanceof JAXBElement<?>)) {
				continue;
			}

			Object itemValue = ((JAXBElement<?>) item).getValue();

			if (itemValue == node) {
				foundItem = item;
				break;
			}
		}

		if (foundItem != null) {
			return collection.remove(foundItem);
		} else {
			return false;
		}
	}

	/**
	 * Loaded from the package on the first call and reused afterwards.
	 */
	public RoundTripDataManager getRoundTripDataManager() {
		if (roundTripDataManager == null) {
			roundTripDataManager = RoundTripDataManager.load(wmlPackage);
		}

		return roundTripDataManager;
	}

	public static boolean containsText(P p) {
		return containsText(WmlNode.create(p, null));
	}

	/**
	 * Depth-first search that stops at the first Text whose value ObjectUtils.emptyString rejects.
	 * Children are checked for every node, including Text nodes.
	 */
	private static boolean containsText(WmlNode<?> wmlNode) {
		if (wmlNode.getNode() instanceof Text) {
			String value = ((Text) wmlNode.getNode()).getValue();
			if (!ObjectUtils.emptyString(value)) {
				return true;
			}
		}

		List<WmlNode<?>> children = WmlNodeChildrenProvider.getChildren(wmlNode);
		for (WmlNode<?> child : children) {
			if (containsText(child)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The main document is wrapped with no parent, and the merge walk starts from it.
	 */
	public void prepareForTrackedChangesVisitors() {
		WmlNode<?> rootNode = WmlNode.create(getMainDocumentPart().getJaxbElement(), null);
		acceptParagraphMerges(rootNode);
	}

	/**
	 * Non-paragraph children are recursed into, which reaches paragraphs nested in tables and
	 * content controls, but paragraphs themselves are not. Consecutive paragraphs with deleted
	 * marks are collected, and the next paragraph with a kept mark ends the sequence. A
	 * non-paragraph child between them does not reset the list. For example, children P1(deleted
	 * mark), P2(deleted), P3(kept), P4(kept) merge P1, P2 and P3 when P3 is reached, while P4
	 * finds an empty list and is left alone.
	 */
	private void acceptParagraphMerges(WmlNode<?> parent) {
		List<WmlNode<?>> children = WmlNodeChildrenProvider.getChildren(parent);
		List<WmlNode<P>> mergedParagraphs = new ArrayList<>();

		for (WmlNode<?> child : children) {
			Object childNode = child.getNode();

			if (!(childNode instanceof P)) {
				acceptParagraphMerges(child);
				continue;
			}

			@SuppressWarnings("unchecked")
			WmlNode<P> paragraph = (WmlNode<P>) child;

			if (CurrentRevisionVisitorWrapper.isParagraphMarkDeleted(paragraph)) {
				// this paragraph is part of a merged paragraph sequence
				mergedParagraphs.add(paragraph);
			} else if (!mergedParagraphs.isEmpty()) {
				// no mark delete on this paragraph, but some previous paragraphs were merged -
				// the current one is a part of the sequence and it is the last one
				mergedParagraphs.add(paragraph);
				acceptParagraphMerges(mergedParagraphs, parent);
				mergedParagraphs.clear();
			}
		}

		// A sequence still open at the end contains only deleted-mark paragraphs. Its last
		// paragraph has no following paragraph to join, so it is handled by the deleted-mark
		// branch of the merge.
		if (!mergedParagraphs.isEmpty()) {
			// something left from the previous iteration
			acceptParagraphMerges(mergedParagraphs, parent);
			mergedParagraphs.clear();
		}
	}

	/**
	 * The list is never empty, because both callers check that first. A single paragraph is not
	 * moved and only has its mark adjusted. For a longer list, every paragraph except the last
	 * gives up its content and is removed from the parent. Their paragraph properties are not
	 * carried over.
	 */
	private void acceptParagraphMerges(List<WmlNode<P>> paragraphs, WmlNode<?> parent) {
		WmlNode<P> lastPNode = paragraphs.get(paragraphs.size() - 1);
		P lastP = lastPNode.getNode();

		if (paragraphs.size() > 1) {
			List<Object> mergedContent = new ArrayList<>();

			for (int i = 0; i < paragraphs.size() - 1; i++) {
				WmlNode<P> paragraph = paragraphs.get(i);
				P nextP = paragraph.getNode();

				mergedContent.addAll(nextP.getParagraphContent());

				WmlNodeChildrenProvider.removeParagraphFromParent(paragraph, parent);
			}

			// Inserting at index 0 keeps document order. For contents a, b and c of P1, P2 and P3,
			// P3 ends up holding a, b, c.
			lastP.getParagraphContent().addAll(0, mergedContent);
		}

		// A last paragraph whose mark is still deleted ends a trailing sequence. Its style is
		// cleared and its mark is kept. Otherwise the surviving paragraph is flagged as changed.
		if (CurrentRevisionVisitorWrapper.isParagraphMarkDeleted(lastPNode)) {
			removeStyle(lastPNode);
			removeParagraphMarkDeleted(lastP);
		} else {
			markParagraphAsChanged(lastP);
		}
	}

	/**
	 * Clears only the paragraph style reference. Other paragraph properties stay as they are.
	 */
	private void removeStyle(WmlNode<P> wmlNode) {
		PPr pPr = wmlNode.getNode().getPPr();
		if (pPr != null) {
			pPr.setPStyle(null);
		}
	}

	/**
	 * Creates PPr when missing. An empty CTPPrChange is added only when none exists, so an
	 * existing change record is kept.
	 */
	private void markParagraphAsChanged(P p) {
		PPr pPr = p.getPPr();
		if (pPr == null) {
			pPr = factory.createPPr();
			p.setPPr(pPr);
		}
		if (pPr.getPPrChange() == null) {
			pPr.setPPrChange(factory.createCTPPrChange());
		}
	}

	/**
	 * Clears the deletion on the paragraph mark's run properties, if both the properties and the
	 * run properties are present.
	 */
	private void removeParagraphMarkDeleted(P p) {
		if (p.getPPr() != null && p.getPPr().getRPr() != null) {
			p.getPPr().getRPr().setDel(null);
		}
	}
}
