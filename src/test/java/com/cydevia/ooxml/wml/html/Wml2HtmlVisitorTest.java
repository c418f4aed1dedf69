/*
 * Tests Wml2HtmlVisitor. Each test builds a docx4j package in memory, saves and reloads it through
 * WmlDocument, and walks the main document with the visitor into an empty DOM document. The
 * resulting HTML elements are then inspected. One test covers headings, nested bullet lists,
 * vertically merged cells, HYPERLINK and SEQ fields, footnote references and a DrawingML inline
 * image; the other covers a VML picture. Images get a src that the visitor's image provider
 * resolves back to the original PNG bytes.
 */
package com.cydevia.ooxml.wml.html;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.wml.WmlDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.docx4j.XmlUtils;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Wml2HtmlVisitorTest {

    /**
     * Declares the w, r, v and o prefixes used by every fragment here, so each fragment can be
     * unmarshalled on its own.
     */
    private static final String NS = " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\"";

    /**
     * One abstract numbering with bullet levels 0 and 1, reached through numId 1, which item uses.
     */
    private static final String NUMBERING = "<w:numbering" + NS + ">"
            + "<w:abstractNum w:abstractNumId=\"0\">"
            + "<w:lvl w:ilvl=\"0\"><w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"o\"/></w:lvl>"
            + "<w:lvl w:ilvl=\"1\"><w:numFmt w:val=\"bullet\"/><w:lvlText w:val=\"-\"/></w:lvl>"
            + "</w:abstractNum><w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num></w:numbering>";

    /**
     * One footnote with id 1, matching the footnoteReference in BODY.
     */
    private static final String FOOTNOTES = "<w:footnotes" + NS + ">"
            + "<w:footnote w:id=\"1\"><w:p><w:r><w:t>note</w:t></w:r></w:p></w:footnote></w:footnotes>";

    /**
     * The body holds a Heading1 paragraph, then list items at levels 0 and 1, then a 2x2 table
     * whose first column is merged vertically (restart, then continue). After that come a
     * HYPERLINK field, a paragraph with a footnote reference, and a caption whose SEQ Figure field
     * has the cached result 7.
     */
    private static final String BODY = "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>A</w:t></w:r></w:p>"
            + item(0, "one") + item(1, "two")
            + "<w:tbl><w:tblGrid><w:gridCol w:w=\"2000\"/><w:gridCol w:w=\"2000\"/></w:tblGrid>"
            + "<w:tr><w:tc><w:tcPr><w:vMerge w:val=\"restart\"/></w:tcPr><w:p><w:r><w:t>m</w:t></w:r></w:p></w:tc>"
            + "<w:tc><w:p><w:r><w:t>b</w:t></w:r></w:p></w:tc></w:tr>"
            + "<w:tr><w:tc><w:tcPr><w:vMerge/></w:tcPr><w:p/></w:tc>"
            + "<w:tc><w:p><w:r><w:t>d</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"
            + "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
            + "<w:r><w:instrText xml:space=\"preserve\"> HYPERLINK \"http://example.com/x\" </w:instrText></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>link</w:t></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>"
            + "<w:p><w:r><w:t>text</w:t></w:r><w:r><w:footnoteReference w:id=\"1\"/></w:r></w:p>"
            + "<w:p><w:r><w:t xml:space=\"preserve\">Figure </w:t></w:r><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
            + "<w:r><w:instrText xml:space=\"preserve\"> SEQ Figure \\* ARABIC </w:instrText></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>7</w:t></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>";

    /**
     * A paragraph in list numId 1 at the given level.
     */
    private static String item(int level, String text) {
        return "<w:p><w:pPr><w:numPr><w:ilvl w:val=\"" + level + "\"/><w:numId w:val=\"1\"/></w:numPr></w:pPr>"
                + "<w:r><w:t>" + text + "</w:t></w:r></w:p>";
    }

    @Test
    public void convertsWordContentToHtml() throws Exception {
        WordprocessingMLPackage pkg = newPackage(BODY);
        NumberingDefinitionsPart numbering = new NumberingDefinitionsPart();
        // The numbering root can be cast to Numbering directly, while the footnotes root needs
        // unwrap before its cast.
        numbering.setJaxbElement((Numbering) XmlUtils.unmarshalString(NUMBERING));
        pkg.getMainDocumentPart().addTargetPart(numbering);
        FootnotesPart footnotes = new FootnotesPart();
        footnotes.setJaxbElement((CTFootnotes) XmlUtils.unwrap(XmlUtils.unmarshalString(FOOTNOTES)));
        pkg.getMainDocumentPart().addTargetPart(footnotes);
        byte[] png = png();
        // The PNG becomes an image part with an inline drawing, placed in its own paragraph after
        // BODY.
        Inline inline = BinaryPartAbstractImage.createImagePart(pkg, png).createImageInline("pic.png", "pic", 1, 2);
        ObjectFactory f = new ObjectFactory();
        Drawing drawing = f.createDrawing();
        drawing.getAnchorOrInline().add(inline);
        R r = f.createR();
        r.getRunContent().add(drawing);
        P p = f.createP();
        p.getParagraphContent().add(r);
        pkg.getMainDocumentPart().getContent().add(p);

        Wml2HtmlVisitor v = convert(pkg);
        Document html = v.getDocument();
        String out = toString(html);

        // The Heading1 paragraph comes out as an h2.
        assertEquals("A", first(html, "h2").getTextContent());
        // The level-1 item sits in a ul nested inside the outer list's ul.
        Element nested = first(first(html, "ul"), "ul");
        assertEquals("two", nested.getTextContent());
        // The restart cell gets rowspan 2 and the continuation cell is dropped, leaving 3 of the 4
        // cells.
        assertEquals("2", first(html, "td").getAttribute("rowspan"));
        assertEquals(3, html.getElementsByTagName("td").getLength());
        assertEquals("http://example.com/x", first(html, "a").getAttribute("href"));
        assertEquals("link", first(html, "a").getTextContent());
        // The footnote reference becomes a sup that shows the footnote's text in brackets.
        assertEquals("(note)", first(html, "sup").getTextContent());
        Element caption = first(html, "span", "cydevia-rte-caption");
        // The SEQ field becomes a caption span naming its sequence, and the cached number 7 is not
        // written out.
        assertEquals("Figure", caption.getAttribute("data-sequence"));
        assertTrue(out, !out.contains(">7<"));
        String src = first(html, "img").getAttribute("src");
        // The src has the form image:<name>.png?id=<relationship id>, and getImageData must return
        // exactly the bytes that were stored.
        assertTrue(src, src.matches("image:.*\\.png\\?id=rId\\d+"));
        assertArrayEquals(png, v.getImageProvider().getImageData(src));
    }

    /** A VML picture (w:pict with v:imagedata) becomes an img whose data the provider returns. */
    @Test
    public void convertsVmlPicture() throws Exception {
        WordprocessingMLPackage pkg = newPackage("");
        byte[] png = png();
        // v:imagedata refers to the new image part through this relationship id in r:id.
        String relId = BinaryPartAbstractImage.createImagePart(pkg, png).getSourceRelationship().getId();
        pkg.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p" + NS + "><w:r><w:pict>"
                + "<v:shape id=\"s1\" style=\"width:2pt;height:2pt\"><v:imagedata r:id=\"" + relId + "\" o:title=\"\"/></v:shape>"
                + "</w:pict></w:r></w:p>"));

        Wml2HtmlVisitor v = convert(pkg);

        String src = first(v.getDocument(), "img").getAttribute("src");
        assertTrue(src, src.endsWith("?id=" + relId) && src.startsWith("image:"));
        assertArrayEquals(png, v.getImageProvider().getImageData(src));
    }

    private static WordprocessingMLPackage newPackage(String body) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        pkg.getMainDocumentPart().setJaxbElement((org.docx4j.wml.Document) XmlUtils.unmarshalString(
                "<w:document" + NS + "><w:body>" + body + "</w:body></w:document>"));
        return pkg;
    }

    private static Wml2HtmlVisitor convert(WordprocessingMLPackage pkg) throws Exception {
        // saved and loaded again, as a caller converts a .docx file
        WmlDocument doc = WmlDocument.fromInputStream(new ByteArrayInputStream(WmlDocument.fromWmlPackage(pkg).getContent()));
        // The visitor writes into this empty DOM document, which getDocument later returns.
        Document html = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Wml2HtmlVisitor v = new Wml2HtmlVisitor(doc, html);
        doc.acceptMainDocumentVisitor(v);
        return v;
    }

    /** Noisy, so the PNG is over 1 KB: docx4j 2.7.1 pads binary parts read from a stream to 1 KB. */
    private static byte[] png() throws Exception {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // i walks the 32x32 pixels row by row, with x = i % 32 and y = i / 32.
        for (int i = 0; i < 32 * 32; i++) {
            img.setRGB(i % 32, i / 32, i * 7919);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        // Fails early if the image is not above the size the comment requires.
        assertTrue(out.size() > 1024);
        return out.toByteArray();
    }

    private static Element first(Object scope, String tag, String... cssClass) {
        // Searches either the whole document or inside one element, since both offer
        // getElementsByTagName.
        NodeList list = scope instanceof Document ? ((Document) scope).getElementsByTagName(tag)
                : ((Element) scope).getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            Element el = (Element) list.item(i);
            // With no class given, the first element with the tag is returned; otherwise its class
            // attribute must equal the given one exactly.
            if (cssClass.length == 0 || cssClass[0].equals(el.getAttribute("class"))) {
                return el;
            }
        }
        // An AssertionError makes a missing element show up as a test failure rather than an
        // error.
        throw new AssertionError("no " + tag);
    }

    private static String toString(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        // An identity transform serialises the DOM for the substring check and the failure
        // message.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }
}
