/*
 * Builds an HTML DOM from a docx4j WordprocessingML document by acting as a visitor whose start
 * and end callbacks are paired. Each start callback for the document, body, paragraphs, runs,
 * linked hyperlinks, tables, rows and cells pushes an HTML element onto parentStack, and the
 * matching end callback pops it, so getCurrent always gives the element that new content is
 * appended to. Numbered paragraphs become nested ul/ol/li elements tracked on listStack, and run
 * formatting becomes inline CSS on span elements. Field characters and instruction text are
 * collected into ComplexField records that track TOC, table-of-figures, SEQ caption, ASK and
 * HYPERLINK fields. Each callback first forwards to the wrapped OutlineVisitor, which supplies the
 * heading level read in startParagraph, and round-trip ids are copied into HTML id attributes when
 * the recorded tag matches.
 */
package com.cydevia.ooxml.wml.html;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.Font;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.html.wml.HtmlUtils;
import com.cydevia.ooxml.oleconverter.OleConverter;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.util.html.HTMLEnum;
import com.cydevia.ooxml.wml.DelegatingWmlVisitor;
import com.cydevia.ooxml.wml.FieldInstruction;
import com.cydevia.ooxml.wml.HyperlinkReader;
import com.cydevia.ooxml.wml.NumberingProcessor;
import com.cydevia.ooxml.wml.OutlineVisitor;
import com.cydevia.ooxml.wml.ParagraphStyle;
import com.cydevia.ooxml.wml.RoundTripDataManager;
import com.cydevia.ooxml.wml.RunStyle;
import com.cydevia.ooxml.wml.StyleInspector;
import com.cydevia.ooxml.wml.TOCHelper;
import com.cydevia.ooxml.wml.TextExtractingVisitor;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;
import com.cydevia.ooxml.wml.internal.HyperlinkFieldReader;
import com.cydevia.ooxml.wml.internal.html.pict.IPictureReader;
import com.cydevia.ooxml.wml.internal.html.pict.WmlDrawingReader;
import com.cydevia.ooxml.wml.internal.html.pict.WmlObjectReader;
import com.cydevia.ooxml.wml.internal.html.pict.WmlPictReader;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.bind.JAXBElement;

import org.docx4j.math.CTOMath;
import org.docx4j.math.CTOMathPara;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTTrPrBase;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Callers must drive the start and end callbacks in matching pairs, because every end method pops
 * parentStack blindly and an unbalanced sequence would attach later content to the wrong element.
 */
public class Wml2HtmlVisitor extends DelegatingWmlVisitor<OutlineVisitor> {
	/**
	 * Image placed wherever a picture, object, math block or unknown run child cannot be
	 * converted; insertUnsupportedContentMark sets it as the img src.
	 */
	public static final String UNSUPPORTED_OBJECT_IMAGE_URL = "/cydevia/ria/images/wizards/unsupported_object.png";
	/**
	 * Prefix for the title of an unsupported-content image, e.g. "Unsupported content: math
	 * object".
	 */
	public static final String UNSUPPORTED_CONTENT = "Unsupported content: ";

	/**
	 * The two colour defaults drive the readability checks in startRun: black is tested as a
	 * background and white as a text colour.
	 */
	private static final Color DEFAULT_TEXT_COLOR = Color.BLACK;
	private static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	private static final String HTML_BODY = "body";
	public static final String HTML_BR = "br";
	private static final String HTML_IMG = "img";
	private static final String HTML_IMG_SRC = "src";
	private static final String HTML_DIV = "div";

	/**
	 * getDLEIndent turns each whole multiple of this value into 40 CSS pixels.
	 */
	private static final int WORD_INDENT = 708; // in twips (1/20 of a point, 1/1440 of an inch)
	private WmlDocument wmlDocument;
	private Document targetDocument;

	/**
	 * Stack of insertion points: the top entry's element receives all new nodes, and each entry
	 * may carry table-derived CSS that getInheritedBackgroundColor reads.
	 */
	private Stack<ParentInfo> parentStack;

	/**
	 * Describes the paragraph started most recently; endParagraph reads it and it is replaced only
	 * when the next paragraph starts.
	 */
	private ParagraphMap pMap;
	private StyleInspector styleInspector;
	private NumberingProcessor numberingProcessor;
	// TODO: get rid of currentP (use getCurrentParagraphMap().getWmlNode() instead)
	private P currentP = null;
	/**
	 * Result of numberingProcessor for the current paragraph; null means the paragraph is not a
	 * list item.
	 */
	private NumberingProcessor.ListItemData paragraphListItemData;
	/**
	 * Level and numbering id of the last list item; the next item compares against them to decide
	 * whether to nest, unwind or start a new list.
	 */
	private boolean listStarted;
	private int previousListItemLvl; // TODO: don't remember list level, remember actual element to which we should bind new list item to save big amount of processing
	private int previousListItemNumberingId;
	/**
	 * Tag ("ul" or "ol") used for list elements created by the current item; it is re-chosen for
	 * every item.
	 */
	private String listType = "ul";
	/**
	 * Alternating list and li elements, two entries per level: a level-2 item leaves ul, li, ul,
	 * li, ul, li, and endList pops exactly 2 × (level + 1) entries.
	 */
	private Stack<Element> listStack;
	/**
	 * One TableStyler per open table; the top styles the innermost table's rows and cells.
	 */
	private Stack<TableStyler> tableStylers;
	/**
	 * Non-null from a HYPERLINK instruction until that field's END, while visitText sends text to
	 * it as the link label instead of to the DOM.
	 */
	private HyperlinkFieldReader hyperlinkFieldReader = null;
	private RoundTripDataManager roundTripDataManager;
	private WmlImageProvider imageProvider;
	// number of parent stack entries pushed by the current run
	private int currentRunParentStackAdditions = 0;

	/**
	 * Matched by fully qualified class name in visitUnknownRunChild; these run children produce no
	 * output and no unsupported-content mark.
	 */
	private static List<String> ignoredRunChildren = Arrays.asList(
			R.LastRenderedPageBreak.class.getName(),
			R.Ptab.class.getName(),
			R.SoftHyphen.class.getName(),
			R.AnnotationRef.class.getName()
	);
	private List<ComplexFieldData> complexFields = new ArrayList<>(); // nested fields
	/**
	 * The TOC state below feeds isInTOC: tocVisited becomes true when the first TOC field or TOC
	 * content control ends, and it is never reset.
	 */
	private boolean inTOCSdtBlock = false;
	private boolean inTOCField = false;
	@Nullable private ComplexField currentTofField = null;
	private WmlNode<SdtBlock> tocSdtBlock = null;
	private boolean tocVisited = false;
	private Font defaultFont;
	private Style defaultStyle;
	/**
	 * True between a SEQ field's SEPARATE and END characters, so visitText drops the cached
	 * caption number Word stored there.
	 */
	private boolean deleteCaptionNumber = false;
	/**
	 * Value of the \c switch from the last TOF field seen; readTofSequence overwrites it on every
	 * TOF instruction piece.
	 */
	private String tofSequence;
	/**
	 * Grows by each TOF instruction piece seen while tofSequence is empty.
	 */
	private String mergedTofSequence = "";
	/**
	 * True when a TOF field began and ended inside one paragraph, or came as a simple field;
	 * endParagraph resets it.
	 */
	private boolean tofInOneParagraph;


