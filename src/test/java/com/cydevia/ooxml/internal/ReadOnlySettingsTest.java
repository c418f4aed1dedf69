/*
 * Checks that field and work item read-only settings survive a trip through a serialized string
 * and through the custom document properties of a .docx. docWithCustomProps builds a package with
 * a custom-properties part, optionally pre-filled. saveAndLoad writes that package to bytes and
 * parses it again, so the assertions read the stored properties rather than in-memory objects.
 * assertSettings holds the expectations shared by the string path, the document path and the
 * legacy single-property path.
 */
package com.cydevia.ooxml.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.junit.Test;

public class ReadOnlySettingsTest {

    /**
     * Has the same form as the string serialize() produces in the first test, but without
     * WorkItem.status. Status is therefore not in the editable list, and the "not:" entry makes it
     * read-only for type task in state open.
     */
    private static final String SERIALIZED = "Module.homePageContent,WorkItem.title,not:WorkItem/task/open.status";

    /** A document with an empty docProps/custom.xml, or with the given property XML in it. */
    private static WmlDocument docWithCustomProps(String propertiesXml) throws Exception {
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        DocPropsCustomPart custom = new DocPropsCustomPart();
        // The root declares the vt prefix because the property XML passed in uses vt:lpwstr
        // values.
        custom.unmarshal(new ByteArrayInputStream(("<Properties xmlns=\"http://schemas.openxmlformats.org/officeDocument/2006/custom-properties\" "
                + "xmlns:vt=\"http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes\">" + propertiesXml
                + "</Properties>").getBytes(StandardCharsets.UTF_8)));
        // Adding the part to the package is what lets WmlDocument.fromWmlPackage see the custom
        // properties.
        pkg.addTargetPart(custom);
        return WmlDocument.fromWmlPackage(pkg);
    }

    private static WmlDocument saveAndLoad(WmlDocument doc) throws Exception {
        // getContent() gives the saved package bytes, and reparsing them makes the checks run
        // against what was actually stored.
        return WmlDocument.fromInputStream(new ByteArrayInputStream(doc.getContent()));
    }

    /**
     * The description field was never listed, so it must come back not editable. Status is
     * read-only only for the task/open combination.
     */
    private static void assertSettings(FieldReadOnlySettings s) {
        assertFalse(s.isDocumentLocked());
        assertTrue(s.isFieldEditable("title", null, null));
        assertFalse(s.isFieldEditable("status", "task", "open"));
        assertFalse(s.isFieldEditable("description", null, null));
    }

    @Test
    public void fieldSettingsSurviveAStringAndADocument() throws Exception {
        FieldReadOnlySettings settings = new FieldReadOnlySettings();
        settings.addEditableFields("title", "status");
        settings.addReadOnlyField("status", "task", "open");
        settings.setDocumentLocked(false);
        // Module.homePageContent leads the string although it was never added. The read-only rule
        // is written as a separate "not:" entry after the editable fields.
        assertEquals("Module.homePageContent,WorkItem.title,WorkItem.status,not:WorkItem/task/open.status",
                settings.serialize());

        FieldReadOnlySettings fromString = FieldReadOnlySettings.deserialize(settings.serialize());
        assertSettings(fromString);
        // The read-only rule is scoped to type task and state open, so status in state closed
        // stays editable.
        assertTrue(fromString.isFieldEditable("status", "task", "closed"));

        WmlDocument doc = saveAndLoad(settings.serialize(docWithCustomProps("")));
        // Each entry gets its own numbered property. WorkItem.title is the second entry in the
        // string and lands in property .2.
        assertEquals("WorkItem.title", doc.getPackage().getDocPropsCustomPart().getProperty("Cydevia Field Info.2"));
        FieldReadOnlySettings fromDoc = FieldReadOnlySettings.deserialize(doc);
        // Comparing the full serialized strings checks both the set of entries and their order
        // after the document round trip.
        assertEquals(settings.serialize(), fromDoc.serialize());

        FieldReadOnlySettings anyType = new FieldReadOnlySettings();
        anyType.addEditableFields("status");
        anyType.addReadOnlyField("status", null, null);
        // A read-only rule with null type and state applies to any type, and it keeps that meaning
        // after serialization.
        assertFalse(FieldReadOnlySettings.deserialize(anyType.serialize()).isFieldEditable("status", null, null));
    }

    @Test
    public void legacyPropertyWinsAndEmptySettingsAreLocked() throws Exception {
        String fmtid = "fmtid=\"{D5CDD505-2E9C-101B-9397-08002B2CF9AE}\"";
        // The document carries both the single legacy "Cydevia Editable Fields" property and a
        // numbered "Field Info.1" entry. The assertions that follow show that only the legacy
        // value is read: "other" is not editable.
        WmlDocument doc = docWithCustomProps("<property " + fmtid + " pid=\"2\" name=\"Cydevia Editable Fields\"><vt:lpwstr>"
                + SERIALIZED + "</vt:lpwstr></property><property " + fmtid + " pid=\"3\" name=\"Cydevia Field Info.1\">"
                + "<vt:lpwstr>WorkItem.other</vt:lpwstr></property>");
        FieldReadOnlySettings legacy = FieldReadOnlySettings.deserialize(doc);
        assertSettings(legacy);
        assertFalse(legacy.canBeEditable("other"));

        // Two cases are covered, an empty custom-properties part and a package with no custom part
        // at all. Both must yield locked settings with no editable fields.
        for (WmlDocument empty : new WmlDocument[] { docWithCustomProps(""), WmlDocument.fromWmlPackage(WordprocessingMLPackage.createPackage()) }) {
            FieldReadOnlySettings none = FieldReadOnlySettings.deserialize(empty);
            assertTrue(none.isDocumentLocked());
            assertTrue(none.getEditableFields().isEmpty());
        }
    }

    @Test
    public void onlyExternalWorkItemsAreStoredAsReadOnly() throws Exception {
        // "P" is the project the settings belong to. Q/X-1 is marked external with revision 42,
        // while P/X-2 is not external.
        WorkItemReadOnlySettings settings = new WorkItemReadOnlySettings("P");
        settings.addWorkItemReference(new ModuleWorkItemReference(new WorkItemId("Q", "X-1"), 0, 1, true, "42"));
        settings.addWorkItemReference(new ModuleWorkItemReference(new WorkItemId("P", "X-2"), 0, 1, false, null));

        WmlDocument doc = docWithCustomProps("");
        settings.serialize(doc);
        doc = saveAndLoad(doc);
        // Only the external Q item is written, as a single wiki-macro string that carries its id,
        // project, external flag, level and revision.
        assertEquals("cydevia_wiki macro name=module-workitem;params=id=X-1|project=Q|external=true|level=1|revision=42",
                doc.getPackage().getDocPropsCustomPart().getProperty("Cydevia WorkItem Info.1"));

        WorkItemReadOnlySettings read = WorkItemReadOnlySettings.deserialize(doc, "P");
        assertTrue(read.isWorkItemReadOnly(new WorkItemId("Q", "X-1")));
        assertFalse(read.isWorkItemReadOnly(new WorkItemId("P", "X-2")));
        assertFalse(read.isEmpty());
        // Having no stored work item info, whether the part is empty or missing, gives empty
        // settings rather than an error.
        assertTrue(WorkItemReadOnlySettings.deserialize(docWithCustomProps(""), "P").isEmpty());
        assertTrue(WorkItemReadOnlySettings.deserialize(WmlDocument.fromWmlPackage(WordprocessingMLPackage.createPackage()), "P").isEmpty());
    }
}
