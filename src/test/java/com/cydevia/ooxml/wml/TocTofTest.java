/*
 * Tests TOCHelper and TOFHelper and the toc and tof wiki macros. The macro tests convert HTML that
 * contains macro divs with WmlDocumentBuilder, write the package, reload it, then match the main
 * document XML against the expected field markup. The other tests load hand-written
 * WordprocessingML bodies through TestDocx. They check how the helpers find a TOC or
 * table-of-figures field, read its instruction, clone it for another sequence and replace its
 * displayed result. Each assertion passes the XML or text as its failure message, so a mismatch
 * prints the whole output.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;

import java.util.Collections;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;
import org.junit.Test;

public class TocTofTest {

    /**
     * A complex TOC field whose result spans three paragraphs: begin, instruction and separate sit
     * in the first with "Old A", "Old B" fills the second, and the end char has a paragraph of its
     * own. Two Heading1 paragraphs follow outside the field.
     */
    private static final String TOC_FIELD = "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
            + "<w:r><w:instrText xml:space=\"preserve\"> TOC \\o \"1-3\" \\h \\z \\u </w:instrText></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>Old A</w:t></w:r></w:p>"
            + "<w:p><w:r><w:t>Old B</w:t></w:r></w:p>"
            + "<w:p><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>"
            + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>A</w:t></w:r></w:p>"
            + "<w:p><w:pPr><w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>B</w:t></w:r></w:p>";

    /**
     * A table-of-figures field for the Figure sequence whose end char is also in a separate
     * paragraph, which is what endInAnotherParagraph reports below.
     */
    private static final String TOF_FIELD = "<w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
            + "<w:r><w:instrText xml:space=\"preserve\"> TOC \\h \\z \\c \"Figure\" </w:instrText></w:r>"
            + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>Figure 1 old</w:t></w:r></w:p>"
            + "<w:p><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p>";

    @Test
    public void tocMacroWritesDefaultTocBlock() throws Exception {
        WmlDocument doc = convert("<div id=\"cydevia_wiki macro name=toc\"></div><p>x</p>");

        String xml = mainXml(doc);
        // In order, the regex needs an editable permission range for everyone, an sdt marked with
        // the Table of Contents gallery, the default TOC instruction, and permEnd straight after
        // the sdt closes. (?s) lets .* cross line breaks, and each backslash of the instruction is
        // written four times, once for Java and once for the regex.
        assertTrue(xml, xml.matches("(?s).*<w:permStart [^>]*w:edGrp=\"everyone\".*<w:docPartGallery w:val=\"Table of Contents\"/>.*"
                + "TOC \\\\o \"1-3\" \\\\h \\\\z \\\\u.*</w:sdt>\\s*<w:permEnd .*"));
        // A TOCHelper built on the converted document must find the generated block and recognise
        // it as a TOC; the first constructor argument is null in every test of this class.
        assertTrue(TOCHelper.isTOC(new TOCHelper(null, doc).getTOCBlock()));
    }

    @Test
    public void tocBlockComesFromTemplate() throws Exception {
        // The template's only TOC is an sdt holding placeholder text, and the macro output must
        // reuse it rather than the built-in block, whose empty-state message is checked as absent.
        WmlDocument template = TestDocx.load("<w:sdt><w:sdtPr><w:docPartObj><w:docPartGallery w:val=\"Table of Contents\"/></w:docPartObj></w:sdtPr>"
                + "<w:sdtContent><w:p><w:r><w:t>From template</w:t></w:r></w:p></w:sdtContent></w:sdt><w:p/>");
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setTemplate(template);
        String xml = mainXml(TestDocx.reload(builder.parse(html("<div id=\"cydevia_wiki macro name=toc\"></div>")).writePackage()));

        assertTrue(xml, xml.contains("From template"));
        assertFalse(xml, xml.contains("No table of contents entries found."));
    }

    @Test
    public void readsTocInstructionAndReplacesEntries() throws Exception {
        WmlDocument doc = TestDocx.load(TOC_FIELD);
        TOCHelper helper = new TOCHelper(null, doc);
        // A bare field not wrapped in a gallery sdt gives no TOC block, but its instruction can
        // still be read.
        assertNull(helper.getTOCBlock());
        assertTrue(helper.getTOCInstruction(), helper.getTOCInstruction().trim().startsWith("TOC"));

        // Only the result between separate and end is replaced, so the text becomes X followed by
        // the heading texts A and B, while Old A and Old B disappear.
        helper.replaceTOCValue(Collections.singleton(run("X")));

        String text = TestDocx.text(doc);
        assertEquals("XAB", text);
        String xml = mainXml(doc);
        // The new run must follow the separate char directly, and the end char must still be
        // present.
        assertTrue(xml, xml.matches("(?s).*TOC \\\\o.*?<w:fldChar w:fldCharType=\"separate\"/>\\s*</w:r>\\s*<w:r>\\s*<w:t>X</w:t>.*"));
        assertTrue(xml, xml.contains("<w:fldChar w:fldCharType=\"end\"/>"));
    }

    @Test
    public void tofMacroAndCaptionWriteTofFieldAndSeqField() throws Exception {
        String xml = mainXml(convert("<p class=\"cydevia-rte-caption-paragraph\">Figure <span class=\"cydevia-rte-caption\" data-sequence=\"Figure\">1</span></p>"
                + "<div id=\"cydevia_wiki macro name=tof\" data-sequence=\"Figure\"></div>"));

        // The caption span becomes a SEQ field for its data-sequence, and the tof macro becomes a
        // TOC instruction filtered by \c on the same sequence.
        assertTrue(xml, xml.contains("<w:instrText xml:space=\"preserve\"> SEQ Figure \\* ARABIC </w:instrText>"));
        assertTrue(xml, xml.contains(">TOC \\h \\z \\c \"Figure\"</w:instrText>"));
        // the bundle paragraph leaves the field open; a separate paragraph ends it
        assertTrue(xml, xml.matches("(?s).*No table of figures entries found\\.</w:t>\\s*</w:r>\\s*</w:p>\\s*"
                + "<w:p>\\s*<w:r>\\s*<w:fldChar w:fldCharType=\"end\"/>.*"));
    }

    @Test
    public void readsTofDataAndClonesItForAnotherSequence() throws Exception {
        // An ordinary text paragraph comes before the field, so the helper has to search past
        // non-field content.
        WmlDocument doc = TestDocx.load("<w:p><w:r><w:t>Figure 1</w:t></w:r></w:p>" + TOF_FIELD);
        TOFHelper helper = new TOFHelper(null, doc);

        // Keys are the sequence names given to \c; one field here gives exactly one entry.
        Map<String, TOFHelper.TofData> data = helper.getClonedTofData();
        assertEquals(Collections.singleton("Figure"), data.keySet());
        assertTrue(data.get("Figure").endInAnotherParagraph);
        assertFalse(data.get("Figure").isFieldSimple);

        // A sequence the document lacks yields a copy of the Figure field with its \c argument
        // rewritten to Table, while the document's own field keeps Figure.
        TOFHelper.TofData table = helper.getTofDataWithClonedData("Table");
        String clone = XmlUtils.marshaltoString(table.paragraph, true);
        assertTrue(clone, clone.contains("TOC \\h \\z \\c \"Table\""));
        assertTrue("the document keeps its own sequence", mainXml(doc).contains("\\c \"Figure\""));
    }

    @Test
    public void replacingComplexTofValueKeepsFieldStartAndDropsEnd() throws Exception {
        WmlDocument doc = TestDocx.load(TOF_FIELD);
        TOFHelper helper = new TOFHelper(null, doc);
        TOFHelper.TofData tof = helper.getTofDataWithClonedData("Figure");

        // For a complex field the paragraph keeps begin, instruction and separate and drops the
        // old result. The end char is left out because in TOF_FIELD it lives in the next
        // paragraph.
        helper.replaceTofValue(tof, run("New"));

        String p = XmlUtils.marshaltoString(tof.paragraph, true);
        assertTrue(p, p.matches("(?s).*fldCharType=\"begin\".*\\\\c \"Figure\".*fldCharType=\"separate\".*<w:t>New</w:t>.*"));
        assertFalse(p, p.contains("Figure 1 old"));
        assertFalse(p, p.contains("fldCharType=\"end\""));
    }

    @Test
    public void firstOfTwoSimpleFieldTofsOfOneSequenceWins() throws Exception {
        // Two fldSimple fields share one sequence, but the map holds one entry per sequence, and
        // it must be the first field.
        WmlDocument doc = TestDocx.load(simpleTof("first") + simpleTof("second"));

        TOFHelper.TofData tof = new TOFHelper(null, doc).getClonedTofData().get("Figure");

        assertTrue(tof.isFieldSimple);
        String p = XmlUtils.marshaltoString(tof.paragraph, true);
        assertTrue(p, p.contains("first") && !p.contains("second"));
    }

    private static String simpleTof(String text) {
        // &quot; is needed because the instruction sits inside an XML attribute; it reads the same
        // as the \c "Figure" instruction of TOF_FIELD.
        return "<w:p><w:fldSimple w:instr=\" TOC \\h \\z \\c &quot;Figure&quot; \"><w:r><w:t>" + text + "</w:t></w:r></w:fldSimple></w:p>";
    }

    /**
     * Builds a bare run holding one w:t with the given text, the replacement content the helpers
     * are given.
     */
    private static R run(String text) {
        ObjectFactory factory = new ObjectFactory();
        R r = factory.createR();
        Text t = factory.createText();
        t.setValue(text);
        r.getRunContent().add(factory.createRT(t));
        return r;
    }

    private static String html(String body) {
        return "<html><body>" + body + "</body></html>";
    }

    private static WmlDocument convert(String body) throws Exception {
        // Converts, writes and reloads the package, so the assertions see what a saved file would
        // contain.
        return TestDocx.reload(WmlDocumentBuilder.newInstance().parse(html(body)).writePackage());
    }

    private static String mainXml(WmlDocument doc) {
        // The root is marshalled pretty-printed, which is why the regexes allow \s* between tags.
        return XmlUtils.marshaltoString(doc.getMainDocumentPart().getJaxbElement(), true, true);
    }
}