	/**
	 * Without a target element, startDocument's html element has no parent on the stack and
	 * createChild appends it to the document itself.
	 */
	public Wml2HtmlVisitor(WmlDocument wmlDocument, Document targetDocument) {
		this(wmlDocument, null, targetDocument);
	}
	/**
	 * The element becomes the insertion root, so the converted html element is built as its child.
	 */
	public Wml2HtmlVisitor(WmlDocument wmlDocument, Element targetElement) {
		this(wmlDocument, targetElement, targetElement.getOwnerDocument());
	}

	/**
	 * defaultFont stays null when no default paragraph style exists; startRun then treats every
	 * run font as different from the default.
	 */
	public Wml2HtmlVisitor(WmlDocument wmlDocument, Element targetElement, Document targetDocument) {
		super(new OutlineVisitor(wmlDocument));
		this.parentStack = new Stack<>();
		this.listStack = new Stack<>();
		this.tableStylers = new Stack<>();
		this.wmlDocument = wmlDocument;
		this.targetDocument = targetDocument;
		this.styleInspector = wmlDocument.getStyleInspector();
		this.defaultStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.PARAGRAPH);
		if (defaultStyle != null) {
			this.defaultFont = RunStyle.extractDefaultFont(defaultStyle.getRPr());
		}
		this.numberingProcessor = new NumberingProcessor(wmlDocument);
		if (targetElement != null) {
			parentStack.push(new ParentInfo(targetElement));
		}
		this.roundTripDataManager = wmlDocument.getRoundTripDataManager();
		this.imageProvider = new WmlImageProvider(wmlDocument);
	}

	public Document getDocument() {
		return targetDocument;
	}

	public RichText.IImageProvider getImageProvider() {
		return imageProvider;
	}

	public void setCurrentParagraph(P currentP) {
		this.currentP = currentP;
	}

	/**
	 * The html element is pushed so startBody can create body inside it.
	 */
	@Override
	public boolean startDocument(WmlNode<org.docx4j.wml.Document> document) {
		super.startDocument(document);
		parentStack.push(new ParentInfo(createChild("html")));
		return true;
	}

	@Override
	public void endDocument(WmlNode<org.docx4j.wml.Document> document) {
		parentStack.pop();
		super.endDocument(document);
	}

	@Override
	public boolean startBody(WmlNode<Body> body) {
		super.startBody(body);
		parentStack.push(new ParentInfo(createChild(HTML_BODY)));
		return true;
	}

	@Override
	public void endBody(WmlNode<Body> body) {
		parentStack.pop();
		super.endBody(body);
	}

	/**
	 * A simple field is parsed into a one-instruction ComplexField; a table-of-figures field
	 * records its sequence and marks itself as in one paragraph, then returns false, as
	 * startHyperlink does for content it handles itself.
	 */
	@Override
	public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		super.startSimpleField(simpleFieldNode);
		ComplexField complexField = new ComplexField();
		complexField.addInstruction(simpleFieldNode.getNode().getInstr());
		if (complexField.isTOF()) {
			tofInOneParagraph = true;
			tofSequence = complexField.getSequence();
			return false;
		}
		return true;
	}

	@Override
	public void endSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
		super.endSimpleField(simpleFieldNode);
	}

	/**
	 * Chooses h1 for a title, h(outline level + 1) for a heading and p otherwise. It applies
	 * alignment, indentation and round-trip ids, then places the element either inside a new li of
	 * the current list or directly under getCurrent.
	 */
	@Override
	public boolean startParagraph(WmlNode<P> paragraph) {
		super.startParagraph(paragraph);
		currentP = paragraph.getNode();
		ParagraphStyle pStyle = styleInspector.getParagraphStyle(paragraph.getNode());
		Element pEl;
		Integer outlineLevel = delegate.getCurrentParagraphLevel();
		boolean paragraphIsHeading = delegate.isCurrentParagraphHeading();
		boolean paragraphIsTitle = pStyle.isNonEmptyTitle();
		// Example: a heading with outline level 0 becomes h1 and level 2 becomes h3; titles are
		// always h1.
		if (paragraphIsTitle) {
			pEl = targetDocument.createElement("h1"); // treat title as heading1 for the moment
		} else if (paragraphIsHeading) {
			pEl = HtmlUtils.createHeadingElement(targetDocument, outlineLevel + 1);
		} else {
			pEl = targetDocument.createElement("p");
			PPr pPr = paragraph.getNode().getPPr();
			if (pPr != null) {
				BooleanDefaultTrue keepNext = pPr.getKeepNext();
				if (keepNext != null && keepNext.isVal()) {
					pEl.setAttribute("data-keep-next", Boolean.TRUE.toString());
				}
			}
		}
		// startRun checks this class and writes no run CSS inside caption paragraphs.
		if ("caption".equals(pStyle.getStyleName())) {
			pEl.setAttribute("class", "cydevia-rte-caption-paragraph");
		}
		// TODO: think about how we treat multiple parents for paragraph-related objects
		BigInteger divId = getDivId(paragraph.getNode());
		// A paragraph inside a Word div carries the div id, which the round-trip manager maps to
		// the HTML id the element had before.
		if (divId != null) {
			RoundTripDataManager.TopLevelElement topLevelElement = roundTripDataManager.getTopLevelElement(divId);
			// The stored id is reused only when the recorded tag matches the element created here.
			// Headings of any level are recorded under the tag "h".
			String tagName = (paragraphIsHeading || paragraphIsTitle) ? HtmlUtils.HEADING_TAG : pEl.getTagName();
			if (topLevelElement != null && topLevelElement.getTag().equals(tagName)) {
				pEl.setAttribute("id", topLevelElement.getHtmlId());
			}
		}
		// Alignment is written only for body paragraphs; only centre and right produce a rule, and
		// every other value keeps the default.
		CSSStyle cssStyle = CSSStyle.loadFromElement(pEl);
		if (!paragraphIsHeading && !paragraphIsTitle) {
			JcEnumeration alignment = pStyle.getAlignment();
			if (alignment == JcEnumeration.CENTER) {
				cssStyle.addNewRule(new CSSStyle.Rule("text-align", "center"));
			}
			if (alignment == JcEnumeration.RIGHT) {
				cssStyle.addNewRule(new CSSStyle.Rule("text-align", "right"));
			}
		}
		paragraphListItemData = numberingProcessor.processParagraph(paragraph.getNode());
		// List items get no margin because their nesting already comes from the ul/ol structure;
		// e.g. 1416 twips of indent becomes margin-left:80px.
		if (paragraphListItemData == null) { // does not work for lists
			int indentation = pStyle.getIndentation(); // Word's indentation is in twips (1/1440 of an inch) and represents a bit more indent than the same amount of pixels in HTML design
			if (indentation > 0) {
				cssStyle.addNewRule(new CSSStyle.Rule("margin-left", getDLEIndent(indentation)));
			}
		}
		// Writes the style attribute only when some rule was added, so plain paragraphs stay
		// without one.
		if (!cssStyle.getRules().isEmpty()) {
			cssStyle.saveToElement(pEl);
		}
		if (paragraphListItemData != null) {
			// Such paragraphs close any open list and then fall through to be appended as ordinary
			// blocks below.
			if (paragraphIsHeading || paragraphIsTitle || outlineLevel != null) { // headings and titles end the list
				if (listStarted) {
					endList();
				}
			} else {
				// Two top-level items with different numbering ids are split into separate lists;
				// nested levels are not split.
				if (listStarted
						&& paragraphListItemData.getLevel() == previousListItemLvl
						&& previousListItemLvl == 0
						&& paragraphListItemData.getNumberingId() != previousListItemNumberingId) {
					endList();
				}
				if (paragraphListItemData.isBullet()) {
					listType = "ul";
				} else {
					listType = "ol";
				}
				// Builds every level from 0 down to the item's level. Outer levels get a list and
				// a wrapper li without markers, so only the innermost list shows bullets or
				// numbers.
				if (!listStarted) { // new list started
					listStarted = true;
					for (int i = 0; i <= paragraphListItemData.getLevel(); i++) {
						Element ulEl = DOMHelper.createChildElement(i == 0 ? getCurrent() : listStack.peek(), listType);
						// Only the outermost list (i == 0) can take a round-trip id, and only when
						// the recorded tag equals the chosen list tag.
						if (DOMHelper.getAttributeValue(ulEl, "id") == null // in case above is not applied, or simply process the list once
								&& i == 0) {
							if (divId != null) {
								RoundTripDataManager.TopLevelElement topLevelElement = roundTripDataManager.getTopLevelElement(divId);
								if (topLevelElement != null && topLevelElement.getTag().equals(listType)) {
									ulEl.setAttribute("id", topLevelElement.getHtmlId());
								}
							}
						}
						// For numbered lists, the numId is resolved to its abstract numbering id,
						// -1 if no match exists. When that id equals the one used by the previous
						// numbered list in the document, the class "continue" is added. The last
						// value is stored on the shared numbering inspector.
						if (!paragraphListItemData.isBullet()) {
							int numberingId = paragraphListItemData.getNumberingId();
							int abstractNumbering = -1;
							List<Numbering.Num> nums = wmlDocument.getNumberingInspector().getNumbering().getNum();
							for (Numbering.Num num : nums) {
								if (num.getNumId().intValue() == numberingId) {
									abstractNumbering = num.getAbstractNumId().getVal().intValue();
									break;
								}
							}
							boolean continueNumbering = abstractNumbering == wmlDocument.getNumberingInspector().lastAbsoluteNumbering;
							if (continueNumbering) {
								ulEl.setAttribute("class", "continue");
							}
							wmlDocument.getNumberingInspector().lastAbsoluteNumbering = abstractNumbering;
						}
						// apply "none" style for all list levels except for the last one
						if (i != paragraphListItemData.getLevel()) {
							ulEl.setAttribute("style", "list-style-type:none");
						}
						listStack.push(ulEl);
						if (i != paragraphListItemData.getLevel()) {
							listStack.push(DOMHelper.createChildElement(listStack.peek(), "li"));
						}
					}
				} else {
					// The list is already open, so the stack is moved from the previous level to
					// the current one without closing the list.
					int currentLvl = paragraphListItemData.getLevel();
					if (currentLvl > previousListItemLvl) {
						// Deeper: adds a list per new level, with marker-less li wrappers for all
						// but the last; e.g. going from level 0 to 2 pushes ul, li, ul.
						for (int i = previousListItemLvl; i < currentLvl; i++) {
							Element ulEl = DOMHelper.createChildElement(listStack.peek(), listType);
							listStack.push(ulEl);
							// apply "none" style for all li levels except for the last one
							if (i != currentLvl - 1) {
								Element liEl = DOMHelper.createChildElement(listStack.peek(), "li");
								liEl.setAttribute("style", "list-style-type:none");
								listStack.push(liEl);
							}
						}
					} else if (currentLvl < previousListItemLvl) {
						// Shallower: drops the previous item's li, then a list and its parent li
						// per level; e.g. going from 2 to 0 pops five entries and leaves the
						// level-0 ul on top.
						listStack.pop();
						// after nested elements it's always at least two elements left to return to the target list item position
						for (int i = currentLvl; i < previousListItemLvl; i++) {
							listStack.pop();
							listStack.pop();
						}
					} else {
						// Same level: only the previous li is dropped, so the new li becomes its
						// sibling.
						listStack.pop();
					}
				}
				// Each list item gets its own li; the level and numbering id are saved for the
				// next item's comparison, and the method returns before the non-list append below.
				listStack.push(DOMHelper.createChildElement(listStack.peek(), "li"));
				previousListItemLvl = paragraphListItemData.getLevel();
				previousListItemNumberingId = paragraphListItemData.getNumberingId();
				listStack.peek().appendChild(pEl);
				parentStack.push(new ParentInfo(pEl));
				pMap = new ParagraphMap(paragraph, pEl);
				return true;
			}
		} else if (listStarted) {
			endList();
		}
		getCurrent().appendChild(pEl);
		parentStack.push(new ParentInfo(pEl));
		pMap = new ParagraphMap(paragraph, pEl);

		return true;
	}

	/**
	 * Returns null when the paragraph has no properties or no div id.
	 */
	private static BigInteger getDivId(P p) {
		if (p.getPPr() != null && p.getPPr().getDivId() != null) {
			return p.getPPr().getDivId().getVal();
		}
		return null;
	}

	/**
	 * Row properties are a mixed JAXB list; the first DivId entry found is returned, or null if
	 * there is none.
	 */
	private static BigInteger getDivId(Tr tr) {
		if (tr.getTrPr() != null) {
			List<JAXBElement<?>> props = tr.getTrPr().getCnfStyleOrDivIdOrGridBefore();
			for (JAXBElement<?> prop: props) {
				Object value = prop.getValue();
				if (value instanceof CTTrPrBase.DivId) {
					return ((CTTrPrBase.DivId)value).getVal();
				}
			}
		}
		return null;
	}

	/**
	 * Integer division drops partial steps: 1500 twips gives 2 × 40 = "80px", and 700 twips gives
	 * "0px".
	 */
	private String getDLEIndent(int indentation) {
		int indentCount = indentation / WORD_INDENT;
		return indentCount * 40 + "px";
	}

	/**
	 * Unwinds the whole listStack built for the current list, two entries per level, from level 0
	 * down to the last item's level.
	 */
	private void endList() {
		listStarted = false;
		for (int i = 0; i <= previousListItemLvl; i++) {
			listStack.pop(); // pop nested list
			listStack.pop(); // pop li
		}
	}

	/**
	 * Inserts a placeholder span showing "#" whose data-sequence holds the SEQ identifier,
	 * standing in for the caption number Word computed.
	 */
	private void createCaption(@NotNull String argument) {
		Element captionSpan = targetDocument.createElement("span");
		captionSpan.setAttribute("data-sequence", argument);
		captionSpan.setAttribute("class", "cydevia-rte-caption");
		captionSpan.appendChild(targetDocument.createTextNode("#"));
		getCurrent().appendChild(captionSpan);
	}

	/**
	 * True only inside the first TOC field or TOC content control; once either ends, later TOCs
	 * report false.
	 */
	public boolean isInTOC() {
		if (!tocVisited && (inTOCField || inTOCSdtBlock)) {
			return true;
		}
		return false;
	}

	/**
	 * True from a TOF instruction with a \c switch until that field's END.
	 */
	public boolean isInTof() {
		if (currentTofField != null ) {
			return true;
		}
		return false;
	}

	@Nullable
	public String getTOFSequence() {
		return tofSequence;
	}

	@NotNull
	public String getMergedTofSequence() {
		return mergedTofSequence;
	}

	public boolean wasTofInOneParagraph() {
		return tofInOneParagraph;
	}

	/**
	 * Empty paragraphs get a br so the element is not left without content; the pop removes the
	 * paragraph element pushed by startParagraph.
	 */
	@Override
	public void endParagraph(WmlNode<P> paragraph) {
		Element paragraphEl = getCurrentParagraphMap().getParagraphElement();
		if (paragraphEl.getChildNodes().getLength() == 0) {
			DOMHelper.createChildElement(paragraphEl, Wml2HtmlVisitor.HTML_BR);
		}
		parentStack.pop();
		currentP = null;
		tofInOneParagraph = false;
		super.endParagraph(paragraph);
	}

	/**
	 * Builds one span per run carrying the run's resolved formatting as CSS, optionally wrapped
	 * around a sup or sub element, and pushes both so the run's text lands inside them.
	 */
	@Override
	public boolean startRun(WmlNode<R> run) {
		super.startRun(run);
		currentRunParentStackAdditions = 0;
		// content of ASK fields is skipped
		if (getCurrentComplexField() != null && getCurrentComplexField().containsFieldCode("ASK")) {
			return true;
		}
		// The paragraph is passed so run properties can inherit from the paragraph style.
		RunStyle rStyle = styleInspector.getRunStyle(run.getNode(), currentP);
		CSSStyle cssStyle = new CSSStyle(null);
		// TODO: remove unneeded inheritance if parent CSS properties were already set
		// (including styles applied to table but absolutely not needed with current algorithm)
		if (rStyle.isBold()) {
			cssStyle.addNewRule(new CSSStyle.Rule("font-weight", "bolder"));
		}
		if (rStyle.isItalics()) {
			cssStyle.addNewRule(new CSSStyle.Rule("font-style", "italic"));
		}
		// Both decorations share one property, e.g. a struck and underlined run gets
		// "text-decoration: line-through underline".
		if (rStyle.isStriked() || rStyle.isDoubleStriked() || rStyle.isUnderlined()) {
			List<String> decorations = new ArrayList<>();
			if (rStyle.isStriked() || rStyle.isDoubleStriked()) {
				// TODO: properly handle double strike
				decorations.add("line-through");
			}
			if (rStyle.isUnderlined()) {
				decorations.add("underline");
			}
			cssStyle.addNewRule(new CSSStyle.Rule("text-decoration", CollectionsUtil.toString(decorations, " ")));
		}
		Font font = rStyle.getFont(); // different font, theoretically possible, so handle it.
		// Font rules are written only when the run's font differs from the default paragraph font,
		// and the family only when it has a mapped name.
		if (font != null && !font.equals(defaultFont)) {
			if (font.hasFamily() && font.getFontFamily().hasCydeviaName()) {
				cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_FAMILY.getProperty(), font.getFontFamily().getCydeviaName()));
			}
			if (font.hasSize()) {
				cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_SIZE.getProperty(), font.getFontSize().getSizeString() + "pt"));
			}
		}
		if (rStyle.isCapitals()) {
			cssStyle.addNewRule(new CSSStyle.Rule("text-transform", "uppercase"));
		}

		// A highlight colour wins over shading. When the run sets neither, the nearest table
		// background on the stack is used only for the readability checks, and no background rule
		// is written for it.
		Color color = rStyle.getColor();
		Color bgColor = rStyle.getHighlightColor();
		if (bgColor == null) {
			bgColor = rStyle.getBackgroundColor();
		}
		Color effectiveBgColor = bgColor != null ? bgColor : getInheritedBackgroundColor();
		// Example: a run on a black cell with no colour gets luminance 0 and therefore white text.
		if (DEFAULT_TEXT_COLOR.equals(effectiveBgColor) && color == null) {
			// black background without an explicit text color: pick a readable text color
			color = getTextColorForBackground(effectiveBgColor);
		}
		// White text with no background at all would be invisible, so it becomes black, the result
		// for a white background.
		if (DEFAULT_BACKGROUND_COLOR.equals(color) && effectiveBgColor == null) {
			// white text without any background: pick a text color readable on the default background
			color = getTextColorForBackground(DEFAULT_BACKGROUND_COLOR);
		}
		if (color != null) {
			cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.COLOR.getProperty(), HTMLColorParser.toHex(color)));
		}
		if (bgColor != null) {
			cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.BACKGROUND_COLOR.getProperty(), HTMLColorParser.toHex(bgColor)));
		}

		Element spanEl = DOMHelper.createChildElement(getCurrent(), HTMLEnum.SPAN.getTagName());
		// DOM getAttribute returns an empty string when the attribute is absent, so this check is
		// valid for any parent.
		if (!cssStyle.getRules().isEmpty() && !getCurrent().getAttribute("class").equals("cydevia-rte-caption-paragraph")) {
			// TODO: for better results add common style between runs
			cssStyle.saveToElement(spanEl);
		}
		parentStack.push(new ParentInfo(spanEl));
		currentRunParentStackAdditions++;
		// The script element sits inside the span and is pushed on top, so text goes into sup or
		// sub while the span keeps the CSS.
		if (rStyle.isSuperscript() || rStyle.isSubscript()) {
			Element script;
			if (rStyle.isSuperscript()) {
				script = DOMHelper.createChildElement(spanEl, HTMLEnum.SUP.getTagName());
			} else {
				script = DOMHelper.createChildElement(spanEl, HTMLEnum.SUB.getTagName());
			}
			parentStack.push(new ParentInfo(script));
			currentRunParentStackAdditions++;
		}

		// Records the run's span so callers can later find the HTML element produced for each run.
		if (pMap != null) {
			pMap.addRun(run.getNode(), spanEl);
		}
		return true;
	}

	/**
	 * Searches from the top of the stack down to index 1, leaving out the bottom entry, and
	 * returns the first background found. Only table, row and cell entries carry inheritable CSS,
	 * so in practice this is the nearest table background.
	 */
	private Color getInheritedBackgroundColor() {
		for (int i = parentStack.size() - 1; i > 0; i--) {
			Color bgColor = parentStack.get(i).getBackgroundColor();
			if (bgColor != null) {
				return bgColor;
			}
		}
		return null;
	}

 	/**
 	 * Weighted luminance with channels on a 0–255 scale: black gives 0 and therefore white text,
 	 * while white gives 255 and therefore black text.
 	 */
 	private static Color getTextColorForBackground(Color bgColor) {
		float luminance = (0.2126f * bgColor.getR()) + (0.7152f * bgColor.getG()) + (0.0722f * bgColor.getB());
		return luminance < 128 ? Color.WHITE : Color.BLACK;
	}

	/**
	 * Pops only what startRun pushed for this run, keeping the stack balanced even when the ASK
	 * branch pushed nothing.
	 */
	@Override
	public void endRun(WmlNode<R> run) {
		// TODO: stop using parent stack, as it doesn't look sane. Use explicit getCurrentTag, getParent
		for (int i = 0; i < currentRunParentStackAdditions; i++) {
			parentStack.pop();
		}
		super.endRun(run);
	}

	/**
	 * Links without a relationship id get no element and return true, so their runs are handled
	 * normally. Otherwise the reader builds the whole link and its content, the link is pushed,
	 * and false is returned.
	 */
	@Override

	public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		super.startHyperlink(hyperlink);
		if (hyperlink.getNode() != null && hyperlink.getNode().getId() == null) {
			// TODO: handle the case when ID is null (HTML to ECL hyperlink), temporary it's skipped
			return true;
		}
		HyperlinkReader reader = HyperlinkReader.createReader(wmlDocument, hyperlink.getNode());
		// TODO: get rid of this parent logic safety nets. If current is null - don't even try to insert it at the root.
		Element parent = getCurrent();
		Element element = reader.createHtmlLink(parent != null ? parent : targetDocument.getDocumentElement());
		parentStack.push(new ParentInfo(element));
		if (pMap != null) {
			// The link's first run is mapped to the link element, since no separate span is
			// created for it.
			pMap.addRun(reader.getFirstRun(), element);
		}
		return false;
	}

	@Override
	public void endHyperlink(WmlNode<P.Hyperlink> hyperlink) {
		// TODO: get rid of current parent logic and make sure hyperlink content is handled properly and does not break
		if (hyperlink.getNode() != null && hyperlink.getNode().getId() != null) {
			parentStack.pop();
		}
		super.endHyperlink(hyperlink);
	}

	@Override
	public void visitText(WmlNode<Text> text)  {
		super.visitText(text);
		// content of ASK and SEQ fields is skipped
		ComplexField currentComplexField = getCurrentComplexField();
		if (currentComplexField != null &&
				(currentComplexField.containsFieldCode("ASK") || currentComplexField.containsFieldCode("SEQ"))) {
			return;
		}
		String textValue = text.getNode().getValue();
		// Keeps runs of spaces from collapsing in HTML; pairs are replaced left to right, so three
		// spaces become two no-break spaces and one space.
		textValue = textValue.replaceAll("  ", "\u00A0\u00A0");
		// Inside a HYPERLINK field the text becomes the link label and is not added to the DOM
		// directly.
		if (hyperlinkFieldReader != null) {
			hyperlinkFieldReader.addLabelText(textValue);
			return;
		}
		if (deleteCaptionNumber) {
			return;
		}
		getCurrent().appendChild(targetDocument.createTextNode(textValue));
	}

	@Override
	public void visitUnknownRunChild(WmlNode<?> child) {
		// Child types not in the ignore list are shown as an unsupported-content image unless the
		// system property "wordImport.ignore." plus the short class name is "true".
		super.visitUnknownRunChild(child);
		if (ignoredRunChildren.contains(child.getNode().getClass().getName())) {
			return;
		}
		String className = getClassName(child.getNode().getClass());
		if (!Boolean.getBoolean("wordImport.ignore." + className)) {
			insertUnsupportedContentMark(true, className);
		}
	}

	/**
	 * Example: "org.docx4j.wml.R$AnnotationRef" becomes "R.AnnotationRef".
	 */
	private String getClassName(Class clazz) {
		String className = clazz.getName();
		int pos = className.lastIndexOf(".") + 1; // AnnotationRef
		return className.substring(pos).replace('$', '.'); // R$AnnotationRef -> R.AnnotationRef
	}
	@Override
	public void visitSymbol(WmlNode<R.Sym> symbol) {
		super.visitSymbol(symbol);
		// content of ASK fields is skipped
		if (getCurrentComplexField() != null && getCurrentComplexField().containsFieldCode("ASK")) {
			return;
		}
		// The symbol's character is a hex code; with a font given it is wrapped in a span that
		// keeps the font, since a missing font would otherwise change the glyph.
		String charStr = symbol.getNode().getChar();

		if (charStr != null) {
			Element parentEl = getCurrent();
			String font = symbol.getNode().getFont();

			//font family may be incorrectly converted without correct CSS font-family rule.
			//moreover if we have missing font, Word displays character in original font, but PDF uses default
			if (font != null) {
				if (font.equals("Symbol") && (charStr.equals("F0D3") || charStr.equals("F0E3"))) { //copyright
					parentEl.appendChild(targetDocument.createTextNode("\u00A9"));
					return;
				}
				// Keep font everywhere around this char with SPAN.
				parentEl = DOMHelper.createChildElement(getCurrent(), "span");
				CSSStyle cssStyle = new CSSStyle(null);
				cssStyle.addNewRule(new CSSStyle.Rule("font-family", font));
				cssStyle.saveToElement(parentEl);
			}
			// the char is the unicode value in hex
			// only support non-surrogate pairs for now
			int intValue = Integer.parseInt(charStr, 16);
			char charValue = (char)intValue;
			parentEl.appendChild(targetDocument.createTextNode(String.valueOf(charValue)));
		}
	}

	@Override
	public void visitBreak(WmlNode<Br> br) {
		super.visitBreak(br);
		// content of ASK fields is skipped
		if (getCurrentComplexField() != null && getCurrentComplexField().containsFieldCode("ASK")) {
			return;
		}
		// Every break type except a page break, including a missing type, becomes a br.
		if (br.getNode().getType() != STBrType.PAGE) { // HTML line break
			createChild(HTML_BR);
		} else { // Page break
			// find top-level element to insert page break before (i.e. before paragraph, table, toc, etc.)
			Element topLevelHtmlElement = getCurrentTopLevelHtmlElement();
			if (topLevelHtmlElement != null) {
				String id = topLevelHtmlElement.getAttribute("id");
				Element div = targetDocument.createElement(HTML_DIV);
				// insert a page break div before the top-level element
				topLevelHtmlElement.getParentNode().insertBefore(div, topLevelHtmlElement);
				div.setAttribute("contentEditable", "false");
				// keep the page break id of the top-level element if it has one
				if (id != null && id.indexOf("cydevia_wiki macro name=page_break") > -1) {
					div.setAttribute("id", id);
				} else {
					div.setAttribute("id", "cydevia_wiki macro name=page_break");
				}
			}
		}
	}

	@Override
	public void visitCarriageReturn(WmlNode<R.Cr> carriageReturn) {
		super.visitCarriageReturn(carriageReturn);
		// content of ASK fields is skipped
		if (getCurrentComplexField() != null && getCurrentComplexField().containsFieldCode("ASK")) {
			return;
		}
		createChild(HTML_BR);
	}

	@Override
	public void visitNoBreakHyphen(WmlNode<R.NoBreakHyphen> noBreakHyphen) {
		super.visitNoBreakHyphen(noBreakHyphen);
		// A no-break hyphen is written as an ordinary hyphen-minus.
		getCurrent().appendChild(targetDocument.createTextNode("-"));
	}

	@Override
	public void visitTab(WmlNode<R.Tab> tab) {
		super.visitTab(tab);
		// A tab is written as four no-break spaces, since HTML has no tab stops.
		getCurrent().appendChild(targetDocument.createTextNode("\u00A0\u00A0\u00A0\u00A0"));
	}

	@Override
	public void visitFootnoteReference(WmlNode<CTFtnEdnRef> footnoteReference) {
		super.visitFootnoteReference(footnoteReference);
		// The footnote body is reduced to trimmed plain text. When it is non-empty, the current
		// element is removed and a sup holding "(text)" is appended at the end of its parent.
		CTFtnEdn footnote = wmlDocument.getFootnote(footnoteReference.getNode().getId());
		if (footnote != null) {
			List<Object> blockLevelElts = footnote.getEGBlockLevelElts();
			// FIXME: use relevant visitor instead
			TextExtractingVisitor textVisitor = new TextExtractingVisitor();
			for (Object node : blockLevelElts) {
				wmlDocument.acceptVisitor(node, textVisitor);
			}
			String footnoteText = textVisitor.getText().trim();
			if (footnoteText != null && !footnoteText.isEmpty()) {
				// TODO: enrich fn_ (add fn_ncl and fn_ncr) and put footnote inside new anchor after <sup>s.
				Element currentElement = getCurrent();
				Element supElement = targetDocument.createElement(HTMLEnum.SUP.getTagName());
				supElement.appendChild(targetDocument.createTextNode("(" + footnoteText + ")"));
				currentElement.getParentNode().appendChild(supElement);
				currentElement.getParentNode().removeChild(currentElement);
			}
		}
	}

	@Override
	public void visitPict(WmlNode<Pict> pict) {
		super.visitPict(pict);
		handlePicture(new WmlPictReader(pict.getNode(), wmlDocument), "image");
	}

	@Override
	public void visitDrawing(WmlNode<Drawing> drawing) {
		super.visitDrawing(drawing);
		handlePicture(new WmlDrawingReader(drawing.getNode(), wmlDocument), "image");
	}

	/**
	 * A supported picture becomes an img whose URL is built from the file name and picture id. It
	 * gets explicit pixel size only when the picture does not keep its original shape, and
	 * keep-next is copied from the current paragraph. Floating pictures are wrapped in br before
	 * and after.
	 */
	private void handlePicture(IPictureReader picReader, String unsupportedContentClassName) {
		String pictureId = picReader.getPictureId();
		boolean inline = picReader.isInline();
		// TODO: replace this with Cydevia Word Reader specific method: check if content type supported either in this code or in Cydevia Reader
		if (pictureId != null && isSupportedImageContentType(picReader.getContentType())) {
			if (!inline) {
				DOMHelper.createChildElement(getCurrent(), HTML_BR);
			}
			Element imgEl = DOMHelper.createChildElement(getCurrent(), HTML_IMG);
			PPr pPr = currentP.getPPr();
			if (pPr != null) {
				BooleanDefaultTrue keepNext = pPr.getKeepNext();
				if (keepNext != null && keepNext.isVal()) {
					imgEl.setAttribute("data-keep-next", Boolean.TRUE.toString());
				}
			}
			String imageUrl = WmlImageProvider.createUrl(picReader.getPictureFileName(), picReader.getPictureId());
			imgEl.setAttribute(HTML_IMG_SRC, imageUrl);
			if (!picReader.hasOriginalShape()) {
				HTMLRectangle shape = picReader.getShape();
				if (shape != null) {
					CSSStyle style = CSSStyle.loadFromElement(imgEl);
					style.addNewRule(new CSSStyle.Rule("width", shape.getWidth().getPixels() + "px"));
					style.addNewRule(new CSSStyle.Rule("height", shape.getHeight().getPixels() + "px"));
					style.saveToElement(imgEl);
				}
			}
			if (!inline) {
				DOMHelper.createChildElement(getCurrent(), HTML_BR);
			}
		} else {
			insertUnsupportedContentMark(inline, unsupportedContentClassName);
		}
	}

	/**
	 * Supported when the content type maps to a known image type that either needs no conversion
	 * or can be converted because a converter app is configured.
	 */
	private boolean isSupportedImageContentType(String contentType) {
		if (contentType == null) {
			return false;
		} else {
			HtmlConstants.ImgContentType imgContentType = HtmlConstants.ImgContentType.fromContentType(contentType);
			if (imgContentType == null) {
				return false;
			} else if (!imgContentType.isConversionNeeded() || OleConverter.getInstance().getConverterApp() != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	@Override
	public void visitObject(WmlNode<CTObject> object) {
		// Embedded objects are rendered through their preview image, and only when a converter app
		// exists; otherwise an inline unsupported mark is placed.
		super.visitObject(object);
		if (OleConverter.getInstance().getConverterApp() != null) {
			handlePicture(new WmlObjectReader(object.getNode(), wmlDocument), "embedded object");
		} else {
			insertUnsupportedContentMark(true, "embedded object");
		}
	}

	@Override
	public void visitMath(WmlNode<CTOMath> math) {
		super.visitMath(math);
		insertUnsupportedContentMark(true, "math object");
	}

	@Override
	public void visitMathPara(WmlNode<CTOMathPara> mathPara) {
		super.visitMathPara(mathPara);
		insertUnsupportedContentMark(true, "math object");
	}

	/**
	 * Floating content is set apart by br before and after; the title names what could not be
	 * converted.
	 */
	private void insertUnsupportedContentMark(boolean inline, String className) {
		if (!inline) {
			DOMHelper.createChildElement(getCurrent(), HTML_BR);
		}
		Element imgEl = DOMHelper.createChildElement(getCurrent(), HTML_IMG);
		imgEl.setAttribute(HTML_IMG_SRC, UNSUPPORTED_OBJECT_IMAGE_URL);
		if (className != null) {
			imgEl.setAttribute("title", UNSUPPORTED_CONTENT + className);
		}
		if (!inline) {
			DOMHelper.createChildElement(getCurrent(), HTML_BR);
		}
	}

	/**
	 * The last entry is the innermost open field; null when no field is open.
	 */
	private ComplexField getCurrentComplexField() {
		return (! complexFields.isEmpty()) ? complexFields.get(complexFields.size() - 1).complexField : null;
	}

	/**
	 * BEGIN opens a field and remembers its paragraph, and visitInstrText fills in its
	 * instructions. END removes the innermost field and clears the TOC, SEQ, TOF and HYPERLINK
	 * state it set.
	 */
	@Override
	public void visitFieldChar(WmlNode<FldChar> fieldChar) {
		STFldCharType type = fieldChar.getNode().getFldCharType();
		switch (type) {
			case BEGIN:
				complexFields.add(new ComplexFieldData(new ComplexField(), currentP));
				break;
			case SEPARATE:
				// The check reads the outermost open field, so nested fields inside a SEQ field
				// also set the flag.
				if (complexFields.get(0).complexField.isSEQ()) {
					deleteCaptionNumber = true;
				}
				break;
			case END:
				ComplexFieldData complexFieldData = complexFields.remove(complexFields.size() - 1);
				ComplexField complexField = complexFieldData.complexField;
				if (complexField.isTOC()) {
					inTOCField = false;
					tocVisited = true;
				}
				if (complexField.isSEQ()) {
					deleteCaptionNumber = false;
				}
				if (complexField.isTOF()) {
					currentTofField = null;
					// The TOF field counts as being in one paragraph only when BEGIN and END saw
					// the same non-null paragraph.
					tofInOneParagraph = complexFieldData.paragraph != null && complexFieldData.paragraph == currentP;
				}
				if (complexField.containsFieldCode("HYPERLINK")) {
					hyperlinkFieldReader.endLink();
					hyperlinkFieldReader = null;
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void visitInstrAtr(WmlNode<CTSimpleField> simpleFieldNode) {
		FieldInstruction fieldInstruction = FieldInstruction.parse(simpleFieldNode.getNode().getInstr());
		if ("SEQ".equals(fieldInstruction.getCode())) {
			// drop the SEQ field's number text, the caption placeholder replaces it
			simpleFieldNode.getNode().getParagraphContent().remove(0);
			createCaption(fieldInstruction.getArgument());
		}
	}

	@Override
	public void visitInstrText(WmlNode<Text> instrText) {
		// Instructions may arrive in several pieces, so each piece is added to the innermost field
		// and every flag is re-checked after each addition.
		super.visitInstrText(instrText);
		if (complexFields.isEmpty()) {
			return;
		}
		ComplexField complexField = getCurrentComplexField();
		String instruction = StringUtils.getEmptyIfNullTrimmed(instrText.getNode().getValue());
		complexField.addInstruction(instruction);
		if (complexField.isTOC()) {
			inTOCField = true;
		}
		if (complexField.isSEQ()  && complexField.getArgument() != null) {
			createCaption(ObjectUtils.notNull(complexField.getArgument()));
		}
		if (complexField.isTOF()) {
			//tof data for header replacer/caption number
			if (readTofSequence(complexField) == null) { // no sequence switch
				return;
			}
			currentTofField = complexField;
			if (tofSequence.isEmpty()) {
				mergedTofSequence += StringUtils.getEmptyIfNull(instruction);
			}
		}


		if (complexField.containsFieldCode("HYPERLINK")) {
			// The reader receives this instruction piece and starts its link at the current
			// element, and visitText then feeds it the label.
			hyperlinkFieldReader = new HyperlinkFieldReader(instruction);
			hyperlinkFieldReader.startLink(getCurrent());
		}
	}

	@Nullable
	private String readTofSequence(@NotNull ComplexField complexField) {
		tofSequence = complexField.getSequence();
		return tofSequence;
	}

	/**
	 * createTable fills inheritableStyle, and ParentInfo copies it, so runs inside the table can
	 * see the table background.
	 */
	@Override
	public boolean startTable(WmlNode<Tbl> table) {
		super.startTable(table);
		tableStylers.push(new TableStyler(table, wmlDocument));
		CSSStyle inheritableStyle = new CSSStyle(null);
		Element tableEl = tableStylers.peek().createTable(getCurrent(), inheritableStyle);
		parentStack.push(new ParentInfo(tableEl, inheritableStyle));
		return true;
	}

	@Override
	public void endTable(WmlNode<Tbl> table) {
		parentStack.pop();
		tableStylers.pop();
		super.endTable(table);
	}

	@Override
	public boolean startTableRow(WmlNode<Tr> row) {
		super.startTableRow(row);
		CSSStyle inheritableStyle = new CSSStyle(null);
		// Row styles are written into inheritableStyle the same way, which lets a row's background
		// be inherited by its cells' runs.
		Element rowEl = tableStylers.peek().createRow(row, getCurrent(), inheritableStyle);
		BigInteger divId = getDivId(row.getNode());
		if (divId != null) {
			RoundTripDataManager.TopLevelElement topLevelElement = roundTripDataManager.getTopLevelElement(divId);
			// The round-trip id is placed on the nearest enclosing table, not the row, and only if
			// that table has no id yet, so the first matching row decides it.
			if (topLevelElement != null) { // always set ID attribute to the <table> element
				Element tableEl = null;
				Element parent = rowEl;
				while (parent.getParentNode() instanceof Element) {
					parent = (Element) parent.getParentNode();
					if (parent.getTagName().equals("table")) {
						tableEl = parent;
						break;
					}
				}
				if (tableEl != null && DOMHelper.getAttributeValue(tableEl, "id") == null) {
					tableEl.setAttribute("id", topLevelElement.getHtmlId());
				}
			}
		}
		parentStack.push(new ParentInfo(rowEl, inheritableStyle));
		return true;
	}

	/**
	 * Valid only while a table is open; on an empty stack Stack.peek throws EmptyStackException.
	 */
	public boolean hasCurrentTableMergedCells() {
		return tableStylers.peek().hasMergedCells();
	}

	public boolean hasCurrentTableHeaderRow() {
		return tableStylers.peek().hasHeaderRow();
	}

	@Override
	public void endTableRow(WmlNode<Tr> row) {
		parentStack.pop();
		super.endTableRow(row);
	}

	@Override
	public boolean startTableCell(WmlNode<Tc> cell) {
		super.startTableCell(cell);
		CSSStyle inheritableStyle = new CSSStyle(null);
		Element cellEl = tableStylers.peek().createCell(cell, getCurrent(), inheritableStyle);
		parentStack.push(new ParentInfo(cellEl, inheritableStyle));
		// The cell entry is pushed even when no element was created so endTableCell's pop stays
		// balanced; false is returned in that case.
		if (cellEl != null) {
			return true;
		}
		return false;
	}

	@Override
	public void endTableCell(WmlNode<Tc> cell) {
		parentStack.pop();
		super.endTableCell(cell);
	}

	public IParagraphMap getCurrentParagraphMap() {
		return pMap;
	}

	/**
	 * Returns null only before anything was pushed, which createChild handles by attaching to the
	 * document.
	 */
	public Element getCurrent() {
		return !parentStack.isEmpty() ? parentStack.peek().getParent() : null;
	}

	/**
	 * Returns the direct child of body that holds the insertion point; e.g. for html, body, p,
	 * span it returns p. It returns null when body is not on the stack or is itself on top.
	 */
	public Element getCurrentTopLevelHtmlElement() {
		Element previousElement = null;
		for (int i = parentStack.size() - 1; i >= 0; i--) {
			Element element = parentStack.get(i).getParent();
			if (element.getTagName().equals(HTML_BODY)) {
				return previousElement;
			}
			previousElement = element;
		}
		return null;
	}

	/**
	 * Falls back to making the element a child of the document node when the stack is empty.
	 */
	private Element createChild(String tag) {
		Element parent = getCurrent();
		if (parent != null) {
			return DOMHelper.createChildElement(parent, tag);
		} else {
			// this should never happen
			Element child = targetDocument.createElement(tag);
			targetDocument.appendChild(child);
			return child;
		}
	}

	@Override
	public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		// The TOC content control is remembered so endSdtBlock can recognise the same node and end
		// TOC mode.
		if (TOCHelper.isTOC(sdtBlock.getNode())) {
			inTOCSdtBlock = true;
			tocSdtBlock = sdtBlock;
		}
		return super.startSdtBlock(sdtBlock);
	}

	@Override
	public void endSdtBlock(WmlNode<SdtBlock> sdtBlock) {
		// Compares node identity, so nested content controls inside the TOC do not end TOC mode.
		if (tocSdtBlock != null && sdtBlock.getNode() == tocSdtBlock.getNode()) {
			inTOCSdtBlock = false;
			tocSdtBlock = null;
			tocVisited = true;
		}
		super.endSdtBlock(sdtBlock);
	}

	@Nullable
	public ComplexField getCurrentTofField() {
		return currentTofField;
	}

	/**
	 * Read-only view that links a converted paragraph to its HTML element and to the elements of
	 * its runs.
	 */
	public interface IParagraphMap {
		WmlNode<?> getWmlNode();
		Element getParagraphElement();
		List<R> getRuns();
		Element getRunElement(R run);
	}

	/**
	 * Runs are kept in the order they were added, and the map gives each run its span or link
	 * element.
	 */
	public static class ParagraphMap implements IParagraphMap {
		private WmlNode<?> wmlNode;
		private Element parEl;
		private List<R> runs;
		private Map<R, Element> runsMap;

		public ParagraphMap(WmlNode<?> wmlNode, Element parEl) {
			this.wmlNode = wmlNode;
			this.parEl = parEl;
			this.runs = new ArrayList<>();
			this.runsMap = new HashMap<>();
		}

		@Override
		public WmlNode<?> getWmlNode() {
			return wmlNode;
		}

		@Override
		public Element getParagraphElement() {
			return parEl;
		}

		@Override
		public List<R> getRuns() {
			return runs;
		}

		@Override
		public Element getRunElement(R run) {
			return runsMap.get(run);
		}

		public void addRun(R run, Element runEl) {
			runs.add(run);
			runsMap.put(run, runEl);
		}
	}

	/**
	 * The constructor copies the given rules into a new CSSStyle, and the background colour is
	 * parsed lazily on first request and then cached, including a null result.
	 */
	private static class ParentInfo {
		private Element parentEl;
		private CSSStyle inheritableStyle;
		private boolean bgColorRead;
		private Color bgColor;

		public ParentInfo(Element parentEl) {
			this(parentEl, null);
		}
		public ParentInfo(Element parentEl, CSSStyle inheritableStyle) {
			this.parentEl = parentEl;
			this.inheritableStyle = inheritableStyle != null ? new CSSStyle(inheritableStyle.getRules()) : new CSSStyle(null);
		}

		public Element getParent() {
			return parentEl;
		}

		public Color getBackgroundColor() {
			if (!bgColorRead) {
				bgColorRead = true;
				CSSStyle.Rule colorRule = inheritableStyle.getRule(CSSEnum.BACKGROUND_COLOR.getProperty());
				bgColor = colorRule != null ? HTMLColorParser.parse(colorRule.getValue()) : null;
			}
			return bgColor;
		}

		@Override
		public String toString() {
			return "[ParentInfo:" + parentEl + "]";
		}
	}

	/**
	 * Pairs an open field with the paragraph where its BEGIN occurred, used at END to decide
	 * tofInOneParagraph.
	 */
	private static class ComplexFieldData {
		@Nullable private P paragraph;
		@NotNull private ComplexField complexField;

		public ComplexFieldData(@NotNull ComplexField complexField, @Nullable P paragraph) {
			this.complexField = complexField;
			this.paragraph = paragraph;
		}
	}

	/**
	 * Gathers the codes and switches from every instruction piece of one field. The sequence keeps
	 * the last \c value seen, and the argument is overwritten by each parsed piece.
	 */
	public static class ComplexField {
		private static final String SEQUENCE_SWITCH = "\\c";
		@NotNull private Set<String> fieldCodes;
		@NotNull private Set<String> switchNames = new HashSet<>();
		@Nullable private String sequence;

		@Nullable private String argument;

		public ComplexField() {
			fieldCodes = new HashSet<>();
		}

		public void addInstruction(String instruction) {
			FieldInstruction fieldInstruction = FieldInstruction.parse(instruction);

			if (fieldInstruction != null && fieldInstruction.getCode() != null) {
				fieldCodes.add(fieldInstruction.getCode());
				switchNames.addAll(fieldInstruction.getSwitchNames());
				String captionSwitch = fieldInstruction.getSwitch(SEQUENCE_SWITCH);
				if (captionSwitch != null) {
					sequence = captionSwitch;
				}
				argument = fieldInstruction.getArgument();
			}
		}
		/**
		 * Example: "TOC \h \c Figure" is a TOF, "TOC \o 1-3" is a TOC, and a field with both \o
		 * and \c counts only as a TOC.
		 */
		public boolean isTOF() {
			if (containsFieldCode("TOC")  && switchNames.contains(SEQUENCE_SWITCH) && !isTOC()) {
				return true;
			}
			return false;
		}
		public boolean isSEQ() {
			return containsFieldCode("SEQ");
		}

		@Nullable
		public String getSequence() {
			return sequence;
		}
		@Nullable
		public String getArgument() {
			return argument;
		}

		public boolean isTOC() {
			if (containsFieldCode("TOC") && switchNames.contains("\\o")) {
				return true;
			}
			return false;
		}

		public boolean containsFieldCode(String fieldCode) {
			return fieldCodes.contains(fieldCode);
		}
	}

}
