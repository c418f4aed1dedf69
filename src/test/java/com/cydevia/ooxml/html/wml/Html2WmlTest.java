/*
 * Converts HTML strings to Word packages through WmlDocumentBuilder and checks the result by
 * marshalling parts to XML text and matching substrings or regular expressions. Most tests build a
 * fresh builder with project "P" and read-only settings, parse HTML, then call writePackage or
 * writePackagePartTo. The helpers pull out the main document, settings, numbering, styles and web
 * settings parts. group extracts one captured value, so a test can follow ids across parts, such
 * as numId to abstractNum or divId to a web settings div. HTML headings come out one style level
 * lower: h2 as Heading1 and h3 as Heading2.
 */
package com.cydevia.ooxml.html.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.wml.WmlDocument;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tr;
import org.junit.Test;
import org.w3c.dom.css.CSSStyleDeclaration;

public class Html2WmlTest {

    /**
     * Covers most paths in one document: a heading, a colored paragraph with bold text, a bullet
     * list, an ordered list marked to continue, a table with a percentage width and a row span,
     * and a paragraph with an id.
     */
    private static final String J2_HTML = "<html><body><h2>Intro</h2><p style=\"color:#ff0000\">Red <b>bold</b></p>"
            + "<ul><li>a</li><li>b</li></ul><ol class=\"continue\"><li>c</li></ol>"
            + "<table border=\"1\"><tr><td style=\"width:50%\">x</td><td rowspan=\"2\">y</td></tr><tr><td>z</td></tr></table>"
            + "<p id=\"p1\">end</p></body></html>";

    /**
     * Settings may be null; lockedDocumentAllowsCommentsOnly passes null to get the comments-only
     * protection.
     */
    private static WmlDocumentBuilder builder(FieldReadOnlySettings settings) {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        builder.setReadOnlySettings(settings);
        return builder;
    }

    private static FieldReadOnlySettings unlocked() {
        // With these settings the document is protected for tracked changes; null or locked
        // settings give comments-only protection instead.
        return FieldReadOnlySettings.deserialize("Module.homePageContent,WorkItem.title");
    }

    private static WordprocessingMLPackage convert(String html) throws Exception {
        return builder(unlocked()).parse(html).writePackage();
    }

    private static String xml(Object jaxbElement) {
        // The true flag leaves out the XML declaration, and the contains checks below match
        // adjacent tags with no whitespace between them, so they rely on this compact output.
        return XmlUtils.marshaltoString(jaxbElement, true);
    }

    private static String documentXml(WordprocessingMLPackage pkg) {
        return xml(pkg.getMainDocumentPart().getJaxbElement());
    }

    private static String settingsXml(WordprocessingMLPackage pkg) {
        return xml(pkg.getMainDocumentPart().getDocumentSettingsPart().getJaxbElement());
    }

    private static Tbl firstTable(WordprocessingMLPackage pkg) {
        // Body entries can be JAXBElement wrappers, so each is unwrapped before the type check;
        // only top-level tables count, and null comes back when there is none.
        for (Object o : pkg.getMainDocumentPart().getContent()) {
            if (XmlUtils.unwrap(o) instanceof Tbl) {
                return (Tbl) XmlUtils.unwrap(o);
            }
        }
        return null;
    }

