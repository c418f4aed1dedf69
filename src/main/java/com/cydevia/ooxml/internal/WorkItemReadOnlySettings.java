/*
 * Records external work item references as read-only and stores them as numbered custom document
 * properties. Each property value comes from the reference's toString with the project id and is
 * read back with fromString. References are keyed by WorkItemId, so a later reference for the same
 * id replaces the earlier one.
 */
package com.cydevia.ooxml.internal;

import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;

public class WorkItemReadOnlySettings {
	private static final String PROP_WI_PREFIX = "Cydevia WorkItem Info";
	private static final String FIELD_SEPARATOR = ".";
	private Map<WorkItemId, ModuleWorkItemReference> refs = new HashMap<>();
	private String projectId;

	public WorkItemReadOnlySettings(String projectId) {
		this.projectId = projectId;
	}

	public void addWorkItemReference(ModuleWorkItemReference ref) {
		// Only external references are kept, and non-external ones are ignored.
		if (ref.isExternal()) {
			refs.put(ref.getWorkItemId(), ref);
		}
	}

	public boolean isWorkItemReadOnly(WorkItemId workItemId) {
		ModuleWorkItemReference ref = refs.get(workItemId);
		if (ref != null && ref.isExternal()) {
			return true;
		}
		return false;
	}

	public boolean isEmpty() {
		return refs.isEmpty();
	}

	public void serialize(WmlDocument wmlDocument) {
		int i = 0;
		// HashMap iteration order decides the numbering. The counter also advances for skipped
		// entries, so property numbers can have gaps.
		for (WorkItemId workItemId : refs.keySet()) {
			ModuleWorkItemReference ref = refs.get(workItemId);
			if (ref.isExternal()) {
				wmlDocument.setCustomDocumentProperty(PROP_WI_PREFIX + FIELD_SEPARATOR + (i + 1), ref.toString(projectId));
			}
			i++;
		}
	}

	public static WorkItemReadOnlySettings deserialize(WmlDocument wmlDocument, String projectId) {
		DocPropsCustomPart propsCustomPart = wmlDocument.getPackage().getDocPropsCustomPart();
		if (propsCustomPart == null) {
			return new WorkItemReadOnlySettings(projectId);
		}
		List<Properties.Property> properties = propsCustomPart.getJaxbElement().getProperty();
		WorkItemReadOnlySettings settings = new WorkItemReadOnlySettings(projectId);
		for (Properties.Property prop : properties) {
			// Every matching property is stored whether its reference is external or not.
			// isWorkItemReadOnly still reports only external ones as read-only.
			if (prop.getName().startsWith(PROP_WI_PREFIX)) {
				ModuleWorkItemReference ref = ModuleWorkItemReference.fromString(prop.getLpwstr(), projectId);
				settings.refs.put(ref.getWorkItemId(), ref);
			}
		}
		return settings;
	}
}
