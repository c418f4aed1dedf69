package com.cydevia.core.util.xml;

import com.cydevia.core.util.types.Text;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses and writes HTML. The writers use only DOM Level 1/2 calls, so they also work on a JTidy
 * DOM, whose getTextContent returns null.
 */
public final class HTMLHelper {

    private static final Set<String> VOID_ELEMENTS = new HashSet<>(Arrays.asList("br", "img", "hr"));

    private HTMLHelper() {
    }

    /**
     * Writes the node with its tags, without XML declaration or indentation. Elements other than
     * br, img and hr always get an end tag, even when empty; those three are written as
     * &lt;br/&gt;.
     */
    public static Text writeNodeToText(Node node) {
        StringBuilder out = new StringBuilder();
        write(node, out);
        return Text.html(out.toString());
    }

    /**
     * Writes the children of body, without the body tags themselves.
     */
    public static Text writeBodyContentToText(Document document) {
        StringBuilder out = new StringBuilder();
        writeChildren(getBody(document), out);
        return Text.html(out.toString());
    }

    /**
     * @return the body child of the document element, or null if there is none
     */
    public static Element getBody(Document document) {
        NodeList children = document.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && "body".equalsIgnoreCase(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Parses an HTML fragment or document. The result always has html, head and body elements,
     * with the content inside body and entities decoded.
     */
    public static Document parseHTMLAsDOMWithBody(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        try {
            return new DomSerializer(cleaner.getProperties(), true).createDOM(cleaner.clean(html));
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return true if the markup shows nothing: no img, and no text other than whitespace and
     *         no-break spaces
     */
    public static boolean isBlankHtml(String html) {
        return isBlank(getBody(parseHTMLAsDOMWithBody(html)));
    }

    private static boolean isBlank(Node node) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                if (!child.getNodeValue().replace('\u00A0', ' ').trim().isEmpty()) {
                    return false;
                }
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                if ("img".equalsIgnoreCase(child.getNodeName()) || !isBlank(child)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void write(Node node, StringBuilder out) {
        switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
            String name = node.getNodeName();
            out.append('<').append(name);
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                out.append(' ').append(attribute.getNodeName()).append("=\"")
                        .append(escapeAttribute(attribute.getNodeValue())).append('"');
            }
            if (VOID_ELEMENTS.contains(name.toLowerCase(Locale.ROOT))) {
                out.append("/>");
            } else {
                out.append('>');
                writeChildren(node, out);
                out.append("</").append(name).append('>');
            }
            break;
        case Node.TEXT_NODE:
            out.append(escapeText(node.getNodeValue()));
            break;
        case Node.CDATA_SECTION_NODE:
            out.append(node.getNodeValue());
            break;
        case Node.COMMENT_NODE:
            out.append("<!--").append(node.getNodeValue()).append("-->");
            break;
        case Node.DOCUMENT_NODE:
            writeChildren(node, out);
            break;
        default:
            // document types and processing instructions are not written
            break;
        }
    }

    private static void writeChildren(Node node, StringBuilder out) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            write(children.item(i), out);
        }
    }

    private static String escapeText(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String escapeAttribute(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;");
    }
}
