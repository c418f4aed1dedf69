/*
 * Turns an HTML string into a tree of IHtmlSymbol nodes for WordprocessingML output. parse builds
 * a DOM, rewrites work item divs, then flattens every DOM node except comments into the nodes list
 * in pre-order. That list is used as a queue. Each parseX method creates its symbol, attaches it
 * to the parent symbol dSymbol and keeps taking nodes while they are descendants of its element
 * and of a kind it accepts, stopping at the first one that is not. The fields workItemRef,
 * fieldId, tablesInfo, inHtmlBlock and lastProcessedOLNotContinue carry context through this
 * recursive walk and are set and cleared as it goes.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.net.UrlParser;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.core.util.xml.HTMLRectangle;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.ooxml.ICallback;
import com.cydevia.ooxml.html.AbstractTableCellNode;
import com.cydevia.ooxml.html.AnchorNode;
import com.cydevia.ooxml.html.BodyNode;
import com.cydevia.ooxml.html.BreakNode;
import com.cydevia.ooxml.html.CaptionNode;
import com.cydevia.ooxml.html.CommentNode;
import com.cydevia.ooxml.html.DivNode;
import com.cydevia.ooxml.html.HrNode;
import com.cydevia.ooxml.html.HtmlNode;
import com.cydevia.ooxml.html.ImageNode;
import com.cydevia.ooxml.html.ListItemNode;
import com.cydevia.ooxml.html.OrderedListNode;
import com.cydevia.ooxml.html.ParagraphNode;
import com.cydevia.ooxml.html.SpanNode;
import com.cydevia.ooxml.html.TableBodyNode;
import com.cydevia.ooxml.html.TableDataCellNode;
import com.cydevia.ooxml.html.TableFootNode;
import com.cydevia.ooxml.html.TableHeadNode;
import com.cydevia.ooxml.html.TableHeaderCellNode;
import com.cydevia.ooxml.html.TableNode;
import com.cydevia.ooxml.html.TableRowNode;
import com.cydevia.ooxml.html.TextNode;
import com.cydevia.ooxml.html.UnorderedListNode;
import com.cydevia.ooxml.html.WorkItemDivNode;
import com.cydevia.ooxml.html.WorkItemHeadingNode;
import com.cydevia.ooxml.html.WorkItemSpacingNode;
import com.cydevia.ooxml.html.decorator.FieldDecorator;
import com.cydevia.ooxml.html.decorator.FieldsContainerDecorator;
import com.cydevia.ooxml.html.decorator.HTMLBlockDecorator;
import com.cydevia.ooxml.html.decorator.LinkDecorator;
import com.cydevia.ooxml.html.decorator.TOCWriter;
import com.cydevia.ooxml.html.decorator.TOFWriter;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Instances keep mutable per-parse state in fields (the node queue, current work item, field,
 * table cursors), so each parse call reads and changes that shared state as it walks the tree.
 */
final class Html2WmlParser {

    /** Constants */
    private static final String CONTINUE_LIST = "continue";
    /**
     * Start of the CSS that processBorder builds from a numeric border attribute, e.g. border="2"
     * gives "border: 2px solid #CCCCCC;".
     */
    private static final String BORDER_STYLE_START = "border: ";
    /**
     * Closing part of that border CSS: the pixel width goes between the two constants and the
     * colour is fixed.
     */
    private static final String BORDER_STYLE_END = "px solid #CCCCCC;";

    /** Logger */
    private static final Logger log = Logger.getLogger(Html2WmlParser.class);
    /** Enabled debug or not */
    private static final boolean debug = log.isDebugEnabled();

    /** Additional extra space tags */
    private static final Set<String> EXTRA_SPACE_TAGS =
        new HashSet<String>(Arrays.asList(HTMLEnum.SPAN.getTagName(), HTMLEnum.B.getTagName(), HTMLEnum.I.getTagName(), HTMLEnum.U.getTagName()
                , HTMLEnum.STRIKE.getTagName(), HTMLEnum.SUP.getTagName(), HTMLEnum.SUB.getTagName(), HTMLEnum.STRONG.getTagName()
                , HTMLEnum.EM.getTagName(), HTMLEnum.S.getTagName()));

    /** HTML Context */
    private HtmlContext context;
    /** Refernce to the work item */
    private ModuleWorkItemReference workItemRef = null;
    /** Current parsed work item field */
    private String fieldId = null;

    /** List of nodes to parse */
    private final List<Node> nodes = new ArrayList<Node>();

    /** Current project id */
    private String projectId;

    /** Last ordered list that does not continue a previous one */
    private OrderedListNode lastProcessedOLNotContinue;

    /**
     * Returns the HtmlNode built for the root element. The root itself is never queued, because
     * traversal starts at its children, so parseHtmlElement is called on it directly and then
     * pulls head and body from the queue.
     */
    public IHtmlSymbol parse(HtmlContext context) {
        // Must be set before traversal: addNodes calls removeExtraSpace, which reads the original
        // HTML from the context.
        this.context = context;

        // Parse HTML to DOM
        Document doc = HtmlUtils.parseHTML(context.getHtmlContent());
        // Read before any parsing, because every ModuleWorkItemReference.fromString call resolves
        // ids against this project.
        projectId = context.getProjectId();
        // DOM rewrites happen before flattening, so the queued nodes reflect the rewritten tree
        // and not the raw input.
        preprocess(doc);

        Element currentNode = doc.getDocumentElement();
        // In debug mode the serialized DOM is written both to the log and to standard output; an
        // unserializable root logs an empty string.
        if (debug) {
            Text text = HTMLHelper.writeNodeToText(currentNode);
            String input = text != null ? text.getContent() : "";
            log.debug("PARSER INPUT: " + input);
            System.out.println(input);
        }
        // Put all nodes into a list
        traverseChildrenHtml(doc, doc.getDocumentElement(), addNodes());

        // Parse nodes
        return parseHtmlElement(currentNode, null);
    }

    /**
     * Only direct element children of body are checked as work item divs; a work item div nested
     * deeper gets no image or title rewrite. Whitespace and table cell cleanup then run over the
     * whole document.
     */
    private void preprocess(Document doc) {
        List<Element> topLevelEls = DOMHelper.getContainedElements(HTMLHelper.getBody(doc));
        for (Element topLevelEl : topLevelEls) {
            // Attributes are turned into a map through HtmlUtils.normalize so the work item check
            // works on the same form used during parsing.
            Map<String, String> attrs =  HtmlUtils.normalize(topLevelEl.getAttributes());
            if (isWorkItemDiv(topLevelEl, attrs)) {
                ensureImageAlignmentByDivInWorkItem(topLevelEl);
                adjustTitleAndDescriptionLayoutInWorkItem(topLevelEl);
            }
        }
        // Runs after the work item rewrites, so the divs, spans and br elements added above also
        // go through whitespace and table cell cleanup.
        HtmlUtils.removeRedundantWhiteSpace(doc);
        HtmlUtils.fixTableCellContent(doc);
    }

    /**
     * Wraps every image with <tt>display: block</tt> style into a <tt>div</tt> whose
     * <tt>text-align</tt> (left, right or center) is derived from the image margin.
     *
     * @param wiElement work item element
     */
    private static void ensureImageAlignmentByDivInWorkItem(Element wiElement) {
        // Each img element DOMHelper reports under the work item element is checked in turn;
        // images without a display rule are left alone.
        List<Element> imgEls = DOMHelper.getContainedElements(wiElement, "img");
        for (Element imgEl : imgEls) {
            Map<String, String> attrs =  HtmlUtils.normalize(imgEl.getAttributes());
            // The style attribute is parsed as CSS so the display and margin rules can be read one
            // by one.
            CSSStyle cssStyle = CSSStyle.parse(attrs.get(HtmlUtils.ATTR_STYLE));
            CSSStyle.Rule displayRule = cssStyle.getRule("display");
            CSSStyle.Rule marginRule = cssStyle.getRule("margin");
            // Only an exact display value of "block" triggers wrapping; inline images keep their
            // place.
            if (displayRule != null && displayRule.getValue().equals("block")) {
                String align = "left";
                if (marginRule != null) {
                    // Margin values are matched as whole strings: "auto 0px auto auto" gives
                    // right, "auto" gives center, and any other value such as "0 auto" leaves the
                    // default left.
                    if ("auto 0px auto auto".equals(marginRule.getValue())) {
                        align = "right";
                    }
                    else if ("auto".equals(marginRule.getValue())) {
                        align = "center";
                    }
                }
                // wrap
                Element divEl = imgEl.getOwnerDocument().createElement("div");
                divEl.setAttribute(HtmlUtils.ATTR_STYLE, "text-align: " + align);
                // The div is inserted while the image is still attached, because insertBefore
                // needs the image as its reference node; only then is the image detached and moved
                // into the div.
                imgEl.getParentNode().insertBefore(divEl, imgEl);
                imgEl.getParentNode().removeChild(imgEl);
                divEl.appendChild(imgEl);
            }
        }
    }

