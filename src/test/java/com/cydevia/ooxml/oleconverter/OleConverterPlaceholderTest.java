/*
 * Checks the fallback when no converter program is configured. A WMF converts to the bundled
 * placeholder picture, and a WMF picture in a .docx renders as an img marked unsupported. The WMF
 * bytes, the placeholder and the docx conversion all come from OleConverterTest, so both classes
 * feed identical input.
 */
package com.cydevia.ooxml.oleconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs in a JVM without the com.cydevia.oleconverter.* system properties (OleConverterTest has
 * them).
 */
public class OleConverterPlaceholderTest {

    @Test
    public void withoutConverterWmfGivesThePlaceholderPicture() throws Exception {
        byte[] result = OleConverter.getInstance().convertWmf(ByteBuffer.wrap(OleConverterTest.wmf()), "x");

        assertArrayEquals(OleConverterTest.placeholder(), result);
    }

    @Test
    public void withoutConverterWmfPictureInDocxBecomesUnsupportedMark() throws Exception {
        NodeList imgs = OleConverterTest.convertDocxWithWmf().getDocument().getElementsByTagName("img");

        assertEquals(1, imgs.getLength());
        Element img = (Element) imgs.item(0);
        // Without a converter, the img points at the unsupported-object image, and its title is
        // the unsupported-content prefix followed by "image".
        assertEquals(Wml2HtmlVisitor.UNSUPPORTED_OBJECT_IMAGE_URL, img.getAttribute("src"));
        assertEquals(Wml2HtmlVisitor.UNSUPPORTED_CONTENT + "image", img.getAttribute("title"));
    }
}
