/*
 * Tests the parsing and formatting of module work-item macro strings and of project-qualified
 * work-item ids. The checks cover the default project, optional parameters, strings that are not
 * references, and round-tripping back to text.
 */
package com.cydevia.ooxml.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorkItemReferenceTest {

    private static final String PREFIX = "cydevia_wiki macro name=module-workitem;params=";

    @Test
    public void referenceRoundTrips() {
        // The project Q differs from the module project P, so toString("P") has to keep it to
        // reproduce the text exactly.
        String text = PREFIX + "id=X|project=Q|level=2";
        ModuleWorkItemReference ref = ModuleWorkItemReference.fromString(text, "P");
        assertEquals(new WorkItemId("Q", "X"), ref.getWorkItemId());
        assertEquals(2, ref.getLevel());
        assertEquals(0, ref.getLayout());
        assertFalse(ref.isExternal());
        assertEquals(text, ref.toString("P"));
    }

    @Test
    public void referenceDefaultsToModuleProject() {
        // With no project parameter, the id falls back to the module project P passed in.
        ModuleWorkItemReference ref = ModuleWorkItemReference.fromString(PREFIX + "id=X|external=true|layout=3|revision=7", "P");
        assertEquals(new WorkItemId("P", "X"), ref.getWorkItemId());
        assertTrue(ref.isExternal());
        assertEquals(3, ref.getLayout());
        assertEquals("7", ref.getRevision());
        assertEquals(PREFIX + "id=X", ModuleWorkItemReference.createHeadingRef(new WorkItemId("P", "X")));
    }

    @Test
    public void otherStringsAreNoReference() {
        assertNull(ModuleWorkItemReference.fromString("cydevia_wiki macro name=toc", "P"));
        // A reference without an id parameter is not accepted.
        assertNull(ModuleWorkItemReference.fromString(PREFIX + "level=2", "P"));
        assertNull(ModuleWorkItemReference.fromString(null, "P"));
    }

    @Test
    public void workItemIdDropsDefaultProject() {
        // The spaces around the slash are dropped, and toString leaves out the project only when
        // it equals the default.
        WorkItemId id = WorkItemId.fromString("Q / X", "P");
        assertEquals("Q", id.getProjectId());
        assertEquals("X", id.getWorkItemId());
        assertEquals("Q/X", id.toString("P"));
        assertEquals("X", WorkItemId.fromString("X", "P").toString("P"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void workItemIdNeedsProject() {
        // With no project in the text and an empty default, there is no project to use.
        WorkItemId.fromString("X", "");
    }
}
