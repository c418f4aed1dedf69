package com.cydevia.core.util.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers. They use only DOM Level 1/2 calls, because some run on a JTidy DOM, whose
 * getTextContent() returns null.
 */
public final class DOMHelper {

    private DOMHelper() {
    }

    /**
     * @return the direct child elements in document order, as a snapshot later DOM edits do not
     *         change; never null
     */
    public static List<Element> getContainedElements(Element parent) {
        List<Element> elements = new ArrayList<Element>();
        for (Node child : getNodes(parent.getChildNodes())) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * @return every descendant element (at any depth) with that tag name, in document order, as a
     *         snapshot later DOM edits do not change; never null
     */
    public static List<Element> getContainedElements(Element parent, String tagName) {
        List<Element> elements = new ArrayList<Element>();
        addContainedElements(parent, tagName, elements);
        return elements;
    }

    private static void addContainedElements(Element parent, String tagName, List<Element> elements) {
        for (Element child : getContainedElements(parent)) {
            if (tagName.equals(child.getTagName())) {
                elements.add(child);
            }
            addContainedElements(child, tagName, elements);
        }
    }

    /**
     * @return the first direct child element with that tag name, or null
     */
    public static Element getContainedElement(Element parent, String tagName) {
        for (Element child : getContainedElements(parent)) {
            if (tagName.equals(child.getTagName())) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the text of all text and CDATA nodes below the element, joined; "" when there is none
     */
    public static String getContainedText(Element element) {
        StringBuilder text = new StringBuilder();
        appendText(element, text);
        return text.toString();
    }

    private static void appendText(Node node, StringBuilder text) {
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                appendText(child, text);
            }
        }
    }

    /**
     * @return a snapshot of the list that later DOM edits do not change
     */
    public static List<Node> getNodes(NodeList nodeList) {
        List<Node> nodes = new ArrayList<Node>(nodeList.getLength());
        for (int i = 0; i < nodeList.getLength(); i++) {
            nodes.add(nodeList.item(i));
        }
        return nodes;
    }

    /**
     * Appends a new element as the last child of the parent.
     */
    public static Element createChildElement(Element parent, String tagName) {
        Element child = parent.getOwnerDocument().createElement(tagName);
        parent.appendChild(child);
        return child;
    }

    /**
     * Appends a new element holding one text node as the last child of the parent.
     */
    public static Element createChildElementWithTextValue(Element parent, String tagName, String text) {
        Element child = createChildElement(parent, tagName);
        child.appendChild(parent.getOwnerDocument().createTextNode(text));
        return child;
    }

    /**
     * @return the attribute value, or null when the attribute is absent
     */
    public static String getAttributeValue(Element element, String name) {
        Node attribute = element.getAttributes().getNamedItem(name);
        return attribute != null ? attribute.getNodeValue() : null;
    }

    public static void removeNode(Node node) {
        node.getParentNode().removeChild(node);
    }

    public static Document createDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
