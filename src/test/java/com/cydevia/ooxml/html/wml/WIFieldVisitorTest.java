/*
 * Checks how the hooks of WIFieldVisitor shape the converted document. A test subclass overrides
 * the hooks for images, work item headings, work item divs, fields or comments, and the output is
 * checked as marshalled XML. The shared fixture wraps one work item macro with a heading, title
 * and description fields, and an image inside the description. convert sets only the project id
 * and the visitor, which may be null.
 */
package com.cydevia.ooxml.html.wml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.api.IWorkItemNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.junit.Test;

public class WIFieldVisitorTest {

    /**
     * The heading and div ids carry the macro name and its parameters; both name work item WI-1,
     * and the div adds level=1.
     */
    private static final String WORK_ITEM = "<html><body>"
            + "<h3 id=\"cydevia_wiki macro name=module-workitem;params=id=WI-1\">t</h3>"
            + "<div id=\"cydevia_wiki macro name=module-workitem;params=id=WI-1|level=1\">"
            + "<div id=\"cydevia_editor_field=title\">My title</div>"
            + "<div id=\"cydevia_editor_field=description\"><p>Desc <img src=\"/a/b.png\"/></p></div>"
            + "</div></body></html>";

    @Test
    public void visitorSuppliesImageHeadingTextAndNewField() throws Exception {
        final byte[] png = png();
        WordprocessingMLPackage pkg = convert(WORK_ITEM, new WIFieldVisitor() {
            @Override
            public void processImage(IImageNode image) {
                image.setData(png);
            }

            @Override
            public void processWorkItemHeading(IHeadingNode heading) {
                // The heading text is built from the work item id taken from the macro parameters,
                // so it reads WI-1 Title.
                heading.setContent(heading.getWorkItemId().getWorkItemId() + " Title");
            }

            @Override
            public void processWorkItemDiv(IWorkItemNode workItem) {
                // Adding a field while visiting the div puts a new text control with tag prio and
                // alias Priority into the output.
                addTextField("prio", "Priority", "High", false, false);
            }
        });
        String xml = mainXml(pkg);

        // The h3 heading maps to Heading2.
        assertTrue(xml, xml.matches("(?s).*<w:pStyle w:val=\"Heading2\"/>.*?<w:t>WI-1 Title</w:t>.*"));
        assertTrue(xml, xml.matches("(?s).*<w:tag w:val=\"prio\"/>\\s*<w:alias w:val=\"Priority\"/>.*?<w:t>High</w:t>.*"));
        Matcher embed = Pattern.compile("<w:drawing>.*?r:embed=\"(rId\\d+)\"", Pattern.DOTALL).matcher(xml);
        assertTrue(xml, embed.find());
        // The embed id from the first drawing leads through the main part's relationships to the
        // binary image part.
        BinaryPart image = (BinaryPart) pkg.getMainDocumentPart().getRelationshipsPart().getPart(embed.group(1));
        assertTrue(image.getPartName().getName(), image.getPartName().getName().matches("/word/media/.*\\.png"));
        // Reads through a duplicate rewound to the start, so the part's own buffer position is
        // left as it was and all bytes are copied.
        ByteBuffer data = image.getBuffer().duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        assertArrayEquals(png, bytes);
    }

    @Test
    public void withoutVisitorImageIsDroppedAndHeadingEmpty() throws Exception {
        String xml = mainXml(convert(WORK_ITEM, null));

        // Without a visitor no image data is supplied, and the image produces no drawing.
        assertFalse(xml, xml.contains("<w:drawing>"));
        // The heading paragraph keeps its style and divId but holds no run, since no hook gave it
        // text.
        assertTrue(xml, xml.matches("(?s).*<w:pStyle w:val=\"Heading2\"/>[^<]*<w:divId w:val=\"\\d+\"/>\\s*</w:pPr>\\s*</w:p>.*"));
    }

    @Test
    public void fieldAddedWhileVisitingAFieldReconfiguresThatField() throws Exception {
        String xml = mainXml(convert(WORK_ITEM, new WIFieldVisitor() {
            @Override
            public void processWorkItemField(IWorkItemFieldNode field) {
                // Calling addTextField with the field's own id inside processWorkItemField changes
                // that field. The alias becomes the upper-case id, the content stays the HTML
                // text, and the value argument is dropped.
                addTextField(field.getField(), field.getField().toUpperCase(), "ignored", false, true);
            }
        }));

        assertTrue(xml, xml.matches("(?s).*<w:tag w:val=\"title\"/>\\s*<w:alias w:val=\"TITLE\"/>.*?<w:t>My title</w:t>.*"));
        // The description field is also tagged with its own id.
        assertTrue(xml, xml.contains("<w:tag w:val=\"description\"/>"));
        assertFalse(xml, xml.contains("ignored"));
    }

    @Test
    public void commentGetsAuthorInitialsContentAndReference() throws Exception {
        // The comment anchor is an img whose id carries the comment number after the prefix.
        WordprocessingMLPackage pkg = convert("<html><body><p>text<img id=\"cydevia-comment:7\"/></p></body></html>", new WIFieldVisitor() {
            @Override
            public void processComment(ICommentNode comment) {
                comment.setAuthorName("Ann B");
                // The comment body is parsed by a separate builder with the comment's context, and
                // its AST is handed over as content.
                comment.setContent(WmlDocumentBuilder.newInstance().parse("<html><body><p>note</p></body></html>", comment.getContext()).getAST());
            }
        });
        // The third flag turns on pretty printing, which is why patterns in this class allow
        // whitespace or any text between tags.
        String comments = XmlUtils.marshaltoString(pkg.getMainDocumentPart().getCommentsPart().getJaxbElement(), true, true);
        String main = mainXml(pkg);

        Matcher comment = Pattern.compile("<w:comment ([^>]*)>").matcher(comments);
        assertTrue(comments, comment.find());
        // The initials come from the first letters of the two words of the author name.
        assertTrue(comment.group(1), comment.group(1).contains("w:author=\"Ann B\"") && comment.group(1).contains("w:initials=\"AB\""));
        Matcher id = Pattern.compile("w:id=\"(\\d+)\"").matcher(comment.group(1));
        assertTrue(id.find());
        // The comments part holds an id control with the number 7 from the anchor, before the
        // parsed note text.
        assertTrue(comments, comments.matches("(?s).*<w:tag w:val=\"id\"/>.*?<w:t>7</w:t>.*<w:t>note</w:t>.*"));
        // The reference in the main document must carry the same id as the comment element.
        assertTrue(main, main.contains("<w:commentReference w:id=\"" + id.group(1) + "\"/>"));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static WordprocessingMLPackage convert(String html, INodeVisitor visitor) throws Exception {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        // A null visitor is passed through as is; no read-only settings are set here.
        builder.setVisitor(visitor);
        return builder.parse(html).writePackage();
    }

    private static String mainXml(WordprocessingMLPackage pkg) {
        return XmlUtils.marshaltoString(pkg.getMainDocumentPart().getJaxbElement(), true, true);
    }
}
