package com.cydevia.ooxml.oleconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.core.util.xml.HtmlConstants;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Needs ImageMagick and these system properties, read once per JVM (Surefire's "ole-converter"
 * execution sets them): com.cydevia.oleconverter.app=/usr/bin/convert, .param1=- (ImageMagick
 * tells WMF by its magic number; "wmf:-" fails on a pipe), .param2=png:-,
 * .convertedImageFormat=png. OleConverterPlaceholderTest covers the JVM without them.
 */
public class OleConverterTest {

    private static final byte[] PNG_MAGIC = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    public void convertsWmfThroughTheConverterProgram() throws Exception {
        OleConverter converter = OleConverter.getInstance();

        byte[] png = converter.convertWmf(ByteBuffer.wrap(wmf()), "x");

        assertEquals(HtmlConstants.ImgContentType.PNG, converter.getConvertedImageFormat());
        assertArrayEquals(PNG_MAGIC, Arrays.copyOf(png, 4));
    }

    @Test
    public void failedConversionGivesThePlaceholderPicture() throws Exception {
        byte[] result = OleConverter.getInstance().convertWmf(ByteBuffer.wrap("not a picture".getBytes("UTF-8")), "x");

        assertArrayEquals(placeholder(), result);
    }

    @Test
    public void wmfPictureInDocxBecomesPngImage() throws Exception {
        Wml2HtmlVisitor v = convertDocxWithWmf();

        Element img = (Element) v.getDocument().getElementsByTagName("img").item(0);
        String src = img.getAttribute("src");
        assertTrue(src, src.matches("image:.*\\?id=rId\\d+"));
        assertArrayEquals(PNG_MAGIC, Arrays.copyOf(v.getImageProvider().getImageData(src), 4));
    }

    /** A WMF with a placeable header, the standard header and a rectangle. */
    static byte[] wmf() {
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        // placeable header: key, handle, bounds 0,0-100,100, 96 units per inch, reserved, checksum of the words before
        b.putInt(0x9AC6CDD7).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putShort((short) 100).putShort((short) 100).putShort((short) 96).putInt(0);
        short checksum = 0;
        for (int i = 0; i < 20; i += 2) {
            checksum ^= b.getShort(i);
        }
        b.putShort(checksum);
        // standard header: in memory, 9 words, version 3.0, 29 words in all, no objects, largest record 7 words
        b.putShort((short) 1).putShort((short) 9).putShort((short) 0x300).putInt(29).putShort((short) 0).putInt(7).putShort((short) 0);
        record(b, 0x20B, 0, 0); // SETWINDOWORG
        record(b, 0x20C, 100, 100); // SETWINDOWEXT
        record(b, 0x41B, 80, 80, 10, 10); // RECTANGLE bottom, right, top, left
        record(b, 0); // EOF
        return b.array();
    }

    private static void record(ByteBuffer b, int function, int... params) {
        b.putInt(3 + params.length).putShort((short) function);
        for (int p : params) {
            b.putShort((short) p);
        }
    }

    static byte[] placeholder() throws Exception {
        return IOUtils.toByteArray(OleConverter.class.getResourceAsStream("unsupported_object.jpg"));
    }

    /** A saved and reloaded .docx whose only paragraph holds a WMF picture as Word stores it (w:pict, v:imagedata). */
    static Wml2HtmlVisitor convertDocxWithWmf() throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        MetafileWmfPart part = new MetafileWmfPart(new PartName("/word/media/image1.wmf"));
        part.setBinaryData(wmf());
        String relId = pkg.getMainDocumentPart().addTargetPart(part).getId();
        pkg.getMainDocumentPart().setJaxbElement((org.docx4j.wml.Document) XmlUtils.unmarshalString(
                "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
                + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
                + " xmlns:v=\"urn:schemas-microsoft-com:vml\"><w:body><w:p><w:r><w:pict>"
                + "<v:shape id=\"s1\" style=\"width:75pt;height:75pt\"><v:imagedata r:id=\"" + relId + "\"/></v:shape>"
                + "</w:pict></w:r></w:p></w:body></w:document>"));
        WmlDocument doc = WmlDocument.fromInputStream(new ByteArrayInputStream(WmlDocument.fromWmlPackage(pkg).getContent()));
        Wml2HtmlVisitor v = new Wml2HtmlVisitor(doc, DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        doc.acceptMainDocumentVisitor(v);
        return v;
    }
}