    /**
     * Rearranges the title field elements of a work item.
     * <p>
     * If the title element starts with a fields container, the title element is replaced by a new
     * <tt>div</tt> holding the fields container followed by a <tt>span</tt> with the id, style and
     * content of the title element (and a <tt>br</tt> when the fields container is empty).
     * <p>
     * Otherwise, if the title element starts with text, its content is moved into a <tt>span</tt>
     * that takes over the id, followed by a <tt>br</tt> for the title field.
     *
     * @param topLevelEl top level element (work item div <tt>div</tt>)
     */
    private static void adjustTitleAndDescriptionLayoutInWorkItem(Element topLevelEl) {
        // New div, span and br elements are created from the work item's own document so they can
        // be attached to it.
        Document doc = topLevelEl.getOwnerDocument();
        // Every direct child element is checked, but only the title field is rewritten; other
        // fields pass through unchanged.
        for (Element child : DOMHelper.getContainedElements(topLevelEl)) {
            Map<String, String> childAttrs = HtmlUtils.normalize(child.getAttributes());
            if (isWorkItemField(childAttrs)) {
                String id = childAttrs.get(HtmlUtils.ATTR_ID);
                // Field id is the part of the element id after the field prefix, compared with the
                // title key below.
                String fieldId = getWorkItemField(id);
                if (HtmlUtils.WORKITEM_KEY_TITLE.equals(fieldId)) {
                    Element titleEl = child;
                    // First child element, skipping text nodes; the text branch below instead
                    // looks at the first node of any type.
                    Element firstTitleChild = getFirstChildElement(child);
                    if (firstTitleChild != null) {
                        Map<String, String> firstTitleChildAttrs =  HtmlUtils.normalize(firstTitleChild.getAttributes());
                        if (isWorkItemFieldsContainer(firstTitleChildAttrs)) {
                            Element fieldsContainer = firstTitleChild;

                            Element container = doc.createElement(HTMLEnum.DIV.getTagName());
                            // add container div on the place of the title element
                            titleEl.getParentNode().insertBefore(container, titleEl);
                            // Fields container is detached from the title first so it is not moved
                            // again when the title's children are moved into the span.
                            fieldsContainer.getParentNode().removeChild(fieldsContainer);
                            titleEl.getParentNode().removeChild(titleEl);

                            // move fields container
                            container.appendChild(fieldsContainer);
                            // title span keeps the id and style of the title element
                            Element titleSpan = doc.createElement(HTMLEnum.SPAN.getTagName());
                            // Id and style are copied so the span is still recognised as the title
                            // field and keeps its formatting.
                            titleSpan.setAttribute(HtmlUtils.ATTR_ID, titleEl.getAttribute(HtmlUtils.ATTR_ID));
                            titleSpan.setAttribute(HtmlUtils.ATTR_STYLE, titleEl.getAttribute(HtmlUtils.ATTR_STYLE));
                            // Each remaining child of the title, in order, is detached and
                            // appended to the span, so the title text ends up after the fields
                            // container.
                            for (Node childNode : DOMHelper.getNodes(titleEl.getChildNodes())) {
                                titleEl.removeChild(childNode);
                                titleSpan.appendChild(childNode);
                            }
                            container.appendChild(titleSpan);
                            // A line break follows the title only when the fields container has no
                            // children.
                            if (!fieldsContainer.hasChildNodes()) {
                                container.appendChild(doc.createElement(HTMLEnum.BR.getTagName()));
                            }
                        }
                        else if (isText(child.getFirstChild())) {
                            // The id moves from the outer element to the new span, so only the
                            // span still matches the field check during parsing.
                            String attrValue = child.getAttribute(HtmlUtils.ATTR_ID);
                            child.removeAttribute(HtmlUtils.ATTR_ID);
                            Element span = doc.createElement(HTMLEnum.SPAN.getTagName());
                            span.setAttribute(HtmlUtils.ATTR_ID, attrValue);
                            for (Node childNode : DOMHelper.getNodes(child.getChildNodes())) {
                                child.removeChild(childNode);
                                span.appendChild(childNode);
                            }
                            child.appendChild(span);
                            // The br is added only when the span's id is exactly the field prefix
                            // followed by the title key.
                            if (span.getAttribute(HtmlUtils.ATTR_ID).equals(HtmlUtils.CYDEVIA_EDITOR_FIELD + HtmlUtils.WORKITEM_KEY_TITLE)) {
                                child.appendChild(doc.createElement(HTMLEnum.BR.getTagName()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first element DOMHelper lists under parent, or null when there is none.
     */
    private static Element getFirstChildElement(Element parent) {
        List<Element> containedElements = DOMHelper.getContainedElements(parent);
        return !containedElements.isEmpty() ? containedElements.get(0) : null;
    }

    /**
     * Pre-order depth-first walk: each node is handed to action before its own children, so in the
     * queue an element is directly followed by all its descendants, which the hasParent loops rely
     * on.
     */
    private void traverseChildrenHtml(Document doc, Node node, ICallback<Node> action) {
        List<Node> children = DOMHelper.getNodes(node.getChildNodes());
        for (Node child : children) {
            action.perform(child);
            traverseChildrenHtml(doc, child, action);
        }
    }

    /**
     * Removes and returns the head of the queue; null when empty, which ends every consuming loop.
     */
    private Node next() {
        return nodes.size() != 0 ? nodes.remove(0) : null;
    }

    /**
     * Head of the queue without removing it, so a loop can test whether the node belongs to it
     * before taking it.
     */
    private Node peekNext() {
        return nodes.size() != 0 ? nodes.get(0) : null;
    }

    /**
     * Dispatches by DOM node type. A null node gives null, CDATA, entities and comments are
     * skipped together with their descendants, and any other type fails.
     */
    private IHtmlSymbol parseNode(Node node, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = null;
        if (node != null) {
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    sSymbol = parseElement((Element) node, dSymbol);
                    break;
                case Node.TEXT_NODE:
                    // Text node content is copied unchanged here; extra spaces were already
                    // trimmed when the node was queued.
                    sSymbol = parseTextNode(node, dSymbol);
                    break;
                case Node.CDATA_SECTION_NODE:
                case Node.ENTITY_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                case Node.COMMENT_NODE:
                    // CDATA counts as text in isText, but here it is skipped, so CDATA content
                    // never reaches the output.
                    sSymbol = parseDummyNode(node, dSymbol);
                    break;
                default:
                    // Node types not listed above, such as processing instructions, throw
                    // IllegalStateException.
                    sSymbol = parseUnknownNode(node, dSymbol);
                    break;
            }
        }
        return sSymbol;
    }

    /**
     * Picks how to handle an element in order of priority: a fields container, then a field (both
     * only inside a work item), then a styled element that is not visible, which is dropped with
     * its descendants, and finally the plain tag dispatch.
     */
    private IHtmlSymbol parseElement(Element element, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = null;
        Map<String, String> attrs =  HtmlUtils.normalize(element.getAttributes());
        // Fields containers are checked before fields, so an element matching both is handled as a
        // container.
        if (inWorkItem() && isWorkItemFieldsContainer(attrs)) {
            sSymbol = parseWorkItemFieldsContainer(element, attrs, dSymbol);
        }
        else if (inWorkItem() && isWorkItemField(attrs)) {
            sSymbol = parseWorkItemField(element, attrs, dSymbol);
        }
        else if (hasStyle(attrs) && !StyleUtils.isVisibleElement(attrs)) {
            sSymbol = parseDummyNode(element, dSymbol);
        }
        else {
            sSymbol = parseHtmlElement(element, dSymbol);
        }
        return sSymbol;
    }

    /**
     * True only between parseWorkItemDiv setting workItemRef and clearing it at the end of that
     * div.
     */
    private boolean inWorkItem() {
        if (workItemRef != null) {
            return true;
        }
        return false;
    }

    /**
     * Lists use this as their outer level; -1 means they are not inside a work item.
     */
    private int getWorkItemLevel() {
        return workItemRef != null ? workItemRef.getLevel() : -1;
    }
    
    /**
     * Maps a tag to its parse method, then applies the element's style and border attributes to
     * the returned symbol. Methods such as parseBold add CSS to the same attrs map, so that added
     * CSS is applied here too.
     */
    private IHtmlSymbol parseHtmlElement(Element element, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = null;
        // Tag name is normalized before comparison so it matches the HTMLEnum tag names.
        String tag =  HtmlUtils.normalize(element.getTagName());
        Map<String, String> attrs =  HtmlUtils.normalize(element.getAttributes());
        if (HTMLEnum.HTML.getTagName().equals(tag)) {
            sSymbol = parseHtml(element, attrs, dSymbol);
        }
        else if (HTMLEnum.HEAD.getTagName().equals(tag)) {
            sSymbol = parseHead(element, attrs, dSymbol);
        }
        else if (HTMLEnum.BODY.getTagName().equals(tag)) {
            sSymbol = parseBody(element, attrs, dSymbol);
        }
        else if (isHeading(element)) {
            sSymbol = parseHeading(element, attrs, dSymbol);
        }
        else if (HTMLEnum.SPAN.getTagName().equals(tag)) {
            sSymbol = parseSpan(element, attrs, dSymbol);
        }
        else if (HTMLEnum.P.getTagName().equals(tag)) {
            sSymbol = parseParagraph(element, attrs, dSymbol, null);
        }
        else if (HTMLEnum.B.getTagName().equals(tag) || HTMLEnum.STRONG.getTagName().equals(tag)) {
            sSymbol = parseBold(element, attrs, dSymbol);
        }
        else if (HTMLEnum.I.getTagName().equals(tag) || HTMLEnum.EM.getTagName().equals(tag)) {
            sSymbol = parseItalic(element, attrs, dSymbol);
        }
        else if (HTMLEnum.U.getTagName().equals(tag)) {
            sSymbol = parseUnderline(element, attrs, dSymbol);
        }
        else if (HTMLEnum.DIV.getTagName().equals(tag)) {
            sSymbol = parseDiv(element, attrs, dSymbol);
        }
        else if (HTMLEnum.PRE.getTagName().equals(tag)) {
            sSymbol = parsePre(element, attrs, dSymbol);
        }
        else if (HTMLEnum.BR.getTagName().equals(tag)) {
            sSymbol = parseBr(element, attrs, dSymbol);
        }
        else if (HTMLEnum.A.getTagName().equals(tag)) {
            sSymbol = parseAnchor(element, attrs, dSymbol);
        }
        else if (HTMLEnum.SUB.getTagName().equals(tag)) {
            sSymbol = parseSub(element, attrs, dSymbol);
        }
        else if (HTMLEnum.SUP.getTagName().equals(tag)) {
            sSymbol = parseSup(element, attrs, dSymbol);
        }
        else if (HTMLEnum.STRIKE.getTagName().equals(tag) || HTMLEnum.S.getTagName().equals(tag)) {
            sSymbol = parseStrike(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TT.getTagName().equals(tag)) {
            sSymbol = parseTT(element, attrs, dSymbol);
        }
        else if (HTMLEnum.HR.getTagName().equals(tag)) {
            sSymbol = parseHr(element, attrs, dSymbol);
        }
        else if (HTMLEnum.UL.getTagName().equals(tag)) {
            sSymbol = parseUl(element, attrs, dSymbol);
        }
        else if (HTMLEnum.OL.getTagName().equals(tag)) {
            sSymbol = parseOl(element, attrs, dSymbol);
        }
        else if (HTMLEnum.LI.getTagName().equals(tag)) {
            sSymbol = parseLi(element, attrs, dSymbol);
        }
        else if (HTMLEnum.IMG.getTagName().equals(tag)) {
            sSymbol = parseImg(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TABLE.getTagName().equals(tag)) {
            sSymbol = parseTable(element, attrs, dSymbol);
        }
        else if (HTMLEnum.THEAD.getTagName().equals(tag)) {
            sSymbol = parseTHead(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TBODY.getTagName().equals(tag)) {
            sSymbol = parseTBody(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TFOOT.getTagName().equals(tag)) {
            sSymbol = parseTFoot(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TR.getTagName().equals(tag)) {
            sSymbol = parseTr(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TH.getTagName().equals(tag)) {
            sSymbol = parseTh(element, attrs, dSymbol);
        }
        else if (HTMLEnum.TD.getTagName().equals(tag)) {
            sSymbol = parseTd(element, attrs, dSymbol);
        }
        else if (HTMLEnum.INS.getTagName().equals(tag) || HTMLEnum.DEL.getTagName().equals(tag)) {
            // ins and del have no formatting of their own and become plain spans.
            sSymbol = parseGenericSpan(element, attrs, dSymbol);
        }
        else if (HTMLEnum.BLOCKQUOTE.getTagName().equals(tag)) {
            sSymbol = parseBlockQuote(element, attrs, dSymbol);
        }
        else if (HTMLEnum.FONT.getTagName().equals(tag)) {
            sSymbol = parseFont(element, attrs, dSymbol);
        }
        else {
            // Unrecognized tags such as caption or colgroup are consumed along with all their
            // descendants and produce nothing.
            sSymbol = parseDummyNode(element, dSymbol);
        }
        // HTML block divs keep their own inline style out of the output; every other element's
        // style goes to the symbol returned above.
        if (!isHtmlBlock(element, attrs)) parseStyle(attrs, sSymbol);
        return sSymbol;
    }

    /**
     * The style map entry is replaced, not appended to, so a blockquote's own style is dropped in
     * favour of italic text with 40px side margins.
     */
    private IHtmlSymbol parseBlockQuote(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        attrs.put(HtmlUtils.ATTR_STYLE, "font-style: italic; margin: 0px 40px 0px 40px;");
        return parseParagraph(element, attrs, dSymbol, null);
    }

    /**
     * The html node has no parent symbol. Head and body are taken only when they are next in the
     * queue, each at most once and in that order.
     */
    private IHtmlSymbol parseHtml(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        HtmlNode htmlNode = new HtmlNode(null, context);
        if (isTag(HTMLEnum.HEAD, peekNext())) parseNode(next(), htmlNode);
        if (isTag(HTMLEnum.BODY, peekNext())) parseNode(next(), htmlNode);
        return htmlNode;
    }

    /**
     * Head content such as title, meta or style elements is skipped with all descendants.
     */
    private IHtmlSymbol parseHead(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        return parseDummyNode(element, dSymbol);
    }

    /**
     * Body takes every remaining node in the queue without a parent check, so the loop only ends
     * when the queue is empty. Blocks other than hr are parsed directly; hr and inline content are
     * wrapped in paragraphs.
     */
    private IHtmlSymbol parseBody(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        BodyNode bodyNode = new BodyNode(dSymbol, context);
        // Body is attached to the html node before its content is parsed.
        dSymbol.addBody(bodyNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            // hr counts as a block in isBlock but is excluded here so it gets wrapped in a
            // paragraph like inline content.
            if (isBlock(node) && !isTag(HTMLEnum.HR, node)) {
                parseNode(next(), bodyNode);
            }
            else if (isTag(HTMLEnum.HR, node) || isInline(node)) {
                // Whitespace-only text is added straight to the body instead of getting its own
                // paragraph.
                if (isWhiteSpace(node)) {
                    parseNode(next(), bodyNode);
                }
                else {
                    // The raw paragraph built here also takes the following inline nodes under
                    // body, so text "a", <b>b</b>, text "c" at body level form one paragraph.
                    parseRawElement(next(), element, attrs, bodyNode);
                }
            }
            else {
                parseNode(next(), bodyNode);
            }
        }
        return bodyNode;
    }

    /**
     * Wraps a loose inline node in a new paragraph under dSymbol. The callback parses that node
     * into the paragraph right after the paragraph is attached, then parseParagraph goes on taking
     * inline descendants of parent. A null node yields an empty paragraph. The parent's attributes
     * set the paragraph's flags.
     */
    private IHtmlSymbol parseRawElement(final Node element, Node parent, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        ICallback<ParagraphNode> decorator = new ICallback<ParagraphNode>() {
            public void perform(ParagraphNode pNode) {
                if (element != null) parseNode(element, pNode);
            }
        };
        // A parent that is not an element is passed on as null.
        Element el = parent instanceof Element ? (Element) parent : null;
        return parseParagraph(el, attrs, dSymbol, decorator);
    }

    /**
     * Prepends a "heading:hN;" declaration to the style, e.g. "heading:h2;", which
     * parseHtmlElement later applies to the returned paragraph.
     */
    private IHtmlSymbol parseHeading(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = dSymbol;
        appendStyle(attrs, "heading:" + HtmlUtils.normalize(element.getTagName()) + ";");
        // A heading whose id carries the module work item marker becomes a work item heading
        // instead of a plain paragraph.
        if (isWorkItemHeading(element, attrs)) {
            sSymbol = parseWorkItemHeading(element, attrs, dSymbol);
        }
        else {
            sSymbol = parseNormalHeading(element, attrs, dSymbol);
        }
        return sSymbol;
    }

    /**
     * Builds a heading node for the work item named by the element id, with a heading paragraph
     * under it. The heading's inline children are taken from the queue without being parsed, so
     * the HTML heading text is not copied into the paragraph.
     */
    private IHtmlSymbol parseWorkItemHeading(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        WorkItemHeadingNode hNode = new WorkItemHeadingNode(dSymbol, context);
        // Parses the element id into a work item reference using the current project; only its
        // work item id is kept on the node.
        ModuleWorkItemReference ref = ModuleWorkItemReference.fromString(attrs.get(HtmlUtils.ATTR_ID), projectId);
        hNode.setWorkItemId(ref.getWorkItemId());
        dSymbol.addWorkItemHeading(hNode);

        ParagraphNode pNode = new ParagraphNode(hNode, context);
        // Paragraph keeps the element id and is flagged as a heading; parseHtmlElement applies the
        // heading style to this returned paragraph.
        pNode.setTopLevelId(attrs.get(HtmlUtils.ATTR_ID));
        pNode.setHeading(true);
        hNode.addParagraph(pNode);

        for (Node node = peekNext(); node != null; node = peekNext()) {
            // Only inline descendants are skipped; a block descendant stops the loop and is left
            // to the loop that called this method.
            if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                next();
            }
            else {
                break;
            }
        }
        return pNode;
    }

    /**
     * Plain heading: one paragraph holding the parsed inline descendants; the heading style is
     * applied to it by parseHtmlElement.
     */
    private IHtmlSymbol parseNormalHeading(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        ParagraphNode pNode = new ParagraphNode(dSymbol, context);
        dSymbol.addParagraph(pNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                parseNode(next(), pNode);
            }
            else {
                break;
            }
        }
        return pNode;
    }

    /**
     * Creates a paragraph under dSymbol, sets its flags from attrs, then parses inline descendants
     * of element into it until a non-inline or non-descendant node is reached. The top-level id is
     * kept only for direct children of body.
     */
    private IHtmlSymbol parseParagraph(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol, ICallback<ParagraphNode> decorator) {
        ParagraphNode pNode = new ParagraphNode(dSymbol, context);
        pNode.setTopLevelId(getTopLevelElementId(element, attrs));
        dSymbol.addParagraph(pNode);
        if (decorator != null) {
            // Decorator runs after the paragraph is attached but before the flags are set, so a
            // raw node's content comes first in the paragraph.
            decorator.perform(pNode);
        }
        // Caption paragraphs are recognised by an exact class match.
        if (HtmlUtils.CYDEVIA_CAPTION_PARAGRAPH_CLASS.equals(attrs.get(HtmlUtils.ATTR_CLASS))) {
            pNode.setCaption(true);
        }
        final String keepNext = attrs.get(HtmlUtils.ATTR_KEEP_NEXT);
        if (keepNext != null) {
            // Boolean.parseBoolean reads "true" in any letter case as true; any other value clears
            // keep-next, though shouldKeepNext below can still set it.
            pNode.setKeepNext(Boolean.parseBoolean(keepNext));
        }
        // Table-driven keep-next only ever turns the flag on, so it overrides an explicit
        // keep-next of false.
        if (shouldKeepNext(element)) {
            pNode.setKeepNext(true);
        }
        final String noPageBreak = attrs.get(HtmlUtils.ATTR_NO_PAGE_BREAK);
        // A true no-page-break attribute maps to keep-lines, so the paragraph's lines stay on one
        // page.
        if (noPageBreak != null && Boolean.parseBoolean(noPageBreak)) {
            pNode.setKeepLines(true);
        }
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                Node next = next();
                // A br that is the last child of its parent is taken from the queue but dropped,
                // ending the paragraph without an empty trailing line. For
                // <p><span>a<br></span>b</p> the paragraph ends after "a", and "b" is left for the
                // calling loop.
                if (isTag(HTMLEnum.BR, next) && next.getNextSibling() == null) {
                    break;
                }
                parseNode(next, pNode);
            }
            else {
                break;
            }
        }
        return pNode;
    }

    /**
     * Walks up the ancestors. A table whose id contains "noPageBreak=yes" gives true, but the
     * first tr reached that is its parent's last child gives false first. So a paragraph in any
     * row but the last row of such a table keeps with the next one.
     */
    private static boolean shouldKeepNext(Node node) {
        while (node != null) {
            node = node.getParentNode();
            // The table test comes before the tr test for each ancestor, and a missing DOM
            // attribute reads as an empty string, so the id check does not hit null.
            if (isTag(HTMLEnum.TABLE, node) && node instanceof Element) {
                Element element = (Element) node;
                final String id = element.getAttribute(HtmlUtils.ATTR_ID);
                if (id != null && id.contains("noPageBreak=yes")) return true;
            }
            if (isTag(HTMLEnum.TR, node) && node instanceof Element) {
                Element element = (Element) node;
                if (element.getParentNode().getLastChild().equals(element)) return false;
            }
        }
        return false;
    }

    /**
     * Returns the id only for elements directly under body; nested elements get null.
     */
    private static String getTopLevelElementId(Element element, Map<String, String> attrs) {
        return isTopLevelElement(element) ? attrs.get(HtmlUtils.ATTR_ID) : null;
    }

    /**
     * Top level means the parent is the body element; an element without a parent gives false.
     */
    private static boolean isTopLevelElement(Element element) {
        return isTag(HTMLEnum.BODY, element.getParentNode());
    }

    /**
     * An ol whose class is exactly "continue" shares numbering with the last ol that was not
     * marked so. Every other ol, nested ones included, becomes the new reference, so a run of
     * continue lists all point back to the same list.
     */
    private IHtmlSymbol parseOl(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        OrderedListNode olNode = new OrderedListNode(dSymbol, context);
        String className = element.getAttribute(HtmlUtils.ATTR_CLASS);
        boolean isContinueList = CONTINUE_LIST.equals(className);
        // A continue list seen before any plain ol has no reference and numbers on its own.
        if (isContinueList && lastProcessedOLNotContinue != null) {
            olNode.setNumberingReferenceNode(lastProcessedOLNotContinue);
        }
        // Lists inside a work item record its level; outside one they get -1.
        olNode.setOuterLevel(getWorkItemLevel());
        olNode.setTopLevelId(getTopLevelElementId(element, attrs));
        // List is attached to the parent before its items are parsed.
        dSymbol.addOl(olNode);
        if (!isContinueList) {
            lastProcessedOLNotContinue = olNode;
        }
        return parseGenericList(element, attrs, dSymbol, olNode);
    }

    /**
     * Same setup as ordered lists, without numbering continuation.
     */
    private IHtmlSymbol parseUl(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        UnorderedListNode ulNode = new UnorderedListNode(dSymbol, context);
        ulNode.setOuterLevel(getWorkItemLevel());
        ulNode.setTopLevelId(getTopLevelElementId(element, attrs));
        dSymbol.addUl(ulNode);
        return parseGenericList(element, attrs, dSymbol, ulNode);
    }

    /**
     * Consumes consecutive li descendants of the list element, parsing each with the list node as
     * parent, and returns the list node for styling.
     */
    private IHtmlSymbol parseGenericList(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol, IHtmlSymbol listNode) {
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isTag(HTMLEnum.LI, node)) {
                // parseLi adds the item to the list itself; a hidden li adds nothing.
                parseNode(next(), listNode);
            }
            else {
                break;
            }
        }
        return listNode;
    }

    /**
     * Attaches a new list item to the list, then parses each block or inline descendant with the
     * list as parent and hands the item to the resulting symbol through addLi. Inline children go
     * through raw paragraphs, which also take the inline nodes that follow them in the li.
     */
    private IHtmlSymbol parseLi(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = null;
        ListItemNode listItemNode = new ListItemNode(dSymbol, context);
        dSymbol.addLi(listItemNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isBlock(node)) {
                sSymbol = parseNode(next(), dSymbol);
                sSymbol.addLi(listItemNode);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                sSymbol = parseRawElement(next(), element, attrs, dSymbol);
                sSymbol.addLi(listItemNode);
            }
            else {
                break;
            }
        }
        return listItemNode;
    }

    /**
     * One TableInfo per open table, pushed by parseTable and popped after its content, so nested
     * tables keep separate row and column cursors.
     */
    private final Stack<TableInfo> tablesInfo = new Stack<TableInfo>();
    /**
     * Set while an HTML block is parsed; parseImg checks it so comment images inside a block stay
     * images.
     */
    private boolean inHtmlBlock = false;

    /**
     * Row and column cursor of one table plus pending vertical merges. rowIdx starts at -1 so the
     * first parseTr moves it to 0. vmergeIndices holds, by start column, the origin of each
     * rowspan cell still spanning down.
     */
    private class TableInfo {
        private int rowIdx = -1;
        private int colIdx = 0;
        private final LinkedList<MergeInfo> vmergeIndices = new LinkedList<MergeInfo>();

        /**
         * Records a rowspan origin at the current column, padding the list with nulls first; with
         * colIdx 2 and an empty list it adds three nulls, then sets index 2. Called before the
         * cell's column span is added to colIdx.
         */
        public void addMergeInfo(int rowSpan, int colSpan, String style) {
            for (int i = vmergeIndices.size(); i <= colIdx; i++) {
                vmergeIndices.add(null);
            }
            vmergeIndices.set(colIdx, new MergeInfo(rowIdx, rowSpan, colSpan, style));
        }

        /**
         * At the current column, while a merge origin is recorded there, adds a placeholder
         * continuation cell to the row and moves past the origin's columns. A cell at row 0,
         * column 1 with rowspan 3 gives placeholders in rows 1 and 2; at row 2, 0 + 3 equals 2 +
         * 1, so the entry is cleared.
         */
        public void checkOrCreateVerticalMergeCell(IHtmlSymbol trNode) {
            MergeInfo mergeInfo;
            int size = vmergeIndices.size();
            while (colIdx < size && (mergeInfo = vmergeIndices.get(colIdx)) != null) {
                if (mergeInfo.rowIdx + mergeInfo.rowSpan > rowIdx) {
                    // Placeholder cell gets an empty paragraph, is marked as a merge continuation
                    // (setRowSpan(false)), and copies the origin's column span and style.
                    final TableDataCellNode tdNode = new TableDataCellNode(trNode, context);
                    trNode.addTd(tdNode);
                    ParagraphNode pNode = new ParagraphNode(tdNode, context);
                    tdNode.addParagraph(pNode);
                    tdNode.setRowSpan(false);
                    tdNode.setColumnSpan(mergeInfo.colSpan);
                    parseStyle(mergeInfo.style, tdNode);
                    if (mergeInfo.rowIdx + mergeInfo.rowSpan == rowIdx + 1) {
                        vmergeIndices.set(colIdx, null);
                    }
                }
                // Moves past every column the origin spans; a span below 1 still moves one.
                colIdx += Math.max(mergeInfo.colSpan, 1);
            }
        }
    }

    /**
     * Immutable record of a rowspan origin: the row it starts in, its row and column spans, and
     * its style attribute for the placeholder cells.
     */
    private static class MergeInfo {
        private final int rowIdx;
        private final int rowSpan;
        private final int colSpan;
        private final String style;

        private MergeInfo(int rowIdx, int rowSpan, int colSpan, String style) {
            this.rowIdx = rowIdx;
            this.rowSpan = rowSpan;
            this.colSpan = colSpan;
            this.style = style;
        }
    }

    /**
     * Pushes a fresh cursor, parses consecutive section descendants (thead, tbody, tfoot, caption,
     * colgroup, col), then pops. The loop stops at the first node that is not one of these.
     * Caption, colgroup and col fall through to parseDummyNode and produce nothing.
     */
    private IHtmlSymbol parseTable(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        tablesInfo.push(new TableInfo());
        TableNode tableNode = new TableNode(dSymbol, context);
        tableNode.setTopLevelId(getTopLevelElementId(element, attrs));
        dSymbol.addTable(tableNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isTableControl(node)) {
                parseNode(next(), tableNode);
            }
            else {
                break;
            }
        }
        tablesInfo.pop();
        return tableNode;
    }

    /**
     * Head, body and foot sections differ only in the node type they attach to the table.
     */
    private IHtmlSymbol parseTHead(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableHeadNode tHeadNode = new TableHeadNode(dSymbol, context);
        dSymbol.addTHead(tHeadNode);
        return parseGenericTableSection(element, attrs, dSymbol, tHeadNode);
    }

    private IHtmlSymbol parseTBody(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableBodyNode tBodyNode = new TableBodyNode(dSymbol, context);
        dSymbol.addTBody(tBodyNode);
        return parseGenericTableSection(element, attrs, dSymbol, tBodyNode);
    }

    private IHtmlSymbol parseTFoot(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableFootNode tFootNode = new TableFootNode(dSymbol, context);
        dSymbol.addTFoot(tFootNode);
        return parseGenericTableSection(element, attrs, dSymbol, tFootNode);
    }

    /**
     * Takes consecutive tr descendants of the section element; anything else ends the section.
     */
    private IHtmlSymbol parseGenericTableSection(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol, IHtmlSymbol tableSectionNode) {
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isTag(HTMLEnum.TR, node)) {
                parseNode(next(), tableSectionNode);
            }
            else {
                break;
            }
        }
        return tableSectionNode;
    }

    /**
     * Moves the cursor to the next row and back to column 0 before any cell is read.
     */
    private IHtmlSymbol parseTr(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableInfo tableInfo = tablesInfo.peek();
        tableInfo.rowIdx++;
        tableInfo.colIdx = 0;

        TableRowNode trNode = new TableRowNode(dSymbol, context);
        dSymbol.addTr(trNode);
        // No exit test in the loop header: the merge check runs before every cell and once more
        // after the last one. That last run lets placeholder cells for rowspans in trailing
        // columns still be added.
        for (Node node = peekNext(); ; node = peekNext()) {
            tableInfo.checkOrCreateVerticalMergeCell(trNode);
            if (node != null && HtmlUtils.hasParent(node, element) && (isTag(HTMLEnum.TH, node) || isTag(HTMLEnum.TD, node))) {
                parseNode(next(), trNode);
            }
            else {
                break;
            }
        }
        return trNode;
    }

    /**
     * Header cell: spans default to 1, merge info is recorded at the current column, the cell is
     * attached, and colIdx moves past the cell's span once its content is parsed.
     */
    private IHtmlSymbol parseTh(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableHeaderCellNode thNode = new TableHeaderCellNode(dSymbol, context);

        int rowSpan = readIntAttr("rowspan", 1, attrs);
        int colSpan = readIntAttr("colspan", 1, attrs);
        handleMerge(rowSpan, colSpan, attrs, thNode);

        dSymbol.addTh(thNode);
        // A cell with no child nodes gets only an empty paragraph and returns at once, after
        // moving the column cursor past its span.
        if (!element.hasChildNodes()) {
            ParagraphNode pNode = new ParagraphNode(thNode, context);
            thNode.addParagraph(pNode);
            // Column span is added even on this early return, so the next cell and the merge check
            // see the right column.
            tablesInfo.peek().colIdx += colSpan;
            return thNode;
        }

        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isBlock(node)) {
                parseNode(next(), thNode);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                // Inline content goes into raw paragraphs; each takes the following inline nodes
                // of the cell too.
                parseRawElement(next(), element, attrs, thNode);
            }
            else {
                break;
            }
        }
        // The cursor is read again after the content, because nested tables push and pop their own
        // TableInfo in between.
        TableInfo info = tablesInfo.peek();
        info.colIdx += colSpan;
        return thNode;
    }

    /**
     * Data cell: same steps as a header cell, and the cell is also given at least one paragraph.
     */
    private IHtmlSymbol parseTd(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TableDataCellNode tdNode = new TableDataCellNode(dSymbol, context);

        int rowSpan = readIntAttr("rowspan", 1, attrs);
        int colSpan = readIntAttr("colspan", 1, attrs);
        handleMerge(rowSpan, colSpan, attrs, tdNode);

        dSymbol.addTd(tdNode);
        if (!element.hasChildNodes()) {
            ParagraphNode pNode = new ParagraphNode(tdNode, context);
            tdNode.addParagraph(pNode);
            tablesInfo.peek().colIdx += colSpan;
            return tdNode;
        }
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isBlock(node)) {
                parseNode(next(), tdNode);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                parseRawElement(next(), element, attrs, tdNode);
            }
            else {
                break;
            }
        }
        // A cell whose content produced no paragraph, e.g. only whitespace text, gets an empty
        // one.
        if (!containsParagraph(tdNode)) {
            ParagraphNode pNode = new ParagraphNode(tdNode, context);
            tdNode.addParagraph(pNode);
        }
        TableInfo info = tablesInfo.peek();
        info.colIdx += colSpan;
        return tdNode;
    }

