/*
 * Tests hierarchical list-item numbers and how NumberingProcessor resolves a paragraph's numPr
 * through a numbering part. The document fixture attaches a numbering definitions part with two
 * num entries mapped to different abstract definitions. Paragraphs are then unmarshalled from WML
 * snippets and passed to the processor one at a time.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.junit.Test;

public class NumberingTest {

    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    /**
     * Wraps the given pPr content in a paragraph with a single run "x", declaring the w namespace
     * so the snippet unmarshals on its own.
     */
    private static P paragraph(String pPr) throws Exception {
        return (P) XmlUtils.unmarshalString("<w:p " + W + "><w:pPr>" + pPr + "</w:pPr><w:r><w:t>x</w:t></w:r></w:p>");
    }

    private static String numPr(int ilvl, int numId) {
        return "<w:numPr><w:ilvl w:val=\"" + ilvl + "\"/><w:numId w:val=\"" + numId + "\"/></w:numPr>";
    }

    /**
     * Every level starts at 1 with the same level text, so numFmt is the only thing that tells the
     * levels apart.
     */
    private static String lvl(int ilvl, String fmt) {
        return "<w:lvl w:ilvl=\"" + ilvl + "\"><w:start w:val=\"1\"/><w:numFmt w:val=\"" + fmt + "\"/><w:lvlText w:val=\"-\"/></w:lvl>";
    }

    /** numId 1 is decimal at level 0 and bullet at level 1; numId 2 is decimal throughout. */
    private static WmlDocument document() throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        NumberingDefinitionsPart part = new NumberingDefinitionsPart();
        // The numbering part is registered on the main document part before its content is set, so
        // the document built from the package can find it.
        pkg.getMainDocumentPart().addTargetPart(part);
        // numId 1 points to abstract 0 (decimal, then bullet) and numId 2 points to abstract 1
        // (decimal at both levels).
        part.setJaxbElement((Numbering) XmlUtils.unmarshalString("<w:numbering " + W + ">"
                + "<w:abstractNum w:abstractNumId=\"0\">" + lvl(0, "decimal") + lvl(1, "bullet") + "</w:abstractNum>"
                + "<w:abstractNum w:abstractNumId=\"1\">" + lvl(0, "decimal") + lvl(1, "decimal") + "</w:abstractNum>"
                + "<w:num w:numId=\"1\"><w:abstractNumId w:val=\"0\"/></w:num>"
                + "<w:num w:numId=\"2\"><w:abstractNumId w:val=\"1\"/></w:num></w:numbering>"));
        return WmlDocument.fromWmlPackage(pkg);
    }

    @Test
    public void listItemNumbersAdvanceByLevel() {
        ListItemNumber number = ListItemNumber.fromString("1.2");
        // createNext with a deeper level appends a 1 ("1.2" becomes "1.2.1"), and level 0
        // increments the top component ("1.2" becomes "2").
        assertEquals("1.2.1", number.createNext(2).toString());
        assertEquals("2", number.createNext(0).toString());
        assertTrue(number.isParentOf(number.createNext(2)));
        // Parenthood compares number components, not string prefixes, so "1.1" is no parent of
        // "1.10".
        assertFalse(ListItemNumber.fromString("1.1").isParentOf(ListItemNumber.fromString("1.10")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void listItemNumberRejectsZero() {
        ListItemNumber.fromString("1.0");
    }

    @Test
    public void paragraphNumberingComesFromItsLevel() throws Exception {
        NumberingProcessor processor = new NumberingProcessor(document());
        // Level 1 of numId 1 resolves through abstract 0 to the bullet format.
        NumberingProcessor.ListItemData bullet = processor.processParagraph(paragraph(numPr(1, 1)));
        assertEquals(1, bullet.getLevel());
        assertEquals(1, bullet.getNumberingId());
        assertTrue(bullet.isBullet());

        // The same level under numId 2 resolves to decimal, so the result depends on the numId and
        // not only on the level.
        NumberingProcessor.ListItemData decimal = processor.processParagraph(paragraph(numPr(1, 2)));
        assertEquals(2, decimal.getNumberingId());
        assertFalse(decimal.isBullet());

        assertNull(processor.processParagraph(paragraph("<w:jc w:val=\"left\"/>")));
        assertNull("numId 0 means no numbering", processor.processParagraph(paragraph(numPr(0, 0))));
    }
}