    private static String group(String regex, String text) {
        // Fails the test with the pattern in the message when nothing matches; otherwise returns
        // capture group 1 of the first match.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue("no match for " + regex, m.find());
        return m.group(1);
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2 by 2 RGB image encoded as PNG, small enough to embed and compare byte for byte.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void convertsHtmlToDocx() throws Exception {
        WordprocessingMLPackage pkg = convert(J2_HTML);
        String doc = documentXml(pkg);

        assertTrue(doc, doc.contains("<w:pStyle w:val=\"Heading1\"/></w:pPr><w:r><w:t>Intro</w:t>"));
        // The bold run also carries the paragraph's inline color, matched case-insensitively since
        // the hex case in the output is not fixed.
        assertTrue(doc, Pattern.compile("<w:b w:val=\"true\"/><w:color w:val=\"(?i)ff0000\"/></w:rPr><w:t>bold<").matcher(doc).find());
        assertTrue(doc, doc.contains("<w:tblStyle w:val=\"CydeviaTableNormal\"/>"));
        // Word's pct unit is fiftieths of a percent, so width:50% becomes 50 × 50 = 2500.
        assertTrue(doc, doc.contains("<w:tcW w:w=\"2500\" w:type=\"pct\"/>"));
        // rowspan="2" gives the upper cell a restart merge and the cell below a plain vMerge
        // continuation.
        assertTrue(doc, doc.contains("<w:vMerge w:val=\"restart\"/>"));
        assertTrue(doc, doc.contains("<w:vMerge/>"));

        // every list item points to a num whose abstractNum exists
        String numbering = xml(pkg.getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement());
        // Follows each list item from its numId to the num entry and on to its abstractNum, so a
        // dangling reference in any of the three lists fails here.
        for (String item : new String[] { "a", "b", "c" }) {
            String numId = group("<w:numId w:val=\"(\\d+)\"/></w:numPr></w:pPr><w:r><w:t>" + item + "</w:t>", doc);
            String abstractNumId = group("<w:num w:numId=\"" + numId + "\"><w:abstractNumId w:val=\"(\\d+)\"/>", numbering);
            assertTrue(numbering, numbering.contains("<w:abstractNum w:abstractNumId=\"" + abstractNumId + "\">"));
        }

        String settings = settingsXml(pkg);
        // The unlocked settings give tracked-change protection with revision tracking switched on.
        assertTrue(settings, settings.contains("<w:documentProtection w:edit=\"trackedChanges\" w:enforcement=\"true\"/>"));
        assertTrue(settings, settings.contains("<w:trackRevisions"));

        // The paragraph with an HTML id gets a divId whose value must also appear as a div in the
        // web settings part.
        BigInteger divId = new BigInteger(group("<w:divId w:val=\"(\\d+)\"/></w:pPr><w:r><w:t>end<", doc));
        String webSettings = xml(pkg.getMainDocumentPart().getWebSettingsPart().getJaxbElement());
        assertTrue(webSettings, webSettings.contains("<w:div w:id=\"" + divId + "\"/>"));
    }

    @Test
    public void continuedOrderedListKeepsNumbering() throws Exception {
        // The class "continue" makes b share a's numId even with a paragraph between them, while
        // the plain list holding c starts a new numbering.
        String doc = documentXml(convert("<ol><li>a</li></ol><p>x</p><ol class=\"continue\"><li>b</li></ol><ol><li>c</li></ol>"));
        String numId = "<w:numId w:val=\"(\\d+)\"/></w:numPr></w:pPr><w:r><w:t>";
        assertEquals(group(numId + "a<", doc), group(numId + "b<", doc));
        assertFalse(group(numId + "a<", doc).equals(group(numId + "c<", doc)));
    }

    @Test
    public void hiddenListItemIsLeftOut() throws Exception {
        String doc = documentXml(convert("<ul><li style=\"display:none\">x</li><li>y</li></ul>"));
        // The hidden item produces no text run, and the visible one still gets numId 1, the first
        // numbering instance.
        assertTrue(doc, doc.contains("<w:numId w:val=\"1\"/></w:numPr></w:pPr><w:r><w:t>y</w:t>"));
        assertFalse(doc, doc.contains("<w:t>x</w:t>"));
    }

    @Test
    public void lockedDocumentAllowsCommentsOnly() throws Exception {
        FieldReadOnlySettings locked = unlocked();
        locked.setDocumentLocked(true);
        // Null settings and settings with the document lock set must give the same comments-only
        // protection and no revision tracking.
        for (FieldReadOnlySettings settings : new FieldReadOnlySettings[] { null, locked }) {
            String xml = settingsXml(builder(settings).parse("<p>x</p>").writePackage());
            assertTrue(xml, xml.contains("<w:documentProtection w:edit=\"comments\" w:enforcement=\"true\"/>"));
            assertFalse(xml, xml.contains("trackRevisions"));
        }
    }

    @Test
    public void writesSinglePartXml() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes only the main document part to the stream; h3 maps to Heading2.
        builder(unlocked()).parse("<h3>Sub</h3>").writePackagePartTo(out, MainDocumentPart.class);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<w:pStyle w:val=\"Heading2\"/>"));
    }

    @Test
    public void outlineNumberingNumbersHeadingStyles() throws Exception {
        WmlDocumentBuilder builder = builder(unlocked());
        // With outline numbering, the Heading2 style links to a num at level 1, and that level of
        // its abstractNum shows both levels, as in 1.2.
        builder.setOutlineNumbering(true);
        WordprocessingMLPackage pkg = builder.parse("<h2>A</h2><h3>B</h3>").writePackage();
        String styles = xml(pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement());
        String numId = group("w:styleId=\"Heading2\">.*?<w:numPr><w:ilvl w:val=\"1\"/><w:numId w:val=\"(\\d+)\"/>", styles);
        String numbering = xml(pkg.getMainDocumentPart().getNumberingDefinitionsPart().getJaxbElement());
        String abstractNumId = group("<w:num w:numId=\"" + numId + "\"><w:abstractNumId w:val=\"(\\d+)\"/>", numbering);
        assertTrue(numbering, Pattern.compile("<w:abstractNum w:abstractNumId=\"" + abstractNumId
                + "\">.*<w:lvl w:ilvl=\"1\".*?<w:lvlText w:val=\"%1\\.%2\"/>").matcher(numbering).find());
    }

    @Test
    public void templateSuppliesStylesAndSection() throws Exception {
        WordprocessingMLPackage templatePkg = WordprocessingMLPackage.createPackage();
        templatePkg.getMainDocumentPart().addStyledParagraphOfText("Heading1", "Heading 1");
        // The template carries its own section properties in landscape, which must survive into
        // the output.
        templatePkg.getMainDocumentPart().getJaxbElement().getBody().setSectPr(
                (org.docx4j.wml.SectPr) XmlUtils.unmarshalString("<w:sectPr xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                        + "<w:pgSz w:w=\"16839\" w:h=\"11907\" w:orient=\"landscape\"/></w:sectPr>"));
        WmlDocument template = WmlDocument.fromWmlPackage(templatePkg);
        WmlDocumentBuilder builder = builder(unlocked());
        builder.setTemplate(template);
        builder.setOutlineNumbering(true);
        WordprocessingMLPackage pkg = builder.parse("<h2>New</h2>").writePackage();
        String doc = documentXml(pkg);
        assertTrue(doc, doc.contains("<w:t>New</w:t>"));
        // Only the parsed HTML fills the body; the template's body paragraph is gone.
        assertFalse("template text is replaced", doc.contains("<w:t>Heading 1</w:t>"));
        assertTrue(doc, doc.contains("w:orient=\"landscape\""));
        String styles = xml(pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement());
        // Captures just the Heading1 style element, lazily up to its closing tag, and checks that
        // it has no numbering link.
        assertFalse("outline numbering is ignored with a template", group("(w:styleId=\"Heading1\">.*?</w:style>)", styles).contains("numPr"));
    }

    @Test
    public void debugTreePrintsTheAst() throws Exception {
        // getAST returns the parsed symbol tree; SimpleASTFlattener prints it with two spaces of
        // indent per level, starting from an html root and a body element even though the input
        // has neither.
        IHtmlSymbol root = builder(unlocked()).parse("<p>hello <b>x</b></p><table><tr><td>c</td></tr></table>").getAST();
        SimpleASTFlattener flattener = new SimpleASTFlattener(new HtmlContext(WmlDocumentBuilder.newInstance()), null);
        root.accept(flattener);
        String tree = flattener.getResult();
        assertTrue(tree, tree.startsWith("<html>\n  <body>\n    <p"));
        assertTrue(tree, tree.contains("hello"));
        assertTrue(tree, tree.contains("<td"));

        // printed from a node, the tree is marked at that node
        String marked = ((AbstractWmlWriter) root).logDebugTree();
        assertTrue(marked, marked.startsWith(tree));
        assertTrue(marked, marked.endsWith("Error in element: html"));
    }

    @Test
    public void unknownInlineElementKeepsFollowingText() throws Exception {
        // The unknown input element must not swallow the text after it in the same paragraph.
        String doc = documentXml(convert("<p>a<input type=\"checkbox\"/>b</p>"));
        assertTrue(doc, doc.contains("<w:t>b</w:t>"));
    }

    @Test
    public void rowSpanInLastCellOfInputContinuesInNextRow() throws Exception {
        Tbl tbl = firstTable(convert("<table><tr><td>a</td><td rowspan=\"2\">b</td></tr><tr><td>c</td></tr></table>"));
        // The continuation cell is appended after c, giving the second row two cells even though
        // its HTML lists only one.
        Tr second = (Tr) tbl.getContent().get(1);
        assertEquals(2, second.getContent().size());
        String cell = xml(XmlUtils.unwrap(second.getContent().get(1)));
        assertTrue(cell, cell.contains("<w:vMerge/>"));
    }

    @Test
    public void rowSpanContinuesInItsOwnColumn() throws Exception {
        // empty cells before the merge
        String row = xml(firstTable(convert("<table><tr><td></td><th></th><td rowspan=\"2\">b</td><td>x</td></tr>"
                + "<tr><td>c</td><td>d</td><td>y</td></tr></table>")).getContent().get(1));
        assertTrue(row, Pattern.compile("<w:t>d</w:t>.*<w:vMerge/>.*<w:t>y</w:t>").matcher(row).find());
        // a merge that also spans columns
        row = xml(firstTable(convert("<table><tr><td rowspan=\"2\" colspan=\"2\">a</td><td rowspan=\"2\">b</td><td>x</td></tr>"
                + "<tr><td>y</td></tr></table>")).getContent().get(1));
        assertTrue(row, Pattern.compile("<w:gridSpan w:val=\"2\"/><w:vMerge/>.*<w:vMerge/>.*<w:t>y</w:t>").matcher(row).find());
    }

    @Test
    public void tableBackgroundColorShadesTheTable() throws Exception {
        Tbl tbl = firstTable(convert("<table style=\"background-color:#ffff00\"><tr><td>a</td></tr></table><p>z</p>"));
        // Compared in lower case because the output's hex case is not fixed.
        assertEquals("ffff00", tbl.getTblPr().getShd().getFill().toLowerCase());
    }

    @Test
    public void inlineStylesApply() throws Exception {
        String doc = documentXml(convert("<p style=\"margin:80px\">a</p><p style=\"border-width:1px;color:red\">b</p>"
                + "<table style=\"border: 1px dashed red\"><tr><td>x</td></tr></table>"
                + "<p style=\"font-weight:700\">c</p><p style=\"text-transform:lowercase\">L</p>"));
        // margin:80px becomes equal left and right indents on the paragraph.
        assertTrue(doc, doc.contains("<w:ind w:left=\"1416\" w:right=\"1416\"/></w:pPr><w:r><w:t>a</w:t>"));
        // color:red, given by name, comes out as the hex value ff0000.
        assertTrue(doc, doc.contains("<w:color w:val=\"ff0000\"/></w:rPr><w:t>b</w:t>"));
        // The border shorthand on the table gives the top border style dashed, color ff0000 and
        // size 8.
        assertTrue(doc, doc.contains("<w:top w:val=\"dashed\" w:color=\"ff0000\" w:sz=\"8\"/>"));
        assertTrue(doc, doc.contains("<w:b w:val=\"true\"/></w:rPr><w:t>c</w:t>"));
        // text-transform:lowercase must not be rendered as small capitals.
        assertFalse(doc, doc.contains("smallCaps"));
    }

    @Test
    public void borderWidthSpreadsOverSidesInCssOrder() throws Exception {
        // Each case pairs a border-width shorthand with the expected top, right, bottom and left
        // values. With two values, bottom copies top and left copies right; with three, only left
        // copies right, so "1px 2px 3px" yields "1px 2px 3px 2px".
        String[][] cases = {
            { "1px 2px", "1px 2px 1px 2px" },
            { "1px 2px 3px", "1px 2px 3px 2px" },
            { "1px 2px 3px 4px", "1px 2px 3px 4px" } };
        for (String[] c : cases) {
            // StyleUtils expands the shorthand into the four per-side properties read below.
            CSSStyleDeclaration css = StyleUtils.parseStyleDeclaration("border-width:" + c[0]);
            String sides = "";
            for (String side : new String[] { "top", "right", "bottom", "left" }) {
                sides += " " + css.getPropertyValue("border-" + side + "-width");
            }
            assertEquals(c[0], c[1], sides.trim());
        }
    }

    @Test
    public void horizontalRuleIsVmlRect() throws Exception {
        String doc = documentXml(convert("<p>a</p><hr/><hr/>"));
        // Finds the rule's number from its rect id, then its whole rect element, which must hold a
        // shapetype with the same number flagged as a horizontal rule.
        String id = group("<v:rect [^>]*id=\"rect(\\d+)\"", doc);
        String rect = group("(<v:rect [^>]*id=\"rect" + id + "\".*?</v:rect>)", doc);
        assertTrue(rect, rect.contains("stroked=\"f\""));
        assertTrue(rect, Pattern.compile("<v:shapetype [^>]*id=\"shape" + id + "\"[^>]*o:hr=\"t\"").matcher(rect).find());
        // Two hr elements are written; once the first occurrence of this rect id is removed none
        // may remain, so the second rule got a different number.
        assertFalse("each rule gets its own id", doc.replaceFirst("id=\"rect" + id + "\"", "").contains("id=\"rect" + id + "\""));
    }

    @Test
    public void imageWithDownloadUrlIsLinked() throws Exception {
        final byte[] png = png();
        WmlDocumentBuilder builder = builder(unlocked());
        // The visitor supplies the bytes for the image.
        builder.setVisitor(new WIFieldVisitor() {
            @Override
            public void processImage(IImageNode image) {
                image.setData(png);
            }
        });
        WordprocessingMLPackage pkg = builder.parse("<p><img download-url=\"http://example.invalid/a.png\" src=\"/a/b.png\"/></p>").writePackage();
        Relationship link = null;
        // Looks for the relationship whose target is the download URL; with several matches the
        // last one wins.
        for (Relationship rel : pkg.getMainDocumentPart().getRelationshipsPart().getRelationships().getRelationship()) {
            if ("http://example.invalid/a.png".equals(rel.getTarget())) {
                link = rel;
            }
        }
        assertNotNull(link);
        // The download URL is stored as an external relationship, and the picture's blip refers to
        // it by id.
        assertEquals("External", link.getTargetMode());
        String doc = documentXml(pkg);
        assertTrue(doc, doc.contains("<a:blip r:embed=\"" + link.getId() + "\"/>"));
    }
}