    /**
     * A column span above 1 is set on the cell. A row span above 1 marks the cell as a merge
     * origin and records it with its style, so following rows add continuation cells under it.
     */
    private void handleMerge(int rowSpan, int columnSpan, Map<String, String> attrs, AbstractTableCellNode cellNode) {
        if (columnSpan > 1) {
            cellNode.setColumnSpan(columnSpan);
        }
        if (rowSpan > 1) {
            cellNode.setRowSpan(true);
            tablesInfo.peek().addMergeInfo(rowSpan, columnSpan, attrs.get(HtmlUtils.ATTR_STYLE));
        }
    }

    /**
     * Returns the attribute as an int, or defaultValue when it is absent or not a plain integer
     * such as "2px"; zero or negative values are returned unchanged.
     */
    private int readIntAttr(String attrName, int defaultValue, Map<String, String> attrs) {
        int value = defaultValue;
        String str = attrs.get(attrName);
        if (str != null) {
            try {
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return value;
    }

    /**
     * Reports whether the visitor reaches any paragraph in the node; the one-element array lets
     * the anonymous visitor set the result.
     */
    private boolean containsParagraph(IHtmlSymbol node) {
        final boolean [] containsParagraph = new boolean[1];
        node.accept(new AbstractNodeVisitor(true) {
            @Override
            public boolean visitParagraph(ParagraphNode node) {
                containsParagraph[0] = true;
                return false;
            }
        });
        return containsParagraph[0];
    }

    /**
     * Chooses how to parse a div, in this order: work item heading, work item div, HTML block,
     * table of contents, table of figures, page break, plain div. The heading test comes first
     * because a work item heading div's id also carries the work item marker.
     */
    private IHtmlSymbol parseDiv(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = dSymbol;
        if (isWorkItemHeading(element, attrs)) {
            // For heading divs the whole class value becomes the heading declaration, in place of
            // the tag name used for h1 to h6.
            appendStyle(attrs, "heading:" + attrs.get(HtmlUtils.ATTR_CLASS) + ";");
            sSymbol = parseWorkItemHeading(element, attrs, dSymbol);
        }
        else if (isWorkItemDiv(element, attrs)) {
            sSymbol = parseWorkItemDiv(element, attrs, dSymbol);
        }
        else if (isHtmlBlock(element, attrs)) {
            sSymbol = parseHtmlBlock(element, attrs, dSymbol);
        }
        else if (isTOCElement(element, attrs)) {
            sSymbol = parseTOCElement(element, attrs, dSymbol);
        }
        else if (isTOFElement(element, attrs)) {
            sSymbol = parseTOFElement(element, attrs, dSymbol);
        }
        else if (isPageBreakElement(element, attrs)) {
            sSymbol = parsePageBreakElement(element, attrs, dSymbol);
        }
        else {
            sSymbol = parseNormalDiv(element, attrs, dSymbol);
        }
        return sSymbol;
    }

    /**
     * Emits a paragraph holding one span with a page break, keeping the div's id as top-level id.
     * The div's descendants are not taken from the queue here.
     */
    private IHtmlSymbol parsePageBreakElement(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);

        ParagraphNode paragraphNode = new ParagraphNode(dSymbol, context);
        paragraphNode.setTopLevelId(idStr);
        dSymbol.addParagraph(paragraphNode);

        SpanNode spanNode = new SpanNode(paragraphNode, context);
        paragraphNode.addSpan(spanNode);

        BreakNode breakNode = new BreakNode(spanNode, context);
        breakNode.setPageBreak();
        spanNode.addBr(breakNode);

        return paragraphNode;
    }

    /**
     * Needs a div whose id contains the page break marker.
     */
    private boolean isPageBreakElement(Element element, Map<String, String> attrs) {
        if (isTag(HTMLEnum.DIV, element) && isIdContains(attrs, HtmlUtils.CYDEVIA_PAGEBREAK_ID)) {
            return true;
        }
        return false;
    }

    /**
     * Only the source pre of an HTML block is handled, and it is skipped with all its content. Any
     * other pre returns the parent without taking its children, which stay in the queue for the
     * calling loop.
     */
    private IHtmlSymbol parsePre(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        IHtmlSymbol sSymbol = dSymbol;
        if (isHtmlBlockSource(element, attrs)) {
            sSymbol = parseHtmlBlockSource(element, attrs, dSymbol);
        }
        return sSymbol;
    }

    /**
     * Builds the node for one work item. workItemRef is set for the whole subtree so fields,
     * images and lists inside can see it. Children are parsed, the spacing of the first and last
     * paragraphs is adjusted, and a spacer paragraph is added unless fields sit at the end.
     */
    private IHtmlSymbol parseWorkItemDiv(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        WorkItemDivNode wiNode = new WorkItemDivNode(dSymbol, context);
        workItemRef = ModuleWorkItemReference.fromString(attrs.get(HtmlUtils.ATTR_ID), projectId);
        // Each parsed work item reference is registered in the context's work item settings.
        context.getWorkItemSettings().addWorkItemReference(workItemRef);
        wiNode.setWorkItemReference(workItemRef);
        wiNode.setIndentation(true);
        dSymbol.addWorkItem(wiNode);
        boolean hasChildren = false;
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isBlock(node)) {
                hasChildren = true;
                parseNode(next(), wiNode);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                hasChildren = true;
                parseRawElement(next(), element, attrs, wiNode);
            }
            else {
                break;
            }
        }
        // An item with no block or inline content still gets one empty paragraph.
        if (!hasChildren) {
            parseRawElement(null, element, attrs, wiNode);
        }
        // Layouts with a title get their first paragraph without spacing, and when the div's
        // no-page-break attribute is true it also keeps with the next paragraph.
        if (context.isLayoutWithTitle(workItemRef.getLayout())) {
            wiNode.accept(new AbstractNodeVisitor(true) {
                boolean firstParagraph = true;
                @Override
                public boolean visitParagraph(ParagraphNode node) {
                    if (firstParagraph) {
                        firstParagraph = false;
                        node.setNoSpacing();
                        final String noPageBreak = attrs.get(HtmlUtils.ATTR_NO_PAGE_BREAK);
                        if (noPageBreak != null && Boolean.parseBoolean(noPageBreak)) {
                            node.setKeepNext(true);
                        }
                    }
                    return false;
                }
            });
        }
        // Single-element arrays let the anonymous visitor report whether an at-end fields
        // container exists and which paragraph it visited last.
        final boolean [] hasFieldsAtEnd = new boolean[1];
        final ParagraphNode [] lastParagraph = new ParagraphNode[1];
        // Add new paragraph at the end if there are no fields at the end
        wiNode.accept(new AbstractNodeVisitor(true) {
            @Override
            public boolean visitFieldsContainer(FieldsContainerDecorator decorator) {
                if (decorator.isAtEnd()) {
                    hasFieldsAtEnd[0] = true;
                }
                return false;
            }

            @Override
            public boolean visitParagraph(ParagraphNode node) {
                lastParagraph[0] = node;
                return true;
            }
        });
        // Without trailing fields the last paragraph loses its space after, and an 8pt spacer
        // paragraph holding a WorkItemSpacingNode is appended to separate this item from the next.
        if (!hasFieldsAtEnd[0]) {
            lastParagraph[0].setNoSpacingAfter();
            ParagraphNode pNode = new ParagraphNode(wiNode, context);
            pNode.setNoSpacing();
            pNode.setLineHeightInPoints(8);
            wiNode.addParagraph(pNode);
            pNode.addContent(new WorkItemSpacingNode(pNode, context));
        }

