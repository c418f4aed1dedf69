/*
 * Tests WmlDocument on whole packages. It covers byte and file round trips, rejection of non-Word
 * input, filling header content controls by tag, replacing custom properties, lookups of comments
 * and footnotes by id, and removal of nodes collected by a visitor. Packages are assembled from
 * docx4j parts filled with XML through TestDocx, then reloaded so the document under test reads
 * them as it would a saved file. Most checks read the XML of one zip entry from the bytes
 * getContent returns.
 */
package com.cydevia.ooxml.wml;

import static com.cydevia.ooxml.wml.TestDocx.W_NS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.ooxml.InvalidDocumentException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WmlDocumentTest {

    /**
     * JUnit gives each test a fresh directory for the files it writes and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedDocumentLoadsBackWithItsText() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p><w:r><w:t>Hello</w:t></w:r></w:p>");
        // The bytes from getContent must read back through fromInputStream with the same text.
        WmlDocument again = WmlDocument.fromInputStream(new ByteArrayInputStream(doc.getContent()));
        assertEquals("Hello", TestDocx.text(again));

        File file = tmp.newFile("out.docx");
        // Writing to a file must produce a package that loads again from disk.
        again.writeTo(file);
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals("Hello", TestDocx.text(WmlDocument.fromInputStream(in)));
        }
    }

    @Test
    public void nonWordStreamIsRejectedWithLocalizedMessage() {
        // The expected text comes from the same bundle and key, so the test holds for whichever
        // locale's translation is active.
        String expected = ResourceBundle.getBundle("com.cydevia.platform.i18n.messages")
                .getString("core.ooxml.messageInvalidWordDocument");
        try {
            // Plain text is not a Word package, and fromInputStream must report it as
            // InvalidDocumentException.
            WmlDocument.fromInputStream(new ByteArrayInputStream("just text".getBytes(StandardCharsets.UTF_8)));
            fail("no exception");
        } catch (InvalidDocumentException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    @Test
    public void headerContentControlIsFilledAndLosesPlaceholder() throws Exception {
        WordprocessingMLPackage pkg = TestDocx.createPackage("<w:p><w:r><w:t>body</w:t></w:r></w:p>");
        HeaderPart header = new HeaderPart(new PartName("/word/header1.xml"));
        // There are three controls: docTitle shows a placeholder styled PlaceholderText, other
        // shows a placeholder but gets no value, and version holds text split over two runs.
        TestDocx.fill(header, "<w:hdr " + W_NS + ">"
                + "<w:sdt><w:sdtPr><w:tag w:val=\"docTitle\"/><w:showingPlcHdr/><w:text/></w:sdtPr><w:sdtContent>"
                + "<w:p><w:r><w:rPr><w:rStyle w:val=\"PlaceholderText\"/></w:rPr><w:t>Click to enter</w:t></w:r></w:p>"
                + "</w:sdtContent></w:sdt>"
                + "<w:sdt><w:sdtPr><w:tag w:val=\"other\"/><w:showingPlcHdr/><w:text/></w:sdtPr><w:sdtContent>"
                + "<w:p><w:r><w:t>Keep me</w:t></w:r></w:p></w:sdtContent></w:sdt>"
                + "<w:sdt><w:sdtPr><w:tag w:val=\"version\"/></w:sdtPr><w:sdtContent>"
                + "<w:p><w:r><w:t xml:space=\"preserve\">Old </w:t></w:r><w:r><w:t>version</w:t></w:r></w:p>"
                + "</w:sdtContent></w:sdt></w:hdr>");
        pkg.getMainDocumentPart().addTargetPart(header);
        WmlDocument doc = TestDocx.reload(pkg);

        Map<String, String> values = new HashMap<String, String>();
        values.put("docTitle", "Spec");
        values.put("version", "V2");
        // Keys are sdt tag values; other is not given, so its control must stay as it was.
        doc.addHeaderFooterInfo(values);

        String xml = TestDocx.entry(doc.getContent(), "word/header1.xml");
        // Spec appears once, in place of the placeholder text.
        assertEquals(1, TestDocx.count(xml, "Spec"));
        // a control over several runs gets the value once
        assertEquals(1, TestDocx.count(xml, "V2"));
        assertFalse(xml.contains("Old"));
        assertFalse(xml.contains("Click to enter"));
        assertFalse(xml.contains("PlaceholderText"));
        assertTrue(xml.contains("Keep me"));
        // only the untouched control still shows its placeholder
        assertEquals(1, TestDocx.count(xml, "showingPlcHdr"));
    }

    @Test
    public void customPropertyReplacesExistingOneOfSameName() throws Exception {
        WordprocessingMLPackage pkg = TestDocx.createPackage("<w:p/>");
        DocPropsCustomPart custom = new DocPropsCustomPart();
        // Both properties share this format id attribute and differ only in pid and name.
        String fmtid = "fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\"";
        TestDocx.fill(custom, "<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" "
                + "xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">"
                + "<property " + fmtid + " pid=\"2\" name=\"X\"><vt:lpwstr>old</vt:lpwstr></property>"
                + "<property " + fmtid + " pid=\"3\" name=\"Y\"><vt:lpwstr>y</vt:lpwstr></property></Properties>");
        pkg.addTargetPart(custom);
        WmlDocument doc = TestDocx.reload(pkg);

        // X already exists with the value old, so setting it must replace that property rather
        // than add a second X.
        doc.setCustomDocumentProperty("X", "1");

        // The values are read from a reloaded copy, so they are the ones written to the saved
        // package.
        WmlDocument saved = WmlDocument.fromInputStream(new ByteArrayInputStream(doc.getContent()));
        DocPropsCustomPart part = saved.getPackage().getDocPropsCustomPart();
        assertEquals("1", part.getProperty("X"));
        assertEquals("y", part.getProperty("Y"));
        String xml = TestDocx.entry(doc.getContent(), "docProps/custom.xml");
        assertEquals(1, TestDocx.count(xml, "name=\"X\""));
        assertFalse(xml.contains("old"));
    }

    @Test
    public void commentsAndFootnotesAreFoundById() throws Exception {
        WordprocessingMLPackage pkg = TestDocx.createPackage("<w:p><w:r><w:t>text</w:t></w:r>"
                + "<w:r><w:commentReference w:id=\"7\"/></w:r><w:r><w:footnoteReference w:id=\"2\"/></w:r></w:p>");
        CommentsPart comments = new CommentsPart();
        TestDocx.fill(comments, "<w:comments " + W_NS + "><w:comment w:id=\"7\" w:author=\"Ann B\" w:initials=\"AB\">"
                + "<w:p><w:r><w:t>note</w:t></w:r></w:p></w:comment></w:comments>");
        pkg.getMainDocumentPart().addTargetPart(comments);
        FootnotesPart footnotes = new FootnotesPart();
        TestDocx.fill(footnotes, "<w:footnotes " + W_NS + "><w:footnote w:id=\"2\">"
                + "<w:p><w:r><w:t>foot</w:t></w:r></w:p></w:footnote></w:footnotes>");
        pkg.getMainDocumentPart().addTargetPart(footnotes);
        WmlDocument doc = TestDocx.reload(pkg);

        // Lookups use the w:id values referenced from the body, and an id with no entry gives
        // null.
        assertEquals("Ann B", doc.getComment(BigInteger.valueOf(7)).getAuthor());
        assertNull(doc.getComment(BigInteger.valueOf(8)));
        TextExtractingVisitor footText = new TextExtractingVisitor();
        // The footnote's first block element is walked with a plain TextExtractingVisitor, so
        // acceptVisitor works on content outside the main part too.
        doc.acceptVisitor(doc.getFootnote(BigInteger.valueOf(2)).getEGBlockLevelElts().get(0), footText);
        assertEquals("foot", footText.getText());
        assertNull(doc.getFootnote(BigInteger.valueOf(3)));
    }

    @Test
    public void visitorRemovesRunsAndTablesFromTheModel() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p><w:r><w:t>keep</w:t></w:r><w:r><w:t>drop</w:t></w:r>"
                + "<w:ins w:id=\"1\" w:author=\"a\"><w:r><w:t>drop</w:t></w:r></w:ins></w:p>"
                + "<w:tbl><w:tr><w:tc><w:p><w:r><w:t>cell</w:t></w:r></w:p></w:tc></w:tr></w:tbl><w:p/>");
        final List<WmlNode<?>> toRemove = new ArrayList<>();
        // The visitor only collects nodes, and removal waits until the walk has finished.
        doc.acceptMainDocumentVisitor(new AbstractWmlVisitor() {
            @Override
            public void visitText(WmlNode<Text> text) {
                if ("drop".equals(text.getNode().getValue())) {
                    // The parent of a w:t is its run, so whole runs are collected, both the plain
                    // one and the one inside w:ins.
                    toRemove.add(text.getParent());
                }
            }

            @Override
            public boolean startTable(WmlNode<Tbl> table) {
                toRemove.add(table);
                return false;
            }
        });
        // Two drop runs plus the table node make three.
        assertEquals(3, toRemove.size());
        for (WmlNode<?> node : toRemove) {
            WmlDocument.removeNode(node);
        }

        String xml = TestDocx.entry(doc.getContent(), "word/document.xml");
        assertFalse(xml.contains("drop"));
        assertFalse(xml.contains("w:tbl"));
        assertTrue(xml.contains("keep"));
    }

    @Test
    public void removingANodeWithoutParentFails() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p/>");
        try {
            // A node created with a null parent cannot be unlinked, and removeNode rejects it with
            // IllegalArgumentException.
            WmlDocument.removeNode(WmlNode.create(doc.getMainDocumentPart().getJaxbElement().getBody(), null));
            fail("no exception");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }
}
