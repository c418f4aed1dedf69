/*
 * Converts one work item macro to a Word document and checks the content controls it yields. The
 * checks cover tags, aliases, lock kinds, the editable permission range around the title, the
 * bracketed trailing fields, and paragraph indents and spacing. Each test builds a fresh builder
 * via builder(locked), which marks layout 2 as a layout with title and installs TaggingVisitor, so
 * every field control can be found by its field id. Variants change the read-only settings, the
 * work item data or the macro parameters; sdtPr extracts one control's properties for exact
 * comparison.
 */
package com.cydevia.ooxml.html.wml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.util.WorkItemId;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.junit.Test;

public class WorkItemHtml2WmlTest {

    /**
     * Work item WI-1 at level 1 with layout 2, a title ending in a line break, a description, and
     * a status field inside the fields-container-end span.
     */
    private static final String WORK_ITEM = "<h3 id=\"cydevia_wiki macro name=module-workitem;params=id=WI-1\">t</h3>"
            + "<div id=\"cydevia_wiki macro name=module-workitem;params=id=WI-1|level=1|layout=2\">"
            + "<div id=\"cydevia_editor_field=title\">My title<br/></div>"
            + "<div id=\"cydevia_editor_field=description\"><p>Desc</p></div>"
            + "<span id=\"cydevia_editor_fields_container_end\"><span id=\"cydevia_editor_field=status\">open</span></span></div>";

    /** Tags every field with its id and gives the heading a text, as a caller's visitor does. */
    private static final class TaggingVisitor extends WIFieldVisitor {
        @Override
        public void processWorkItemField(IWorkItemFieldNode field) {
            // The tags set here, title, description and status, are what sdtPr below searches for.
            field.setTag(field.getField());
        }

        @Override
        public void processWorkItemHeading(IHeadingNode heading) {
            heading.setContent(heading.getWorkItemId().getWorkItemId() + " Title");
        }
    }

    private static WmlDocumentBuilder builder(boolean locked) {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        // Locked means no read-only settings at all; the unlocked list leaves the title editable.
        if (!locked) {
            builder.setReadOnlySettings(FieldReadOnlySettings.deserialize("Module.homePageContent,WorkItem.title"));
        }
        // Layout 2 is the one the fixture uses, so its first paragraph is handled as a title.
        builder.setLayoutsWithTitle(Collections.singleton(2));
        builder.setVisitor(new TaggingVisitor());
        return builder;
    }

    private static String convert(WmlDocumentBuilder builder, String html) throws Exception {
        return XmlUtils.marshaltoString(builder.parse(html).writePackage().getMainDocumentPart().getJaxbElement(), true);
    }

    /** The sdtPr of the content control with the given tag. */
    private static String sdtPr(String tag, String doc) {
        // Relies on the tag being the first child of sdtPr and returns everything after it, lazily
        // up to the first closing sdtPr.
        Matcher m = Pattern.compile("<w:sdtPr><w:tag w:val=\"" + tag + "\"/>(.*?)</w:sdtPr>").matcher(doc);
        assertTrue("no control " + tag + " in " + doc, m.find());
        return m.group(1);
    }

    @Test
    public void convertsWorkItem() throws Exception {
        String doc = convert(builder(false), WORK_ITEM);
        assertTrue(sdtPr("workItem", doc).contains("<w:alias w:val=\"Work Item\"/>"));
        // the editable title is a single-line text control in a permission range
        assertEquals("<w:lock w:val=\"sdtLocked\"/><w:text w:multiLine=\"false\"/>", sdtPr("title", doc));
        // The \1 back-reference forces the permEnd id to equal the permStart id, so the range
        // closes right after the title control.
        assertTrue(doc, Pattern.compile("<w:permStart w:edGrp=\"everyone\" w:id=\"(\\d+)\"/><w:sdt><w:sdtPr><w:tag w:val=\"title\"/>.*?"
                + "</w:sdt><w:permEnd w:id=\"\\1\"/>").matcher(doc).find());
        // sdtContentLocked keeps the description text from being edited.
        assertEquals("<w:lock w:val=\"sdtContentLocked\"/>", sdtPr("description", doc));
        // fields at the end are shown in bold brackets
        assertTrue(doc, Pattern.compile("<w:tag w:val=\"fields\"/>.*?<w:b w:val=\"true\"/></w:rPr><w:t>\\[</w:t>.*?<w:tag w:val=\"status\"/>.*?"
                + "<w:t>open</w:t>.*?<w:t>\\]</w:t>").matcher(doc).find());
        // the first paragraph of a layout with title has no spacing; level 1 indents every paragraph
        assertTrue(doc, doc.contains("<w:spacing w:before=\"0\" w:after=\"0\"/><w:ind w:left=\"560\"/></w:pPr><w:permStart"));
        // Level 1 gives a left indent of 560, which also reaches the description's paragraphs.
        assertTrue(doc, doc.contains("<w:ind w:left=\"560\"/></w:pPr><w:r><w:t>Desc</w:t>"));
    }

    @Test
    public void lockedDocumentLocksOnlyTheControls() throws Exception {
        String doc = convert(builder(true), WORK_ITEM);
        // With no read-only settings every control is sdtLocked and no permission range is
        // written, so the title is not editable.
        assertTrue(sdtPr("workItem", doc).contains("<w:lock w:val=\"sdtLocked\"/>"));
        assertTrue(sdtPr("title", doc).startsWith("<w:lock w:val=\"sdtLocked\"/>"));
        assertEquals("<w:lock w:val=\"sdtLocked\"/>", sdtPr("description", doc));
        assertFalse("nothing is editable", doc.contains("permStart"));
    }

    @Test
    public void readOnlyFieldOfWorkItemIsContentLocked() throws Exception {
        WmlDocumentBuilder builder = builder(false);
        // The work item data lists title as read-only, so the title becomes content-locked even
        // though the builder's settings would leave it editable.
        builder.setWorkItemData(new WorkItemId("P", "WI-1"), "task", "open", Collections.singletonList("title"));
        String doc = convert(builder, WORK_ITEM);
        assertTrue(sdtPr("title", doc).startsWith("<w:lock w:val=\"sdtContentLocked\"/>"));
        assertFalse(doc.contains("permStart"));
    }

    @Test
    public void externalWorkItemIsReadOnly() throws Exception {
        WmlDocumentBuilder builder = builder(false);
        // The replacement drops layout=2 and makes the item external, from project Q at level 2.
        String doc = convert(builder, WORK_ITEM.replace("level=1|layout=2", "level=2|external=true|project=Q"));
        assertTrue(sdtPr("title", doc).startsWith("<w:lock w:val=\"sdtContentLocked\"/>"));
        assertFalse(doc.contains("permStart"));
        // Level 2 doubles the indent: 2 × 560 = 1120.
        assertTrue(doc, doc.contains("<w:ind w:left=\"1120\"/>"));
        assertFalse("layout 0 keeps the spacing", doc.contains("<w:spacing w:before=\"0\" w:after=\"0\"/>"));
        // The builder records the external work item, under project Q, as read-only.
        assertTrue(builder.getWorkItemSettings().isWorkItemReadOnly(new WorkItemId("Q", "WI-1")));
    }

    @Test
    public void noPageBreakKeepsTitleWithNext() throws Exception {
        String doc = convert(builder(false), WORK_ITEM.replace("layout=2\"", "layout=2\" data-no-page-break=\"true\""));
        // data-no-page-break adds keepNext to the first paragraph's properties ahead of its
        // spacing.
        assertTrue(doc, doc.contains("<w:keepNext/><w:spacing w:before=\"0\" w:after=\"0\"/>"));
    }
}
