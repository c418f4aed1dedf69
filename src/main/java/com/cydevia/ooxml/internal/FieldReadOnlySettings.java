/*
 * Tracks which work item fields may be edited, which are read-only for a given work item type and
 * status, and whether the module home page is unlocked, and stores this in document custom
 * properties. A single private serialize(IWriter) walks the state once and emits one string per
 * entry, in this order: unlock marker, editable fields, read-only fields. Two writers receive
 * those strings: one joins them with commas, the other stores each as a numbered custom property.
 * deserialize reverses this by joining the stored strings and parsing each comma-separated item.
 */
package com.cydevia.ooxml.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.docProps.custom.Properties;
import org.docx4j.openpackaging.parts.DocPropsCustomPart;
import org.jetbrains.annotations.NotNull;

public class FieldReadOnlySettings {
	private static final String PROP_FIELDS_OLD = "Cydevia Editable Fields";
	private static final String PROP_FIELD_PREFIX = "Cydevia Field Info";
	private static final String EXTRA_SEPARATOR = "/";
	private static final String LIST_SEPARATOR = ",";
	private static final String FIELD_SEPARATOR = ".";
	private static final String WORK_ITEM = "WorkItem";
	private static final String NOT_PREFIX = "not:";
	private static final String MODULE_HOME_PAGE_CONTENT = "Module.homePageContent";
	/**
	 * A new instance starts unlocked (false), while deserialize starts from locked and unlocks
	 * only when it finds the marker.
	 */
	private boolean documentLocked;
	/**
	 * addEditableFields does not check for duplicates, so an id added twice is stored and
	 * serialized twice.
	 */
	private List<String> editableFields = new ArrayList<>();
	private List<ReadOnlyField> readOnlyFields = new ArrayList<>();

	private interface IWriter {
		void write(String string);
	}

	private static class ReadOnlyField {
		private String id;
		private String wiType;
		private String wiStatus;

		private ReadOnlyField(String id, String wiType, String wiStatus) {
			this.id = id;
			this.wiType = wiType;
			this.wiStatus = wiStatus;
		}
	}

	public void setDocumentLocked(boolean locked) {
		this.documentLocked = locked;
	}

	public void addEditableFields(String... ids) {
		for (String id : ids) {
			editableFields.add(id);
		}
	}

	public void addReadOnlyField(String id, String wiType, String wiStatus) {
		readOnlyFields.add(new ReadOnlyField(id, wiType, wiStatus));
	}

	public boolean isDocumentLocked() {
		return documentLocked;
	}

	public boolean canBeEditable(String id) {
		return editableFields.contains(id);
	}

	/**
	 * A field is editable only if its id is listed as editable and no read-only entry matches all
	 * three of id, type and status.
	 */
	public boolean isFieldEditable(String id, String wiType, String wiStatus) {
		if (!editableFields.contains(id)) {
			return false;
		}
		return !isReadOnly(id, wiType, wiStatus);
	}

	private boolean isReadOnly(String id, String wiType, String wiStatus) {
		for (ReadOnlyField field : readOnlyFields) {
			if (field.id.equals(id) && ObjectUtils.equalsWithNull(field.wiType, wiType) && ObjectUtils.equalsWithNull(field.wiStatus, wiStatus)) {
				return true;
			}
		}
		return false;
	}

	public String serialize() {
		return serialize(new StringBuilder()).toString();
	}

	/**
	 * Each entry becomes its own property: "Cydevia Field Info.1", ".2" and so on. The
	 * one-element array lets the anonymous writer advance the counter.
	 */
	public WmlDocument serialize(WmlDocument wmlDocument) {
		final int index[] = { 1 };
		serialize(new IWriter() {
			@Override
			public void write(String string) {
				wmlDocument.setCustomDocumentProperty(PROP_FIELD_PREFIX + FIELD_SEPARATOR + (index[0]++), string);
			}
		});
		return wmlDocument;
	}

	private StringBuilder serialize(final StringBuilder sb) {
		serialize(new IWriter() {
			@Override
			public void write(String string) {
				// For example, an unlocked document with editable field "title" gives
				// "Module.homePageContent,WorkItem.title".
				if (sb.length() > 0) {
					sb.append(LIST_SEPARATOR);
				}
				sb.append(string);
			}
		});
		return sb;
	}

