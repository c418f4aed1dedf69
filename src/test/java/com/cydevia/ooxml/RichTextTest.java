/*
 * Checks that RichText converts between Text values and a DOM Document in both directions: HTML is
 * parsed into elements under body, and plain text is escaped.
 */
package com.cydevia.ooxml;

import static org.junit.Assert.assertEquals;

import com.cydevia.core.util.types.Text;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RichTextTest {

    @Test
    public void htmlTextBecomesDomInsideBody() {
        Document doc = new RichText(Text.html("<b>x</b>"), null).getDocument();

        Element b = (Element) doc.getElementsByTagName("b").item(0);
        assertEquals("x", b.getTextContent());
        assertEquals("body", b.getParentNode().getNodeName());
    }

    @Test
    public void domWritesBackToTheSameHtml() {
        String html = "<p>a &amp; <i>b</i></p>";
        Document doc = new RichText(Text.html(html), null).getDocument();

        // The entity in the input has to be written back as &amp; for the two Text values to be
        // equal.
        assertEquals(Text.html(html), new RichText(doc, null).getText());
    }

    @Test
    public void plainTextIsEscapedAndKeepsLineBreaks() {
        Document doc = new RichText(Text.plain("a<b\nc"), null).getDocument();

        // The newline becomes a br element, which adds no text, and the angle bracket stays a
        // literal character rather than opening a tag, so the body text reads a<bc.
        assertEquals("a<bc", doc.getElementsByTagName("body").item(0).getTextContent());
        assertEquals(1, doc.getElementsByTagName("br").getLength());
    }
}
