/*
 * Tests how visitors see tracked changes and how prepareForTrackedChangesVisitors reshapes them.
 * Deleted runs are skipped and counted, and a paragraph whose mark is deleted is merged with the
 * paragraph after it, also inside a block content control. CountingVisitor records the tracked
 * changes and paragraphs each walk reports, so counts can be compared before and after
 * preparation.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.junit.Test;

public class TrackedChangesTest {

    /**
     * Run properties inside paragraph properties that carry w:del mark the paragraph mark itself
     * as deleted, so that paragraph runs into the next one.
     */
    private static final String DELETED_MARK = "<w:pPr><w:rPr><w:del w:id=\"9\" w:author=\"a\"/></w:rPr></w:pPr>";

    /**
     * Keeps the text extraction and adds counters; startParagraph returns true so each paragraph's
     * text is still collected.
     */
    private static class CountingVisitor extends TextExtractingVisitor {
        int changes;
        int paragraphs;

        @Override
        public void trackedChangeFound() {
            changes++;
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            paragraphs++;
            return true;
        }
    }

    @Test
    public void deletedRunIsLeftOutAndInsertedRunKept() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p><w:r><w:t xml:space=\"preserve\">a </w:t></w:r>"
                + "<w:del w:id=\"1\" w:author=\"a\"><w:r><w:delText>old</w:delText></w:r></w:del>"
                + "<w:ins w:id=\"2\" w:author=\"a\"><w:r><w:t>new</w:t></w:r></w:ins></w:p>");
        CountingVisitor v = new CountingVisitor();
        doc.acceptMainDocumentVisitor(v);
        assertEquals("a new", v.getText());
        // One change comes from the w:del and one from the w:ins; the delText never reaches the
        // extracted text.
        assertEquals(2, v.changes);
    }

    @Test
    public void deletedParagraphMarkJoinsParagraphs() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p>" + DELETED_MARK + "<w:r><w:t>one</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>two</w:t></w:r></w:p><w:p><w:r><w:t>three</w:t></w:r></w:p>");
        CountingVisitor before = new CountingVisitor();
        doc.acceptMainDocumentVisitor(before);
        // Even before preparation the walk reports 2 of the 3 paragraphs, since the deleted mark
        // joins one and two.
        assertEquals(2, before.paragraphs);

        doc.prepareForTrackedChangesVisitors();

        List<Object> body = doc.getMainDocumentPart().getJaxbElement().getBody().getEGBlockLevelElts();
        // After preparation, one and two are a single paragraph in the model, leaving two body
        // elements, and the merged paragraph records the change in pPrChange.
        assertEquals(2, body.size());
        P merged = (P) body.get(0);
        assertNotNull(merged.getPPr().getPPrChange());
        CountingVisitor after = new CountingVisitor();
        doc.acceptMainDocumentVisitor(after);
        assertEquals("onetwothree", after.getText());
        assertEquals(2, after.paragraphs);
    }

    @Test
    public void trailingDeletedMarkLosesStyleAndMark() throws Exception {
        WmlDocument doc = TestDocx.load("<w:p><w:r><w:t>one</w:t></w:r></w:p>"
                + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/><w:rPr><w:del w:id=\"9\" w:author=\"a\"/></w:rPr></w:pPr>"
                + "<w:r><w:t>two</w:t></w:r></w:p>");
        // Here the deleted mark is on the last paragraph, with nothing after it to merge into: the
        // deletion and its Heading1 style are removed but the text stays.
        doc.prepareForTrackedChangesVisitors();

        String xml = TestDocx.entry(doc.getContent(), "word/document.xml");
        assertFalse(xml.contains("w:del "));
        assertFalse(xml.contains("Heading1"));
        assertTrue(xml.contains(">two<"));
    }

    @Test
    public void paragraphInBlockContentControlIsMergedOnce() throws Exception {
        WmlDocument doc = TestDocx.load("<w:sdt><w:sdtPr><w:tag w:val=\"f\"/></w:sdtPr><w:sdtContent>"
                + "<w:p>" + DELETED_MARK + "<w:r><w:t>one</w:t></w:r></w:p>"
                + "<w:p><w:r><w:t>two</w:t></w:r></w:p></w:sdtContent></w:sdt>");

        doc.prepareForTrackedChangesVisitors();

        // The merge happens inside the sdt content, leaving one paragraph there, and "one" is
        // written only once, not duplicated by the merge.
        SdtBlock sdt = (SdtBlock) XmlUtils.unwrap(doc.getMainDocumentPart().getJaxbElement().getBody().getEGBlockLevelElts().get(0));
        assertEquals(1, sdt.getSdtContent().getContent().size());
        assertEquals("onetwo", TestDocx.text(doc));
        assertEquals(1, TestDocx.count(TestDocx.entry(doc.getContent(), "word/document.xml"), ">one<"));
    }
}
