/*
 * Tests how TemplateStyleProvider picks paragraph styles from a template document, and how
 * WmlDocumentBuilder applies them or adds missing styles. A template is built from pairs of text
 * and style id: each paragraph's text names the role its style should fill. The convert helper
 * marshals the output document and its styles into one string, so the checks can search both.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.wml.WIFieldVisitor;
import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;

import java.util.List;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.junit.Test;

public class TemplateStylesTest {

    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    /** A template whose paragraphs name the role of their style: text "Heading 1" in style MyH1 and so on. */
    private static WmlDocument template(String... textAndStyleIds) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        Styles styles = pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement();
        // The odd indices hold style ids; each one becomes a paragraph style whose name equals the
        // id.
        for (int i = 1; i < textAndStyleIds.length; i += 2) {
            styles.getStyle().add((Style) XmlUtils.unmarshalString("<w:style " + W + " w:type=\"paragraph\" w:styleId=\""
                    + textAndStyleIds[i] + "\"><w:name w:val=\"" + textAndStyleIds[i] + "\"/></w:style>"));
        }
        for (int i = 0; i < textAndStyleIds.length; i += 2) {
            // The even indices hold the text, which is written in a paragraph with the style that
            // follows it.
            pkg.getMainDocumentPart().addStyledParagraphOfText(textAndStyleIds[i + 1], textAndStyleIds[i]);
        }
        return WmlDocument.fromWmlPackage(pkg);
    }

    private static String convert(WmlDocument template, String html, WIFieldVisitor visitor) throws Exception {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        builder.setTemplate(template);
        builder.setVisitor(visitor);
        WordprocessingMLPackage pkg = builder.parse(html).writePackage();
        // Document XML and style XML are concatenated, so a single contains() can match in either.
        return XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement(), true)
                + XmlUtils.marshaltoString(pkg.getMainDocumentPart().getStyleDefinitionsPart().getJaxbElement(), true);
    }

    @Test
    public void templateParagraphsChooseTheStyles() throws Exception {
        WmlDocument template = template("Heading 1", "MyH1", "Normal paragraph", "MyBody");
        TemplateStyleProvider provider = new TemplateStyleProvider(template);
        assertEquals("MyH1", provider.getHeadingParagraphStyleId(1));
        assertEquals("MyBody", provider.getNormalParagraphStyleId());
        // Level 2 is not in the template, so the provider falls back to the built-in Heading2 id.
        assertEquals("Heading2", provider.getHeadingParagraphStyleId(2));

        // h1 is the title, so h2 is the first heading level
        String doc = convert(template, "<h2>Head</h2><p>Body</p>", null);
        assertTrue(doc, doc.contains("<w:pStyle w:val=\"MyH1\"/></w:pPr><w:r><w:t>Head</w:t>"));
        assertTrue(doc, doc.contains("<w:pStyle w:val=\"MyBody\"/></w:pPr><w:r><w:t>Body</w:t>"));
    }

    @Test
    public void headingAboveNineIsCreatedFromResource() throws Exception {
        WIFieldVisitor visitor = new WIFieldVisitor() {
            @Override
            public void processWorkItemHeading(IHeadingNode heading) {
                heading.setContent("Deep");
            }
        };
        // class heading-11 is one level deeper than Heading10, matching the shift where h2 takes
        // the first heading style. The visitor replaces the heading content with "Deep".
        String doc = convert(template("Normal paragraph", "MyBody"),
                "<div class=\"heading-11\" id=\"cydevia_wiki macro name=module-workitem;params=id=X\">x</div>", visitor);
        // The lazy pattern allows other paragraph properties between the style and the end of pPr.
        assertTrue(doc, Pattern.compile("<w:pStyle w:val=\"Heading10\"/>.*?</w:pPr><w:r><w:t>Deep</w:t>").matcher(doc).find());
        // Heading10 is not in the template, so the builder adds it, named "Heading 10" and based
        // on Normal.
        assertTrue(doc, doc.contains("w:styleId=\"Heading10\"><w:name w:val=\"Heading 10\"/>"
                + "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>"));
    }

    @Test
    public void unbrokenTemplateHeadingsExtendTheHeadingLevels() throws Exception {
        // The template has Heading 10 and 12 but no 11, so the list stops at 10 entries: levels 1
        // to 9 plus MyH10, and MyH12 is not used.
        TemplateStyleProvider provider = new TemplateStyleProvider(template("Heading 10", "MyH10", "Heading 12", "MyH12"));
        List<StyleInspector.StyleRef> refs = provider.getHeadingStyleReferences();
        assertEquals(10, refs.size());
        assertEquals("MyH10", refs.get(9).getId());
    }

    @Test
    public void captionStyleIsAddedWhenTemplateHasNone() throws Exception {
        WmlDocument template = template("Normal paragraph", "MyBody");
        String doc = convert(template, "<p class=\"cydevia-rte-caption-paragraph\">Figure 1</p>", null);
        // Without a caption paragraph in the template, the caption class maps to an added Caption
        // style named "caption".
        assertTrue(doc, doc.contains("<w:pStyle w:val=\"Caption\"/></w:pPr><w:r><w:t>Figure 1</w:t>"));
        assertTrue(doc, doc.contains("w:styleId=\"Caption\"><w:name w:val=\"caption\"/>"));

        WmlDocument withCaption = template("Caption", "MyCaption");
        // A template paragraph whose text is "Caption" makes its style the caption style.
        assertEquals("MyCaption", new TemplateStyleProvider(withCaption).getCaptionParagraphStyleId());
    }
}
