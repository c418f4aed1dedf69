/*
 * Static helpers that prepare HTML for conversion and then tidy the resulting DOM. parseHTML puts
 * a raw string through text clean-ups: self-closing div expansion, an HtmlCleaner round trip,
 * reversion of two entities, and removal of a br before closing li, td or th tags. JTidy then
 * turns the result into a w3c Document. removeRedundantWhiteSpace and fixTableCellContent walk
 * that Document recursively and change it in place, trimming text around block elements, dropping
 * line breaks that add no break and appending a paragraph to cells that end in a table. The
 * remaining helpers normalize node and attribute names, classify strings and file names, build
 * URLs and create heading elements.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.htmlcleaner.BrowserCompactXmlSerializer;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

public final class HtmlUtils {

  public static final String COLON = ":";
  public static final String EMPTY_STRING = "";

  public static final String ATTR_ID = "id";
  public static final String ATTR_STYLE = "style";
  public static final String ATTR_CLASS = "class";
  public static final String ATTR_SRC = "src";
  public static final String ATTR_CONTENTEDITABLE = "contenteditable";
  public static final String ATTR_LEVEL = "level";
  public static final String ATTR_HREF = "href";
  public static final String ATTR_ALT = "alt";
  public static final String ATTR_BORDER = "border";
  public static final String ATTR_CAPTION_SEQUENCE = "data-sequence";
  public static final String ATTR_KEEP_NEXT = "data-keep-next";
  public static final String ATTR_DOWNLOAD_URL = "download-url";
  public static final String ATTR_NO_PAGE_BREAK = "data-no-page-break";
  public static final String PARAMETER_ICON = "icon";

  public static final String CYDEVIA_MODULE_WORKITEM = "cydevia_wiki macro name=module-workitem;params=";
  public static final String CYDEVIA_WORKITEM = "cydevia_wiki macro name=workitem;params=";
  public static final String CYDEVIA_EDITOR_FIELDS_CONTAINER = "cydevia_editor_fields_container";
  public static final String CYDEVIA_EDITOR_FIELDS_CONTAINER_START = "cydevia_editor_fields_container_start";
  public static final String CYDEVIA_EDITOR_FIELDS_CONTAINER_END = "cydevia_editor_fields_container_end";
  public static final String CYDEVIA_EDITOR_FIELD = "cydevia_editor_field=";
  public static final String CYDEVIA_EDITOR_HTML_BLOCK = "cydevia_editor_html_block";
  public static final String CYDEVIA_EDITOR_HTML_BLOCK_CONTENT = "cydevia_editor_html_block_content";
  public static final String CYDEVIA_EDITOR_HTML_BLOCK_SOURCE = "cydevia_editor_html_block_source";
  public static final String CYDEVIA_COMMENT = "cydevia-comment:";
  public static final String CYDEVIA_TOC_ID = "cydevia_wiki macro name=toc";
  public static final String CYDEVIA_TOF_ID = "cydevia_wiki macro name=tof";
  public static final String CYDEVIA_CAPTION_CLASS = "cydevia-rte-caption";
  public static final String CYDEVIA_CAPTION_PARAGRAPH_CLASS = "cydevia-rte-caption-paragraph";
  public static final String CYDEVIA_PAGEBREAK_ID = "cydevia_wiki macro name=page_break";
  public static final String CYDEVIA_DOCUMENT_LINK_PREFIX = "WIKI_LINK:";
  public static final String CYDEVIA_HEADING_CLASS_PREFIX = "heading-";
  public static final String WORKITEM_KEY_TITLE = "title";
  public static final String WORKITEM_KEY_TEST_STEPS_INTERNAL = "_internal_testSteps";

  public static final String TAG_WORK_ITEM_LINK = "workItemLink";
  public static final String TAG_DOCUMENT_LINK = "documentLink";
  public static final String TAG_FIELDS = "fields";
  public static final String TAG_WORK_ITEM_SPACING = "workItemSpacing";
  public static final String TAG_SPAN = "span";

  public static final String HEADING_TAG = "h";

  public static final String IMG_PREFIX_MODULE = "attachment_";
  public static final String IMG_PREVIEW_PREFIX_MODULE = "preview_attachment_";
  public static final String IMG_PREFIX_WORKITEM = "workitemimg_";
  public static final String IMG_PREVIEW_PREFIX_WORKITEM = "preview_workitemimg_";

  private HtmlUtils() {

  }

    /**
     * Tidy's error text and its serialized output both go to in-memory streams that are discarded,
     * so only the returned DOM is kept. A null input becomes an empty string, and an IOException
     * from cleaning or encoding is rethrown as a RuntimeException.
     */
    public static Document parseHTML(String htmlDocStr) {
        try {
          String primaryClean = htmlCleaner(htmlDocStr);
          Tidy tidy = new Tidy();
          tidy.setTidyMark(false);
          tidy.setQuoteNbsp(true);
          tidy.setInputEncoding("UTF-8");
          tidy.setOutputEncoding("UTF-8");
          tidy.setErrout(new PrintWriter(new ByteArrayOutputStream()));
          return tidy.parseDOM(new ByteArrayInputStream(primaryClean.getBytes("UTF-8")),
                  new ByteArrayOutputStream());
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
    }

    /**
     * Walks up through getParentNode and reports whether parent is any ancestor, not only the
     * direct one. A null parent counts as found. The node itself is never compared, so
     * hasParent(x, x) returns false.
     */
    public static boolean hasParent(Node node, Node parent) {
    if (parent == null) {
      return true;
    }
    Node next = null;
    while (node != null) {
      next = node.getParentNode();
      if (next == parent) {
        return true;
      }
      node = next;
    }
    return false;
  }

    /**
     * True only for names with one of the two preview prefixes; names starting with attachment_ or
     * workitemimg_ alone give false.
     */
    public static boolean isFilePreview(@NotNull String pictureFileName) {
    if (!pictureFileName.startsWith(IMG_PREVIEW_PREFIX_WORKITEM)
        && !pictureFileName.startsWith(IMG_PREVIEW_PREFIX_MODULE)) {
      return false;
    }

    return true;
  }

  /**
   * Drops everything up to and including the first colon, then lower-cases the rest, e.g. "w:P"
   * becomes "p"; a name without a colon is only lower-cased.
   */
  public static String normalize(String nodeName) {
    int idx = -1;
    if ((idx = nodeName.indexOf(COLON)) > -1) {
      nodeName = nodeName.substring(idx + 1, nodeName.length());
    }
    return nodeName.toLowerCase();
  }

    /**
     * Keys are normalized names and values are trimmed. If two attributes normalize to the same
     * key, e.g. "x:id" and "id", the one later in the NamedNodeMap order overwrites the earlier
     * one.
     */
    public static Map<String, String> normalize(NamedNodeMap attributes) {
    Map<String, String> result = new HashMap<String, String>();
    int length = attributes.getLength();

    for (int i = 0; i < length; i++) {
      Node n = attributes.item(i);
      result.put(normalize(n.getNodeName()), n.getNodeValue().trim());
    }

    return result;
  }

  public static boolean isPlainText(String html) {
    int idx = 0;
    for (String htmlFragment : htmlFragments) {
      idx += html.indexOf(htmlFragment);
    }

    // Each indexOf is at least -1, so the sum equals -1 times the fragment count only when no
    // fragment occurs. For "a<br>b" the sum is -1 + -1 + 1 + -1 = -2, so it is not plain text.
    if (idx == -1 * htmlFragments.length) {
      return true;
    }
    return false;
  }

  public static boolean isRelativeUrl(String url) {
    // Only a leading slash counts: "/img/a.png" is relative, "img/a.png" is not, and null gives
    // false.
    if (url != null && url.startsWith("/")) {
      return true;
    }
    return false;
  }

  public static String getAbsolutePath(String host, String url) {
    // String.valueOf turns a null host into the text "null". The url is appended as is, with no
    // slash added or removed.
    return new StringBuilder(String.valueOf(host)).append(url).toString();
  }

  private static final String KEY_BASE_URL = "base.url";

  public static String getServerUrl() {
    String serverUrl = System.getProperty(KEY_BASE_URL, EMPTY_STRING).trim();
    // One trailing slash is dropped so that getAbsolutePath can append a url starting with "/",
    // e.g. " base/ " becomes "base". An unset property gives the empty string.
    return serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
  }

  /**
   * The closing tag is captured in group 1. Its letters come from l or t followed by i, d or h in
   * either case, which covers li, td and th.
   */
  private static final Pattern INVALID_BREAK_PATTERN = Pattern.compile("<[bB][rR][ ]*/?>(</[lLtT][iIdDhH]>)");
  /**
   * Captures an opening div tag up to "/>" only when its attribute text holds no "/" or ">".
   */
  private static final Pattern EMPTY_DIV_PATTERN = Pattern.compile("(<[dD][iI][vV][^/>]*)/>");

  private static String htmlCleaner(String content) throws IOException {
    if (content == null) {
      return EMPTY_STRING;
    }
    // Divs are expanded before HtmlCleaner parses the text. Entity reversion and break removal
    // then run on HtmlCleaner's serialized output.
    content = cleanEmptyDivs(content);
    content = cleanUndeclaredNamespaces(content);
    content = revertXmlEscape(content);
    content = cleanInvalidBreaks(content);

    return content;
  }

    private static String cleanUndeclaredNamespaces(String malformedHtml) throws IOException {
        final HtmlCleaner cleaner = new HtmlCleaner();
        final CleanerProperties props = cleaner.getProperties();
        // Namespace handling is off, so prefixed names with no declared namespace are kept as
        // plain tag names; unknown tags are omitted.
        props.setNamespacesAware(false);
        props.setOmitUnknownTags(true);
        props.setAdvancedXmlEscape(false);
        final TagNode tagNode = cleaner.clean(malformedHtml);
        return new BrowserCompactXmlSerializer(props).getXmlAsString(tagNode);
    }

  /**
   * Reverts the escaping of apostrophes and ampersands done by the cleaner.
   */
  private static String revertXmlEscape(String str) {
    str = str.replaceAll("&apos;", "'");
    // "&apos;" is replaced first, so a literal "&amp;apos;" ends as the text "&apos;" and not as
    // an apostrophe.
    str = str.replaceAll("&amp;", "&");
    return str;
  }

    /**
     * Removes a line break directly preceding a closing list item or table cell tag, e.g.:
     * <li>foo<br/></li> -> <li>foo</li>
     * <td>fa<br/></td> -> <td>fa</td>
     */
    private static String cleanInvalidBreaks(String content) {
    // Group 1 is the closing tag, so only the br with its spaces and optional slash is removed,
    // e.g. "<BR ></LI>" becomes "</LI>".
    return INVALID_BREAK_PATTERN.matcher(content).replaceAll("$1");
  }

    /**
     * Fix the problem with self close empty div tag.
     *
     * @param content html content
     * @return modified html
     */
    private static String cleanEmptyDivs(String content) {
        // Group 1 is the tag up to "/>", so "<div class=x/>" becomes "<div class=x></div>".
        return EMPTY_DIV_PATTERN.matcher(content).replaceAll("$1></div>");
    }

    /**
     * Levels 0 to 5 map to h1 to h6. Deeper levels become a div whose class is heading- followed
     * by level + 1, e.g. level 7 gives class "heading-8". A negative level throws
     * IllegalArgumentException.
     */
    public static Element createHeadingElement(Document doc, int level) {
    Element el;
    if (level < 0) {
      throw new IllegalArgumentException("level is less than 1: " + level);
    }
    if (level <= 5) {
      el = doc.createElement(HEADING_TAG + (level + 1));
    } else {
      el = doc.createElement("div");
      el.setAttribute(ATTR_CLASS, CYDEVIA_HEADING_CLASS_PREFIX + (level + 1));
    }

    return el;
  }

    public static void removeRedundantWhiteSpace(Document doc) {
    removeRedundantWhiteSpace(doc.getDocumentElement());
  }

  /**
   * Recursively removes white space text around block elements and line breaks,
   * and removes irrelevant line breaks together with spans left empty by them.
   */
  private static void removeRedundantWhiteSpace(Element element) {
    // Line breaks are trimmed around like block elements, so text next to a br loses its adjacent
    // white space.
    boolean br = HTMLEnum.BR.is(element);
    if (isBlockElement(element) || br) {
      removeWhiteSpaceAround(element);
    }

    // An irrelevant br is removed and not descended into; any other element has its children
    // processed in turn.
    if (br && isIrrelevantLineBreak(element)) {
      removeLineBreakAndCleanup(element);
    } else {
      List<Element> children = DOMHelper.getContainedElements(element);
      for (Element child : children) {
        removeRedundantWhiteSpace(child);
      }
    }
  }

    public static void fixTableCellContent(@NotNull Document doc) {
    fixTableCellContent(doc.getDocumentElement());
  }

    /**
     * Children are fixed first, so nested cells are handled bottom-up. An element for which
     * getContainedElements returns nothing stops the walk, and a cell with no contained elements
     * is left unchanged.
     */
    private static void fixTableCellContent(@NotNull Element element) {
    List<Element> children = DOMHelper.getContainedElements(element);
    if (children.isEmpty()) {
      return;
    }

    for (Element child : children) {
      fixTableCellContent(child);
    }

    if (isTableCellElement(element)) {
      // Only the last contained element is checked. A th or td ending in a table gets a new p
      // child appended, e.g. td(table) becomes td(table, p).
      Element lastChild = children.get(children.size() - 1);
      if (isTableElement(lastChild)) {
        DOMHelper.createChildElement(element, HTMLEnum.P.getTagName());
      }
    }
  }

    private static boolean isTableElement(@NotNull Element element) {
    return HTMLEnum.TABLE.is(element);
  }

    private static boolean isTableCellElement(@NotNull Element element) {
    if (!HTMLEnum.TH.is(element)
        && !HTMLEnum.TD.is(element)) {
      return false;
    }

    return true;
  }

  /**
   * Process <br/> tag
   */
  private static boolean isIrrelevantLineBreak(Element brNode) {
    // A br is irrelevant in these cases: it sits directly in body; it is followed, ignoring empty
    // text, by a block element; it is the last node in a block parent; or it is the last node in a
    // span that is followed by a block element or is itself last inside a block element.
    if (HTMLEnum.BODY.is(brNode.getParentNode())) {
      // A line break directly in the body is always irrelevant
      return true;
    }

    Node nextSibling = getNextNonWhiteSpaceSibling(brNode);

    if (nextSibling == null) {
      // Read only when nothing non-empty follows the br; the cast assumes a br's parent is an
      // element.
      Element parent = (Element) brNode.getParentNode();
      if (isBlockElement(parent)) {
        return true;
      }

      if (HTMLEnum.SPAN.is(parent)) {
        // The span's own next sibling decides, so a break at the end of a span right before a p is
        // dropped.
        Node nextSiblingOfParent = getNextNonWhiteSpaceSibling(parent);

        if (isBlockElement(nextSiblingOfParent)) {
          // The last one if it is succeded by any block element
          return true;
        }
        else {
          // Or it is also irrelevant if all this stuff is surrounded by some
          // redundand span-s
          if (nextSiblingOfParent == null && isBlockElement(parent.getParentNode())) {
            return true;
          }
        }
      }
    } else if (isBlockElement(nextSibling)) {
      // Or it is also "ir" if succeeded by any block element
      return true;
    }

    return false;
  }

    /**
     * Only p, table, div, ul, ol and li count here; headings, td and tr do not, so a br followed
     * by an h2 is kept.
     */
    private static boolean isBlockElement(Node node) {
    if (HTMLEnum.P.is(node)
        || HTMLEnum.TABLE.is(node)
        || HTMLEnum.DIV.is(node)
        || HTMLEnum.UL.is(node)
        || HTMLEnum.OL.is(node)
        || HTMLEnum.LI.is(node)) {
      return true;
    }

    return false;
  }

    /**
     * Remove the line break itself and parent span if it's empty.
     */
  private static void removeLineBreakAndCleanup(Element brNode) {
    // The parent is read before removal, because the br has no parent afterwards.
    Element parent = (Element) brNode.getParentNode();
    DOMHelper.removeNode(brNode);

    if (HTMLEnum.SPAN.is(parent)) {
      /*
       * Since we want to remove the single <br/> inside the span span must
       * be removed with it.
       */
      if (parent.getChildNodes().getLength() == 0) {
        // A span that still holds any node, even a white space text node, is kept.
        DOMHelper.removeNode(parent);
      }
    }
  }

  /**
   * Returns the next sibling ignoring empty text nodes.
   */
  private static Node getNextNonWhiteSpaceSibling(Element element) {
    // Skips text nodes for which ObjectUtils.emptyString is true; a null sibling ends the loop
    // because null is not a Text.
    Node nextSibling = element.getNextSibling();
    while (isWhiteSpaceNode(nextSibling)) {
      nextSibling = nextSibling.getNextSibling();
    }
    return nextSibling;
  }

    private static void removeWhiteSpaceAround(Element element) {
    // Trims forward through the following text nodes and deletes each one that becomes empty,
    // stopping at the first with text left or at a non-text node. It then does the same backward,
    // trimming preceding text at its end. For "a ", p, "  ", " b", the result is "a", p, "b".
    Node nextSibling = element.getNextSibling();

    while (isTextNode(nextSibling)) {
      boolean empty = removeWhiteSpaceFromStart((Text) nextSibling);
      if (!empty) {
        break;
      }

      Node oldNextSibling = nextSibling;
      // The next sibling is taken before removal, since a removed node no longer links to its
      // siblings.
      nextSibling = nextSibling.getNextSibling();
      DOMHelper.removeNode(oldNextSibling);
    }

    Node previousSibling = element.getPreviousSibling();

    while (isTextNode(previousSibling)) {
      boolean empty = removeWhiteSpaceFromEnd((Text) previousSibling);
      if (!empty) {
        break;
      }

      Node oldPreviousNode = previousSibling;
      previousSibling = previousSibling.getPreviousSibling();
      DOMHelper.removeNode(oldPreviousNode);
    }
  }

    private static boolean isTextNode(Node node) {
    return node instanceof Text;
  }

    private static boolean isWhiteSpaceNode(Node node) {
    if (node instanceof Text) {
      String content = ((Text) node).getNodeValue();
      return ObjectUtils.emptyString(content);
    }

    return false;
  }

    /**
     * Removes white space from the end of the element and returns <code>true</code> if text node is white space text node.
     */
    private static boolean removeWhiteSpaceFromEnd(Text text) {
    String newValue = StringUtils.trimEnd(text.getNodeValue());
    text.setNodeValue(newValue);
    // True means the node is now empty, telling the caller to delete it and keep walking.
    return newValue.isEmpty();
  }

    /**
     * Removes white space from the start of the element and returns <code>true</code> if text node is white space text node.
     */
     private static boolean removeWhiteSpaceFromStart(Text text) {
    String newValue = StringUtils.trimStart(text.getNodeValue());
    text.setNodeValue(newValue);
    return newValue.isEmpty();
  }

    /**
     * isPlainText compares against -1 times this array's length, so adding an entry needs no other
     * change.
     */
    private static String[] htmlFragments = new String[] { "</", "/>", "<br", "<BR" };

}
