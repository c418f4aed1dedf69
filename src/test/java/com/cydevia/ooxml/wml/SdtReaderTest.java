/*
 * Tests how SdtReader turns content controls into values: drop-down and combo-box values, dates,
 * plain and multi-line text, and rich text as HTML. It also covers run-level controls, the parsing
 * of field instructions, and hyperlink targets. Documents are built from WML snippets through
 * TestDocx, so each one is saved and reloaded before it is read. The helper methods assemble the
 * sdt, paragraph and run XML that each test combines.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.RichText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.junit.Test;

public class SdtReaderTest {

    /**
     * The typeXml goes inside sdtPr next to the tag; an empty string leaves the control without a
     * type element, which the tests read as rich text.
     */
    private static String sdt(String tag, String typeXml, String contentXml) {
        return "<w:sdt><w:sdtPr><w:tag w:val=\"" + tag + "\"/>" + typeXml + "</w:sdtPr><w:sdtContent>"
                + contentXml + "</w:sdtContent></w:sdt>";
    }

    private static String para(String runsXml) {
        return "<w:p>" + runsXml + "</w:p>";
    }

    private static String run(String text) {
        // xml:space="preserve" keeps leading and trailing spaces in the text, as in the " High "
        // case.
        return "<w:r><w:t xml:space=\"preserve\">" + text + "</w:t></w:r>";
    }

    private static List<SdtReader> blockReaders(WmlDocument doc) {
        List<SdtReader> readers = new ArrayList<>();
        // JAXB may wrap body elements in JAXBElement, so each one is unwrapped before the type
        // check; only block-level controls get a reader, in document order.
        for (Object o : doc.getMainDocumentPart().getJaxbElement().getBody().getEGBlockLevelElts()) {
            Object block = XmlUtils.unwrap(o);
            if (block instanceof SdtBlock) {
                readers.add(SdtReader.createReader((SdtBlock) block, doc));
            }
        }
        return readers;
    }

    @Test
    public void valuesFollowTheControlType() throws Exception {
        // Five controls in order: drop-down, date, plain text, multi-line text, and one with no
        // type (rich text).
        WmlDocument doc = TestDocx.load(
                sdt("prio", "<w:dropDownList><w:listItem w:displayText=\"Low\" w:value=\"L\"/>"
                        + "<w:listItem w:displayText=\"High\" w:value=\"H\"/></w:dropDownList>", para(run(" High ")))
                + sdt("due", "<w:date w:fullDate=\"2020-01-02T00:00:00Z\"><w:dateFormat w:val=\"yyyy-MM-dd\"/></w:date>",
                        para(run("02.01.2020")))
                + sdt("title", "<w:text/>", para(run("abc")))
                + sdt("notes", "<w:text w:multiLine=\"1\"/>", para(run("line1") + "<w:r><w:br/></w:r>" + run("line2")))
                + sdt("desc", "", para("<w:r><w:rPr><w:b/></w:rPr><w:t>bold</w:t></w:r>")));
        List<SdtReader> readers = blockReaders(doc);

        assertEquals("prio", readers.get(0).getTag());
        // The displayed " High " still maps to its item value "H" despite the surrounding spaces.
        assertEquals("H", readers.get(0).getValue());

        // The expected date is midnight UTC from fullDate; clear() removes the current time
        // fields, and the displayed "02.01.2020" is not used.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(2020, Calendar.JANUARY, 2);
        assertEquals(cal.getTime(), (Date) readers.get(1).getValue());
        assertEquals("yyyy-MM-dd", readers.get(1).getDateFormat().getVal());

        assertEquals("abc", readers.get(2).getValue());

        com.cydevia.core.util.types.Text notes = (com.cydevia.core.util.types.Text) readers.get(3).getValue();
        // The w:br run between the two runs becomes a newline in the multi-line value.
        assertEquals("line1\nline2", notes.getContent());

        RichText desc = (RichText) readers.get(4).getValue();
        // Rich text comes back as HTML, so the bold run shows up as a font-weight style; the
        // message argument prints the HTML on failure.
        assertTrue(desc.getText().getContent(), desc.getText().getContent().contains("font-weight"));
        assertTrue(desc.getText().getContent().contains("bold"));
        assertFalse(desc.hasTrackedChange());
    }

    @Test
    public void dropDownTextWithoutMatchingItemPassesThrough() throws Exception {
        WmlDocument doc = TestDocx.load(sdt("prio", "<w:comboBox><w:listItem w:displayText=\"High\" w:value=\"H\"/></w:comboBox>",
                para(run("Urgent"))));
        // Text of a combo box that matches no list item is returned unchanged.
        assertEquals("Urgent", blockReaders(doc).get(0).getValue());
    }

    @Test
    public void richTextLeavesOutNestedControlsAndReportsTrackedChanges() throws Exception {
        // The outer control holds a plain run, an inserted run inside w:ins, and a nested control.
        WmlDocument doc = TestDocx.load(sdt("desc", "", para(run("outer")
                + "<w:ins w:id=\"1\" w:author=\"a\">" + run("added") + "</w:ins>"
                + "<w:sdt><w:sdtPr><w:tag w:val=\"inner\"/></w:sdtPr><w:sdtContent>" + run("nested")
                + "</w:sdtContent></w:sdt>")));
        RichText desc = (RichText) blockReaders(doc).get(0).getValue();
        String html = desc.getText().getContent();
        assertTrue(html, html.contains("outer"));
        assertTrue(html, html.contains("added"));
        // Content inside the nested sdt is left out of the outer value, while the inserted run is
        // kept and flagged through hasTrackedChange.
        assertFalse(html, html.contains("nested"));
        assertTrue(desc.hasTrackedChange());
    }

    @Test
    public void runLevelControlIsReadWithItsParagraph() throws Exception {
        WmlDocument doc = TestDocx.load(para(run("Status: ")
                + "<w:sdt><w:sdtPr><w:tag w:val=\"status\"/><w:text/></w:sdtPr><w:sdtContent>" + run("open")
                + "</w:sdtContent></w:sdt>"));
        P p = (P) doc.getMainDocumentPart().getJaxbElement().getBody().getEGBlockLevelElts().get(0);
        // The run-level control is paragraph content index 1, after the "Status: " run; its reader
        // also gets the enclosing paragraph.
        SdtRun sdtRun = (SdtRun) XmlUtils.unwrap(p.getParagraphContent().get(1));
        SdtReader reader = SdtReader.createReader(sdtRun, p, doc);
        assertEquals("status", WmlDocument.getTag(sdtRun));
        assertEquals("open", reader.getValue());
    }

    @Test
    public void fieldInstructionIsSplitIntoCodeArgumentAndSwitches() {
        // Surrounding spaces are ignored. \o takes the quoted "1-3", while \h has no value, so
        // getSwitch returns null but the name is still listed.
        FieldInstruction toc = FieldInstruction.parse(" TOC \\o \"1-3\" \\h ");
        assertEquals("TOC", toc.getCode());
        assertNull(toc.getArgument());
        assertEquals("1-3", toc.getSwitch("\\o"));
        assertNull(toc.getSwitch("\\h"));
        assertTrue(toc.getSwitchNames().contains("\\h"));

        // The quoted argument keeps its inner space, and the quotes are removed.
        FieldInstruction link = FieldInstruction.parse("HYPERLINK \"http://a b/c\" \\l \"x\"");
        assertEquals("http://a b/c", link.getArgument());
        assertEquals("x", link.getSwitch("\\l"));

        // A blank instruction yields null instead of an empty instruction.
        assertNull(FieldInstruction.parse("   "));
    }

    @Test
    public void hyperlinkTargetComesFromRelationship() throws Exception {
        WordprocessingMLPackage pkg = TestDocx.createPackage("<w:p/>");
        Relationship rel = new org.docx4j.relationships.ObjectFactory().createRelationship();
        rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
        rel.setTarget("http://example.com/doc");
        rel.setTargetMode("External");
        // addRelationship assigns the ids that the hyperlink XML below refers to through r:id.
        pkg.getMainDocumentPart().getRelationshipsPart().addRelationship(rel);
        Relationship script = new org.docx4j.relationships.ObjectFactory().createRelationship();
        script.setType(rel.getType());
        script.setTarget("Java\tScript:alert(1)");
        script.setTargetMode("External");
        pkg.getMainDocumentPart().getRelationshipsPart().addRelationship(script);
        // The w and r prefixes both come from W_NS. The three links are: a relationship target
        // with an anchor, an anchor only, and the second relationship's target.
        TestDocx.fill(pkg.getMainDocumentPart(), "<w:document " + TestDocx.W_NS + "><w:body><w:p>"
                + "<w:hyperlink r:id=\"" + rel.getId() + "\" w:anchor=\"sec1\">" + run("Example") + "</w:hyperlink>"
                + "<w:hyperlink w:anchor=\"top\">" + run("Top") + "</w:hyperlink>"
                + "<w:hyperlink r:id=\"" + script.getId() + "\">" + run("Bad") + "</w:hyperlink></w:p></w:body></w:document>");
        WmlDocument doc = TestDocx.reload(pkg);
        List<Object> content = ((P) doc.getMainDocumentPart().getJaxbElement().getBody().getEGBlockLevelElts().get(0))
                .getParagraphContent();

        HyperlinkReader link = HyperlinkReader.createReader(doc, (P.Hyperlink) XmlUtils.unwrap(content.get(0)));
        assertEquals("http://example.com/doc", link.getTarget());
        // The URL joins the relationship target and the anchor with "#".
        assertEquals("http://example.com/doc#sec1", link.getUrl());
        // createHtmlLink is given a parent element, and the element it returns holds the a
        // element.
        org.w3c.dom.Element span = link.createHtmlLink(com.cydevia.core.util.xml.DOMHelper.createDocument().createElement("div"));
        org.w3c.dom.Element a = (org.w3c.dom.Element) span.getElementsByTagName("a").item(0);
        assertEquals("http://example.com/doc#sec1", a.getAttribute("href"));
        assertEquals("Example", a.getTextContent());

        assertEquals("#top", HyperlinkReader.createReader(doc, (P.Hyperlink) XmlUtils.unwrap(content.get(1))).getUrl());
        org.w3c.dom.Element bad = HyperlinkReader.createReader(doc, (P.Hyperlink) XmlUtils.unwrap(content.get(2)))
                .createHtmlLink(span);
        // For the third link's target the test expects an a element with no href attribute.
        assertFalse(((org.w3c.dom.Element) bad.getElementsByTagName("a").item(0)).hasAttribute("href"));
    }
}