	private void serialize(IWriter writer) {
		if (!documentLocked) {
			writer.write(MODULE_HOME_PAGE_CONTENT);
		}
		if (!editableFields.isEmpty()) {
			for (String fieldId : editableFields) {
				writer.write(WORK_ITEM + FIELD_SEPARATOR + fieldId);
			}
		}
		if (!readOnlyFields.isEmpty()) {
			for (ReadOnlyField field : readOnlyFields) {
				// With no type and no status the slashes are left out, so both read back as null.
				String extra = field.wiType == null && field.wiStatus == null ? "" : EXTRA_SEPARATOR + field.wiType + EXTRA_SEPARATOR + field.wiStatus;
				// For example, type "req", status "open" and id "x" give
				// "not:WorkItem/req/open.x".
				writer.write(NOT_PREFIX + WORK_ITEM + extra + FIELD_SEPARATOR + field.id);
			}
		}
	}

	/**
	 * A document without custom properties gives the locked, empty default. The old single
	 * property wins when present, and a RuntimeException while parsing it gives the
	 * locked, empty default. Otherwise every property whose name starts with the prefix is joined
	 * with commas in the package's property order and parsed as one string.
	 */
	public static FieldReadOnlySettings deserialize(WmlDocument wmlDocument) {
		StringBuilder sb = new StringBuilder();
		DocPropsCustomPart propsCustomPart = wmlDocument.getPackage().getDocPropsCustomPart();
		if (propsCustomPart == null) {
			return deserialize("");
		}
		List<Properties.Property> properties = propsCustomPart.getJaxbElement().getProperty();
		// This is the older form, a single property that holds the whole comma-joined string.
		String editableFields = propsCustomPart.getProperty(PROP_FIELDS_OLD);
		if (editableFields != null) {
			try {
				return deserialize(editableFields);
			} catch (RuntimeException e) {
				return deserialize("");
			}
		} else {
			for (Properties.Property prop : properties) {
				if (prop.getName().startsWith(PROP_FIELD_PREFIX)) {
					if (sb.length() > 0) {
						sb.append(LIST_SEPARATOR);
					}
					sb.append(prop.getLpwstr());
				}
			}
			return deserialize(sb.toString());
		}
	}

	public static FieldReadOnlySettings deserialize(String s) {
		FieldReadOnlySettings settings = new FieldReadOnlySettings();
		settings.setDocumentLocked(true);
		// Empty input gives a locked document with no fields.
		if (ObjectUtils.emptyString(s)) {
			return settings;
		}
		// Splitting is on every comma, so a value that contains a comma is split into separate
		// items.
		String parts[] = s.split(LIST_SEPARATOR);
		for (String part : parts) {
			if (ObjectUtils.emptyString(part)) {
				continue;
			}
			part = part.trim();
			if (part.equals(MODULE_HOME_PAGE_CONTENT)) {
				settings.setDocumentLocked(false);
			} else {
				boolean readOnly = false;
				if (part.startsWith(NOT_PREFIX)) {
					readOnly = true;
					part = StringUtils.removePrefix(part, NOT_PREFIX);
				}
				// Trace: "not:WorkItem/req/open.x" loses its prefix, and the text after the last
				// dot gives id "x". The rest, "WorkItem/req/open", splits into three parts, giving
				// type "req" and status "open".
				int lastDotIdx = part.lastIndexOf(FIELD_SEPARATOR);
				if (lastDotIdx == -1 || lastDotIdx > part.length()) {
					// An item without a dot stops parsing. Settings parsed so far are returned,
					// and later items are dropped.
					return settings;
				}
				String fieldId = part.substring(lastDotIdx + 1);
				part = part.substring(0, lastDotIdx);
				String wiType = null;
				String wiStatus = null;
				String split[] = part.split(EXTRA_SEPARATOR);
				// Only exactly three parts set type and status. "WorkItem" alone leaves both null.
				if (split.length == 3) {
					wiType = split[1];
					wiStatus = split[2];
				}
				if (readOnly) {
					settings.addReadOnlyField(fieldId, wiType, wiStatus);
				} else {
					settings.addEditableFields(fieldId);
				}
			}
		}
		return settings;
	}

	@NotNull
	public List<String> getEditableFields() {
		// Returns the internal list itself, so changes the caller makes affect this object.
		return editableFields;
	}

}