        // Cleared so content after the div is no longer treated as inside a work item.
        workItemRef = null;
        return wiNode;
    }

    /**
     * Plain div: block children other than hr are parsed into a DivNode; inline children and hr
     * are wrapped in raw paragraphs, which also take the inline siblings that follow.
     */
    private IHtmlSymbol parseNormalDiv(Node element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        DivNode divNode = new DivNode(dSymbol, context);
        dSymbol.addDiv(divNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && (isBlock(node) && !isTag(HTMLEnum.HR, node))) {
                parseNode(next(), divNode);
            }
            else if (HtmlUtils.hasParent(node, element) && (isInline(node) || isTag(HTMLEnum.HR, node))) {
                final Node next = next();
                // A last-child br reached here (e.g. after a block, as in <div><p>x</p><br></div>)
                // becomes an empty paragraph and ends the div. A br after inline text is taken by
                // that text's raw paragraph instead.
                if (isTag(HTMLEnum.BR, next) && next.getNextSibling() == null) {
                    parseRawElement(null, element, attrs, divNode);
                    break;
                }
                parseRawElement(next, element, attrs, divNode);
            }
            else {
                break;
            }
        }
        return divNode;
    }

    /**
     * The table of contents is written by a TOCWriter decorator; the div's placeholder content is
     * skipped.
     */
    private IHtmlSymbol parseTOCElement(Node element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TOCWriter decorator = new TOCWriter(dSymbol, context);
        dSymbol.addContent(decorator);
        parseDummyNode(element, dSymbol);
        return decorator;
    }

    /**
     * Table of figures works the same way; the caption sequence is set only when the attribute is
     * present.
     */
    private IHtmlSymbol parseTOFElement(Node element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        TOFWriter decorator = new TOFWriter(dSymbol, context);
        final String sequence = attrs.get(HtmlUtils.ATTR_CAPTION_SEQUENCE);
        if (sequence != null) decorator.setSequence(sequence);
        dSymbol.addContent(decorator);
        parseDummyNode(element, dSymbol);
        return decorator;
    }

    /**
     * Parses an HTML block's content under an HTMLBlockDecorator, with inHtmlBlock true for the
     * duration. The content div and source pre inside carry different markers, so they are parsed
     * as a plain div and skipped respectively.
     */
    private IHtmlSymbol parseHtmlBlock(Node element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        inHtmlBlock = true;
        HTMLBlockDecorator decorator = new HTMLBlockDecorator(dSymbol, context);
        decorator.setHtmlBlockId(getHtmlBlockId(element, attrs));
        dSymbol.addContent(decorator);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isBlock(node)) {
                parseNode(next(), decorator);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                parseRawElement(next(), element, attrs, decorator);
            }
            else {
                break;
            }
        }
        inHtmlBlock = false;
        return decorator;
    }

    private IHtmlSymbol parseHtmlBlockSource(Node element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        return parseDummyNode(element, dSymbol);
    }

    /**
     * Wraps a fields container in a decorator that knows whether it is a table and whether it is
     * the one at the end. parseHtmlElement is called directly, not parseElement, so the element's
     * own tag is parsed under the decorator without matching the container branch again.
     */
    private IHtmlSymbol parseWorkItemFieldsContainer(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        FieldsContainerDecorator decorator = new FieldsContainerDecorator(dSymbol, context);
        decorator.setTable(isTag(HTMLEnum.TABLE, element));
        decorator.setAtEnd(isWorkItemFieldsContainerAtEnd(attrs));
        dSymbol.addContent(decorator);
        parseHtmlElement(element, decorator);
        // Post-processing runs only after all the container's content has been parsed into the
        // decorator.
        decorator.postProcess();
        return decorator;
    }

    /**
     * Wraps one work item field in a FieldDecorator tied to the current work item. The fieldId
     * field is set while its content is parsed so images record their field, then cleared.
     */
    private IHtmlSymbol parseWorkItemField(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        String id = attrs.get(HtmlUtils.ATTR_ID);
        final String fieldId = getWorkItemField(id);
        this.fieldId = fieldId;
        FieldDecorator fieldDecorator = new FieldDecorator(dSymbol, context);
        fieldDecorator.setWorkItemReference(workItemRef);
        fieldDecorator.setField(fieldId);
        dSymbol.addContent(fieldDecorator);
        // As with fields containers, the element's own tag is parsed directly, skipping the field
        // check that led here.
        parseHtmlElement(element, fieldDecorator);
        fieldDecorator.check();
        // The internal test steps field gets a trailing paragraph with no spacing and a line
        // height of 0.4.
        if (HtmlUtils.WORKITEM_KEY_TEST_STEPS_INTERNAL.equals(fieldId)) {
            ParagraphNode pNode = new ParagraphNode(fieldDecorator, context);
            pNode.setNoSpacing();
            pNode.setLineHeight(0.4f);
            fieldDecorator.addParagraph(pNode);
        }
        this.fieldId = null;
        return fieldDecorator;
    }

    /**
     * Bold, italic, underline, sub, sup, strike and tt all add one CSS declaration to the front of
     * the element's style and then parse it as a plain span.
     */
    private IHtmlSymbol parseBold(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "font-weight:bold;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    private IHtmlSymbol parseItalic(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "font-style:italic;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    private IHtmlSymbol parseUnderline(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "text-decoration:underline;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    /**
     * Only the style attribute of font is used; font attributes such as face or color have no
     * branch here.
     */
    private IHtmlSymbol parseFont(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        return parseGenericSpan(element, attrs, dSymbol);
    }

    /**
     * A span whose id marks a work item link or a document link becomes a LinkDecorator, added to
     * the paragraph the visitor finds in dSymbol. Its content is then parsed under that link. A
     * caption class goes to parseCaption and returns early. Link ids are checked before the
     * caption class.
     */
    private IHtmlSymbol parseSpan(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        LinkDecorator decorator = null;
        if (isWorkItemLink(attrs)) {
            decorator = new LinkDecorator(dSymbol, context);
            decorator.setDocumentLink(false);
            // Link parameters are the id with the marker's length cut off the front.
            decorator.setParams(getWorkItemLinkParams(attrs));
        }
        else if (isDocumentLink(attrs)) {
            decorator = new LinkDecorator(dSymbol, context);
            decorator.setDocumentLink(true);
            decorator.setParams(getDocumentLinkParams(attrs));
        }
        else if (isCaption(attrs)) {
            return parseCaption(element, attrs, dSymbol);
        }
        if (decorator != null) {
            final LinkDecorator finalDecorator = decorator;
            INodeVisitor visitor = new AbstractNodeVisitor(false) {

                @Override
                public boolean visitParagraph(ParagraphNode node) {
                    node.addContent(finalDecorator);
                    return false;
                }
            };
            dSymbol.accept(visitor);
            // Content is parsed under the link, so its text ends up inside the link decorator.
            dSymbol = finalDecorator;
        }
        return parseGenericSpan(element, attrs, dSymbol);
    }

    @NotNull
    private IHtmlSymbol parseCaption(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        CaptionNode captionNode = new CaptionNode(dSymbol, context);
        dSymbol.addCaption(captionNode);
        captionNode.setSequence(attrs.get(HtmlUtils.ATTR_CAPTION_SEQUENCE));
        for (Node child = peekNext(); child != null; child = peekNext()) {
            if (HtmlUtils.hasParent(child, element) && isInline(child)) {
                captionNode.addContent(parseNode(next(), captionNode));
            }
            else {
                break;
            }
        }
        return captionNode;
    }

    /**
     * The anchor's link type is derived from the raw href; the anchor is added to the link
     * decorator or paragraph the visitor reaches in dSymbol, and its text is parsed under the
     * anchor.
     */
    private IHtmlSymbol parseAnchor(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        final AnchorNode anchorNode = new AnchorNode(dSymbol, context);
        final String href = getAnchorHref(attrs);
        anchorNode.setUrl(href);
        anchorNode.setLinkType(getHrefType(href));
        INodeVisitor visitor = new AbstractNodeVisitor(false) {

            @Override
            public boolean visitLink(LinkDecorator node) {
                node.addContent(anchorNode);
                return false;
            }

            @Override
            public boolean visitParagraph(ParagraphNode node) {
                node.addContent(anchorNode);
                return false;
            }
        };
        dSymbol.accept(visitor);
        parseGenericSpan(element, attrs, anchorNode);
        return anchorNode;
    }

    /**
     * A line break is wrapped in its own span under dSymbol; the break node is returned for
     * styling.
     */
    private IHtmlSymbol parseBr(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        SpanNode spanNode = new SpanNode(dSymbol, context);
        dSymbol.addSpan(spanNode);
        BreakNode breakNode = new BreakNode(spanNode, context);
        spanNode.addBr(breakNode);
        return breakNode;
    }

    /**
     * Horizontal rules are wrapped in a span in the same way.
     */
    private IHtmlSymbol parseHr(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        SpanNode spanNode = new SpanNode(dSymbol, context);
        dSymbol.addSpan(spanNode);
        HrNode hrNode = new HrNode(spanNode, context);
        spanNode.addHr(hrNode);
        return hrNode;
    }

    private IHtmlSymbol parseSub(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "vertical-align:sub;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    private IHtmlSymbol parseSup(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "vertical-align:super;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    private IHtmlSymbol parseStrike(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "text-decoration:line-through;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    private IHtmlSymbol parseTT(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        appendStyle(attrs, "font-family: monospace;");
        return parseGenericSpan(element, attrs, dSymbol);
    }

    /**
     * An img whose id contains the comment marker becomes a CommentNode, except inside an HTML
     * block; any other img becomes an ImageNode inside a new span.
     */
    private IHtmlSymbol parseImg(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        if (!inHtmlBlock && isComment(element, attrs)) {
            CommentNode cNode = new CommentNode(dSymbol, context);
            cNode.setCommentId(getCommentId(attrs.get(HtmlUtils.ATTR_ID)));
            dSymbol.addSpan(cNode);
            return cNode;
        }
        SpanNode spanNode = new SpanNode(dSymbol, context);
        dSymbol.addSpan(spanNode);
        String imageSrc = getImageSrc(attrs);
        // keep-next is set only when the attribute exists; Boolean.parseBoolean reads "true" in
        // any letter case as true.
        String keepNext = attrs.get(HtmlUtils.ATTR_KEEP_NEXT);
        ImageNode imageNode = new ImageNode(spanNode, context);
        if (keepNext != null) imageNode.setKeepNext(Boolean.parseBoolean(keepNext));
        // Records the field being parsed; outside a field this is null.
        imageNode.setFieldId(fieldId);
        imageNode.setName(getImageName(imageSrc));
        imageNode.setAlt(getImageAlt(attrs));
        imageNode.setSrc(imageSrc);
        // Preview flag comes from a query parameter of the source URL.
        setupPreview(imageNode, imageSrc);
        imageNode.setSize(getImageSize(attrs));
        imageNode.setWorkItemReference(workItemRef);
        imageNode.setDownloadUrl(attrs.get(HtmlUtils.ATTR_DOWNLOAD_URL));
        spanNode.addImg(imageNode);
        return imageNode;
    }

    /**
     * Marks the image as a file preview when the source URL's icon parameter parses as true. Any
     * exception while parsing the URL is logged and leaves the flag untouched.
     */
    private void setupPreview(@NotNull ImageNode imageNode, @Nullable String imageSrc) {
        try {
            boolean preview = Boolean.parseBoolean(ObjectUtils.notNull(UrlParser.parse(imageSrc)).getQueryParam(HtmlUtils.PARAMETER_ICON));
            imageNode.setFilePreview(preview);
        } catch (Exception e) {
            log.error("Could not parse image url: " + imageSrc);
        }
    }

    /**
     * Size is taken from the inline width and height rules; both must be present, so "width:
     * 100px" alone gives null.
     */
    private HTMLRectangle getImageSize(Map<String, String> attrs) {
        CSSStyle style = CSSStyle.parse(attrs.get(HtmlUtils.ATTR_STYLE));
        CSSStyle.Rule widthRule = style.getRule("width");
        HTMLSize width = widthRule != null ? HTMLSize.fromString(widthRule.getValue()) : null;
        CSSStyle.Rule heightRule = style.getRule("height");
        HTMLSize height = heightRule != null ? HTMLSize.fromString(heightRule.getValue()) : null;
        if (width != null && height != null) {
            return new HTMLRectangle(width, height);
        }
        return null;
    }

    /**
     * Adds an empty span to dSymbol, returned so the element's style can be applied to it. Each
     * text descendant gets its own span, styled with the element's attributes. Each nested inline
     * element has this element's style copied onto its DOM style before it is parsed, so
     * <b><i>x</i></b> gives x both bold and italic.
     */
    private IHtmlSymbol parseGenericSpan(Element element, Map<String, String> attrs, IHtmlSymbol dSymbol) {
        SpanNode spanNode = new SpanNode(dSymbol, context);
        dSymbol.addSpan(spanNode);
        for (Node node = peekNext(); node != null; node = peekNext()) {
            if (HtmlUtils.hasParent(node, element) && isText(node)) {
                SpanNode sNode = new SpanNode(dSymbol, context);
                parseStyle(attrs, sNode);
                dSymbol.addSpan(sNode);
                parseNode(next(), sNode);
            }
            else if (HtmlUtils.hasParent(node, element) && isInline(node)) {
                copyStyles(attrs, node);
                // Nested inline elements are parsed under dSymbol, not the span, so their spans
                // sit beside this one.
                parseNode(next(), dSymbol);
            }
            else {
                break;
            }
        }
        return spanNode;
    }

    /**
     * Adds the text as a TextNode under dSymbol.
     */
    private IHtmlSymbol parseTextNode(Node node, IHtmlSymbol dSymbol) {
        String value = node.getNodeValue();
        TextNode textNode = new TextNode(dSymbol, context);
        dSymbol.addText(textNode);
        textNode.setContent(value);
        return textNode;
    }

    /**
     * Applies the style attribute, plus any border attribute, to the symbol.
     */
    private void parseStyle(Map<String, String> attrs, IHtmlSymbol sSymbol) {
        String stylesStr = attrs.get(HtmlUtils.ATTR_STYLE);
        stylesStr = processBorder(attrs, stylesStr);
        parseStyle(stylesStr, sSymbol);
    }

    /**
     * A border attribute that is a non-zero integer becomes CSS put in front of the existing
     * style. border="1" with style "color:red" gives "border: 1px solid #CCCCCC;color:red". Zero,
     * non-numeric or absent borders leave the style unchanged.
     */
    private static String processBorder(Map<String, String> attrs, String stylesStr) {
        String border = attrs.get(HtmlUtils.ATTR_BORDER);
        if (border != null && ObjectHelper.isInteger(border) && !border.equals("0")) {
            String borderString = BORDER_STYLE_START + border + BORDER_STYLE_END;
            if (!ObjectUtils.emptyString(stylesStr)) {
                stylesStr = borderString + stylesStr;
            }
            else {
                stylesStr = borderString;
            }
        }
        return stylesStr;
    }

    /**
     * A null style or null symbol is ignored; otherwise a new CSSParser applies the declarations
     * to the symbol.
     */
    private void parseStyle(String stylesStr, IHtmlSymbol sSymbol) {
        if (stylesStr != null && sSymbol != null) {
            CSSParser parser = new CSSParser(context);
            parser.parseInlineStyles(stylesStr, sSymbol);
        }
    }

    /**
     * Drops all queued descendants of node, which sit directly after it because of the pre-order
     * walk, and returns the parent so later nodes attach to it.
     */
    private IHtmlSymbol parseDummyNode(Node node, IHtmlSymbol dSymbol) {
        for (Node child = peekNext(); child != null; child = peekNext()) {
            if (HtmlUtils.hasParent(child, node)) {
                next();
            }
            else {
                break;
            }
        }
        return dSymbol;
    }

    private IHtmlSymbol parseUnknownNode(Node node, IHtmlSymbol dSymbol) {
        throw new IllegalStateException("unknown node");
    }

    /**
     * ins and del count as block and as inline; loops that test isBlock first parse them as
     * blocks.
     */
    private static boolean isBlock(Node node) {
        if (isTag(HTMLEnum.P, node)
                || isHeading(node)
                || isList(node)
                || isPreformatted(node)
                || isTag(HTMLEnum.DIV, node)
                || isTag(HTMLEnum.CENTER, node)
                || isTag(HTMLEnum.DL, node)
                || isTag(HTMLEnum.NOSCRIPT, node)
                || isTag(HTMLEnum.NOFRAMES, node)
                || isTag(HTMLEnum.BLOCKQUOTE, node)
                || isTag(HTMLEnum.FORM, node)
                || isTag(HTMLEnum.ISINDEX, node)
                || isTag(HTMLEnum.HR, node)
                || isTag(HTMLEnum.TABLE, node)
                || isTag(HTMLEnum.FIELDSET, node)
                || isTag(HTMLEnum.ADDRESS, node)
                || isInsOrDel(node)) {
            return true;
        }
        return false;
    }

    private static boolean isInline(Node node) {
        if (isText(node)
                || isFontStyle(node)
                || isPhrase(node)
                || isSpecial(node)
                || isFormControl(node)
                || isInsOrDel(node)) {
            return true;
        }
        return false;
    }

    private static boolean isFontStyle(Node node) {
        if (isTag(HTMLEnum.TT, node)
                || isTag(HTMLEnum.I, node)
                || isTag(HTMLEnum.B, node)
                || isTag(HTMLEnum.U, node)
                || isTag(HTMLEnum.S, node)
                || isTag(HTMLEnum.STRIKE, node)
                || isTag(HTMLEnum.BIG, node)
                || isTag(HTMLEnum.SMALL, node)) {
            return true;
        }
        return false;
    }

    private static boolean isPhrase(Node node) {
        if (isTag(HTMLEnum.EM, node)
                || isTag(HTMLEnum.STRONG, node)
                || isTag(HTMLEnum.DFN, node)
                || isTag(HTMLEnum.CODE, node)
                || isTag(HTMLEnum.SAMP, node)
                || isTag(HTMLEnum.KBD, node)
                || isTag(HTMLEnum.VAR, node)
                || isTag(HTMLEnum.CITE, node)
                || isTag(HTMLEnum.ABBR, node)
                || isTag(HTMLEnum.ACRONYM, node)) {
            return true;
        }
        return false;
    }

    private static boolean isSpecial(Node node) {
        if (isTag(HTMLEnum.BR, node)
                || isTag(HTMLEnum.SPAN, node)
                || isTag(HTMLEnum.IMG, node)
                || isTag(HTMLEnum.SUB, node)
                || isTag(HTMLEnum.SUP, node)
                || isTag(HTMLEnum.A, node)
                || isTag(HTMLEnum.APPLET, node)
                || isTag(HTMLEnum.OBJECT, node)
                || isTag(HTMLEnum.FONT, node)
                || isTag(HTMLEnum.BASEFONT, node)
                || isTag(HTMLEnum.SCRIPT, node)
                || isTag(HTMLEnum.MAP, node)
                || isTag(HTMLEnum.Q, node)
                || isTag(HTMLEnum.BDO, node)
                || isTag(HTMLEnum.IFRAME, node)) {
            return true;
        }
        return false;
    }

    private static boolean isFormControl(Node node) {
        if (isTag(HTMLEnum.INPUT, node)
                || isTag(HTMLEnum.SELECT, node)
                || isTag(HTMLEnum.TEXTAREA, node)
                || isTag(HTMLEnum.LABEL, node)
                || isTag(HTMLEnum.BUTTON, node)) {
            return true;
        }
        return false;
    }

    /**
     * Only section-level children count; a tr directly after the table tag is not one of them.
     */
    private static boolean isTableControl(Node node) {
        if (isTag(HTMLEnum.CAPTION, node)
                || isTag(HTMLEnum.THEAD, node)
                || isTag(HTMLEnum.TFOOT, node)
                || isTag(HTMLEnum.TBODY, node)
                || isTag(HTMLEnum.COLGROUP, node)
                || isTag(HTMLEnum.COL, node)) {
            return true;
        }
        return false;
    }

    private static boolean isHeading(Node node) {
        if (isTag(HTMLEnum.H1, node)
                || isTag(HTMLEnum.H2, node)
                || isTag(HTMLEnum.H3, node)
                || isTag(HTMLEnum.H4, node)
                || isTag(HTMLEnum.H5, node)
                || isTag(HTMLEnum.H6, node)) {
            return true;
        }
        return false;
    }

    private static boolean isList(Node node) {
        if (isTag(HTMLEnum.UL, node)
                || isTag(HTMLEnum.OL, node)
                || isTag(HTMLEnum.DIR, node)
                || isTag(HTMLEnum.MENU, node)) {
            return true;
        }
        return false;
    }

    private static boolean isInsOrDel(Node node) {
        if (isTag(HTMLEnum.INS, node)
                || isTag(HTMLEnum.DEL, node)) {
            return true;
        }
        return false;
    }

    private static boolean isPreformatted(Node node) {
        return isTag(HTMLEnum.PRE, node);
    }

    /**
     * CDATA counts as text here, so loops treat it as inline, though parseNode then skips it.
     */
    private static boolean isText(Node node) {
        if (node != null && (node.getNodeType() == Node.TEXT_NODE
                || node.getNodeType() == Node.CDATA_SECTION_NODE)) {
            return true;
        }
        return false;
    }

    /**
     * Text that trims to empty; used by parseBody so whitespace between blocks is not wrapped in
     * paragraphs.
     */
    private static boolean isWhiteSpace(Node node) {
        if (isText(node) && "".equals(node.getNodeValue().trim())) {
            return true;
        }
        return false;
    }

    /**
     * A div whose id contains the module work item marker.
     */
    private static boolean isWorkItemDiv(Node node, Map<String, String> attrs) {
        if (isTag(HTMLEnum.DIV, node)
                && isIdContains(attrs, HtmlUtils.CYDEVIA_MODULE_WORKITEM)) {
            return true;
        }
        return false;
    }

    /**
     * The outer parentheses make the id marker test apply both to h1 to h6 and to divs with the
     * heading class prefix; without them && would bind only to the div branch.
     */
    private static boolean isWorkItemHeading(Node node, Map<String, String> attrs) {
        if ((isHeading(node)
                || isTag(HTMLEnum.DIV, node) && startsWith(attrs.get(HtmlUtils.ATTR_CLASS), HtmlUtils.CYDEVIA_HEADING_CLASS_PREFIX))
                && isIdContains(attrs, HtmlUtils.CYDEVIA_MODULE_WORKITEM)) {
            return true;
        }
        return false;
    }

    /**
     * A div whose id contains the HTML block marker but neither the content nor the source marker,
     * so only the outer block div matches.
     */
    private static boolean isHtmlBlock(Node node, Map<String, String> attrs) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);
        if (idStr != null && isTag(HTMLEnum.DIV, node)
                && idStr.indexOf(HtmlUtils.CYDEVIA_EDITOR_HTML_BLOCK) > -1
                && idStr.indexOf(HtmlUtils.CYDEVIA_EDITOR_HTML_BLOCK_CONTENT) == -1
                && idStr.indexOf(HtmlUtils.CYDEVIA_EDITOR_HTML_BLOCK_SOURCE) == -1) {
            return true;
        }
        return false;
    }

    /**
     * Table of contents needs an exact id match; the table of figures below only needs the id
     * prefix.
     */
    private boolean isTOCElement(Element element, Map<String, String> attrs) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);
        if (idStr != null && isTag(HTMLEnum.DIV, element)
                && idStr.equals(HtmlUtils.CYDEVIA_TOC_ID)) {
            return true;
        }
        return false;
    }

    private boolean isTOFElement(Element element, Map<String, String> attrs) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);
        if (idStr != null && isTag(HTMLEnum.DIV, element)
                && idStr.startsWith(HtmlUtils.CYDEVIA_TOF_ID)) {
            return true;
        }
        return false;
    }

    /**
     * Any element with the source marker in its id matches; it is only called for pre elements.
     */
    private static boolean isHtmlBlockSource(Node node, Map<String, String> attrs) {
        return isIdContains(attrs, HtmlUtils.CYDEVIA_EDITOR_HTML_BLOCK_SOURCE);
    }

    private static boolean isComment(Node node, Map<String, String> attrs) {
        return isIdContains(attrs, HtmlUtils.CYDEVIA_COMMENT);
    }


    /**
     * False for null and non-element nodes; the tag name is normalized before comparison.
     */
    private static final boolean isTag(HTMLEnum tag, Node node) {
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE
                && tag.getTagName().equals(HtmlUtils.normalize(((Element) node).getTagName()))) {
            return true;
        }
        return false;
    }

    /**
     * Substring match anywhere in the id, not just at the start.
     */
    private static boolean isIdContains(Map<String, String> attrs, String value) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);
        if (idStr != null && idStr.indexOf(value) > -1) {
            return true;
        }
        return false;
    }

    private static boolean startsWith(String value, String prefix) {
        if (value != null && value.startsWith(prefix)) {
            return true;
        }
        return false;
    }

    private static String getImageSrc(Map<String, String> attrs) {
        return attrs.get(HtmlUtils.ATTR_SRC);
    }

    /**
     * Name is everything after the last '/', query string included: "img/a.png?x=1" gives
     * "a.png?x=1". A null source or one without '/' gives "default.png".
     */
    private static String getImageName(String src) {
        int idx = -1;
        if (src != null && (idx = src.lastIndexOf("/")) != -1) {
            return src.substring(idx + 1, src.length());
        }
        return "default.png";
    }

    private static String getImageAlt(Map<String, String> attrs) {
        return attrs.get(HtmlUtils.ATTR_ALT);
    }

    private static String getAnchorHref(Map<String, String> attrs) {
        return attrs.get(HtmlUtils.ATTR_HREF);
    }

    private static AnchorNode.LinkType getHrefType(String href) {
        return AnchorNode.LinkType.fromValue(href);
    }

    private static String getHtmlBlockId(Node node, Map<String, String> attrs) {
        final String idStr = attrs.get(HtmlUtils.ATTR_ID);
        // Cuts the prefix length off the front, e.g. "cydevia_editor_html_block42" gives "42".
        return idStr != null ? idStr.substring(HtmlUtils.CYDEVIA_EDITOR_HTML_BLOCK.length()) : null;
    }

    /**
     * Any id starting with the fields container prefix; the at-end check below needs an exact
     * match with its own constant.
     */
    private static boolean isWorkItemFieldsContainer(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        if (id != null && id.startsWith(HtmlUtils.CYDEVIA_EDITOR_FIELDS_CONTAINER)) {
            return true;
        }
        return false;
    }

    private static boolean isWorkItemFieldsContainerAtEnd(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        if (id != null && id.equals(HtmlUtils.CYDEVIA_EDITOR_FIELDS_CONTAINER_END)) {
            return true;
        }
        return false;
    }

    /**
     * The field marker may appear anywhere in the id.
     */
    private static boolean isWorkItemField(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        if (id != null && id.indexOf(HtmlUtils.CYDEVIA_EDITOR_FIELD) > -1) {
            return true;
        }
        return false;
    }

    private static String getWorkItemField(String id) {
        // Cuts the prefix length off the front, e.g. "cydevia_editor_field=title" gives "title";
        // the id is expected to start with the prefix.
        return id != null ? id.substring(HtmlUtils.CYDEVIA_EDITOR_FIELD.length()) : null;
    }

    /**
     * The work item marker may appear anywhere in the id; the parameters below cut off the
     * marker's length from the front.
     */
    private static boolean isWorkItemLink(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        if (id != null && id.indexOf(HtmlUtils.CYDEVIA_WORKITEM) > -1) {
            return true;
        }
        return false;
    }

    private static String getWorkItemLinkParams(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        return id != null ? id.substring(HtmlUtils.CYDEVIA_WORKITEM.length()) : null;
    }

    /**
     * Document links need the prefix at the start of the id.
     */
    private static boolean isDocumentLink(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        if (id != null && id.startsWith(HtmlUtils.CYDEVIA_DOCUMENT_LINK_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * Matches a class attribute that starts with the caption class.
     */
    private static boolean isCaption(@NotNull Map<String, String> attrs) {
        final String cssClass = attrs.get(HtmlUtils.ATTR_CLASS);
        if (cssClass != null && cssClass.startsWith(HtmlUtils.CYDEVIA_CAPTION_CLASS)) {
            return true;
        }
        return false;
    }

    private static String getDocumentLinkParams(Map<String, String> attrs) {
        final String id = attrs.get(HtmlUtils.ATTR_ID);
        return id != null ? id.substring(HtmlUtils.CYDEVIA_DOCUMENT_LINK_PREFIX.length()) : null;
    }

    /**
     * Cuts the prefix length off the front, e.g. "cydevia-comment:7" gives "7".
     */
    private static String getCommentId(String id) {
        return id != null ? id.substring(HtmlUtils.CYDEVIA_COMMENT.length()) : null;
    }

    /**
     * Null, empty or whitespace-only style counts as no style.
     */
    private static boolean hasStyle(Map<String, String> attrs) {
        String stylesStr = attrs.get(HtmlUtils.ATTR_STYLE);
        if (stylesStr == null || "".equals(stylesStr.trim())) {
            return false;
        }
        return true;
    }

    /**
     * The new declaration goes in front of any existing style: "color:red" plus
     * "font-weight:bold;" gives "font-weight:bold;color:red". The map is changed in place.
     */
    private static void appendStyle(Map<String, String> attrs, String styleCss) {
        String stylesStr = attrs.get(HtmlUtils.ATTR_STYLE);
        if (stylesStr != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(styleCss).append(stylesStr);
            styleCss = sb.toString();
        }
        attrs.put(HtmlUtils.ATTR_STYLE, styleCss);
    }

    /**
     * Appends the source style to the target element's DOM style attribute. A missing DOM
     * attribute reads as an empty string, so a ";" always comes first: an unstyled target with
     * source "font-weight:bold;" ends up with ";font-weight:bold;".
     */
    private static void copyStyles(Map<String, String> sourceAttrs, Node target) {
        String styleStr = sourceAttrs.get(HtmlUtils.ATTR_STYLE);
        if (styleStr != null && target instanceof Element) {
            Element targetEl = (Element) target;
            String targetStyle = targetEl.getAttribute(HtmlUtils.ATTR_STYLE);
            StringBuilder sb = new StringBuilder();
            sb.append(targetStyle != null ? (targetStyle + ";" ): "")
                .append(styleStr);
            targetEl.setAttribute(HtmlUtils.ATTR_STYLE, sb.toString());
        }
    }

    /**
     * Callback for the tree walk: comments are never queued, and text nodes get their extra spaces
     * trimmed just before being queued.
     */
    private ICallback<Node> addNodes() {
        return new ICallback<Node>() {
            public void perform(Node node) {
                if (node != null) {
                    switch (node.getNodeType()) {
                        case Node.TEXT_NODE:
                            removeExtraSpace((org.w3c.dom.Text) node, context);
                            break;
                        case Node.COMMENT_NODE:
                            return;
                    }
                    nodes.add(node);
                }
            }
        };
    }

    /**
     * Removes leading spaces of a text that follows a <tt>br</tt>, and removes trailing spaces of a
     * text that is followed by one of EXTRA_SPACE_TAGS unless the original HTML content has the
     * text immediately followed by that tag.
     * @param node text node
     * @param context HTML context holding the original content
     */
    private static void removeExtraSpace (org.w3c.dom.Text node , HtmlContext context) {
        // Only a br directly before the text triggers the left trim.
        if (isTag(HTMLEnum.BR, node.getPreviousSibling())) {
            node.setNodeValue(trim(node.getNodeValue(), true));
        }
        String value = node.getNodeValue();
        if (value != null && value.endsWith(" ")) {
            Node nextSibling = node.getNextSibling();
            if (nextSibling != null && nextSibling.getNodeType() == Node.ELEMENT_NODE) {
                String tagName = HtmlUtils.normalize(((Element) nextSibling).getTagName());
                if (EXTRA_SPACE_TAGS.contains(tagName)) {
                    // Keep the trailing space only if the original text has it right before the tag
                    String content = context.getHtmlContent();
                    // For span the pattern leaves out '>' because a span may carry attributes;
                    // other tags in the set are matched with '>' right after the name.
                    String str = HTMLEnum.SPAN.getTagName().equals(tagName) ? "%s<%s" : "%s<%s>";
                    // Leading spaces of the text are trimmed off the pattern. For "foo " before a
                    // b tag the search is for "foo <b>" anywhere in the original HTML; if it is
                    // missing, the trailing spaces are removed.
                    String pattern = trim(String.format(str, value, tagName), true);
                    if (!content.contains(pattern)) {
                        node.setNodeValue(trim(value, false));
                    }
                }
            }
        }
    }

    /**
     * Trims only ' ' characters, from the left when left is true, otherwise from the right; trim("
     * a ", true) gives "a ". An unchanged string is returned as the same instance.
     */
    private static String trim(String s, boolean left) {
        int count = s.length();
        int st = 0;
        int len = count;
        while (left && st < len && s.charAt(st) == ' ') {
            st++;
        }
        while (!left && st < len && s.charAt(len - 1) == ' ') {
            len--;
        }
        return ((st > 0) || (len < count)) ? s.substring(st, len) : s;
    }

}
