/*
 * Turns a work-item reference into a single text string and parses it back. The string is a fixed
 * prefix followed by pipe-separated name=value pairs. toString(moduleProjectId) always writes the
 * id first, then only the values that differ from their defaults; fromString reverses this and
 * fills in the defaults for anything left out. Those defaults are the module's project, external
 * false, layout 0, level 0 and revision null. Instances have no setters, and changeLevel returns
 * an adjusted copy, so a reference can be shared while each caller changes only its own copy's
 * level.
 */
package com.cydevia.ooxml.util;

import com.cydevia.core.util.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a reference in the form of a special Cydevia macro
 */
public class ModuleWorkItemReference {

	/**
	 * fromString requires the input to start with this exact text, case and spaces included; any
	 * other input yields null.
	 */
	private static final String WORKITEM_REFERENCE_PREFIX = "cydevia_wiki macro name=module-workitem;params=";
	private static final String PARAM_SEPARATOR = "|";
	/**
	 * String.split takes a regex in which a bare "|" means an empty alternation, so the pipe is
	 * escaped to split on the literal character.
	 */
	private static final String PARAM_SEPARATOR_REGEX = "\\" + PARAM_SEPARATOR;
	private static final String PARAM_VALUE_SEPARATOR = "=";
	private static final String PARAM_ID = "id";
	private static final String PARAM_PROJECT = "project";
	private static final String PARAM_EXTERNAL = "external";
	private static final String PARAM_LEVEL = "level";
	private static final String PARAM_LAYOUT = "layout";
	private static final String PARAM_REVISION = "revision";
	
	private WorkItemId workItemId;
	
	/** is a work item from another module */
	private boolean external;
	/**
	 * Layout and level use 0 to mean "not set", since toString writes them only when positive.
	 */
	private int layout;
	private int level;
	
	/**
	 * A null revision means "not set" and is left out of the serialized form.
	 */
	private String revision;

	/**
	 * There is no validation here, but toString(String) and createHeadingRef dereference
	 * workItemId, so it must be non-null for them.
	 */
	public ModuleWorkItemReference(WorkItemId workItemId, int layout, int level, boolean external, String revision) {
		this.workItemId = workItemId;
		this.layout = layout;
		this.level = level;
		this.external = external;
		this.revision = revision;
	}
	
	/**
	 * The reference is serialized against its own project, so the project param is omitted and the
	 * result is the prefix followed by "id=<work item id>".
	 */
	public static String createHeadingRef(WorkItemId workItemId) {
		return new ModuleWorkItemReference(workItemId, 0, 0, false, null).toString(workItemId.getProjectId());
	}

	public WorkItemId getWorkItemId() {
		return workItemId;
	}
	
	public boolean isExternal() {
		return external;
	}
	
	public int getLevel() {
		return level;
	}
	
	public String getRevision() {
		return revision;
	}
	
	public int getLayout() {
		return layout;
	}

	@Override
	public String toString() {
		return "ModuleWorkItemReference [workItemId=" + workItemId + ", layout=" + layout + ", level=" + level + ", external=" + external + ", revision=" + revision + "]";
	}

	/**
	 * For a work item P2/WI-1 with module project P1 and level 2, the result is the prefix
	 * followed by "id=WI-1|project=P2|level=2".
	 */
	public String toString(String moduleProjectId) {
		StringBuilder builder = new StringBuilder();
		builder.append(WORKITEM_REFERENCE_PREFIX);
		appendParam(builder, PARAM_ID, workItemId.getWorkItemId(), true);

		// If moduleProjectId is null, equals returns false, so the project is written.
		if (!workItemId.getProjectId().equals(moduleProjectId)) {
			appendParam(builder, PARAM_PROJECT, workItemId.getProjectId(), false);
		}
		if (external) {
			appendParam(builder, PARAM_EXTERNAL, String.valueOf(external), false);
		}
		// A negative layout or level is not written, so it comes back as 0 after a round trip
		// through fromString.
		if (layout > 0) {
			appendParam(builder, PARAM_LAYOUT, String.valueOf(layout), false);
		}
		if (level > 0) {
			appendParam(builder, PARAM_LEVEL, String.valueOf(level), false);
		}
		if (revision != null) {
			appendParam(builder, PARAM_REVISION, revision, false);
		}
		return builder.toString();
	}

	/**
	 * Only the first param has no separator before it, which keeps the id free of a leading pipe.
	 */
	private void appendParam(StringBuilder builder, String param, String value, boolean first) {
		if (!first) {
			builder.append(PARAM_SEPARATOR);
		}
		builder.append(param).append(PARAM_VALUE_SEPARATOR).append(value);
	}

	/**
	 * Deserializes module workitem ref.
	 * 
	 * @param workItemRef work item reference string
	 * @param moduleProjectId a default project in which work item is searched
	 * @return a workitem reference or {@code null} if reference can not be parsed
	 */
	public static ModuleWorkItemReference fromString(String workItemRef, String moduleProjectId) {
		if (workItemRef != null && workItemRef.startsWith(WORKITEM_REFERENCE_PREFIX)) {
			String paramsStr = workItemRef.substring(WORKITEM_REFERENCE_PREFIX.length());
			// When nothing follows the prefix, split yields a single empty piece; it has no "=",
			// so it is skipped, and the missing id makes the method return null.
			String[] paramSplit = paramsStr.split(PARAM_SEPARATOR_REGEX);
			Map<String, String> params = parseParams(paramSplit);
			String idStr = params.get(PARAM_ID);
			// This returns null for a missing id here, because the WorkItemId constructor would
			// throw IllegalArgumentException on it.
			if (ObjectUtils.emptyString(idStr)) {
				return null;
			}
			// A present but empty "project=" is not null, so it is used as-is and the WorkItemId
			// constructor throws; a null or empty moduleProjectId does the same when the param is
			// absent.
			String projectId = params.get(PARAM_PROJECT) != null ? params.get(PARAM_PROJECT) : moduleProjectId;
			WorkItemId workItemId = new WorkItemId(projectId, idStr);
			
			String layoutStr = params.get(PARAM_LAYOUT);
			// Integer.valueOf throws NumberFormatException for non-numeric text, and that
			// exception propagates instead of producing null.
			int layout = !ObjectUtils.emptyString(layoutStr) ? Integer.valueOf(layoutStr) : 0;
			
			String levelStr = params.get(PARAM_LEVEL);
			int level = !ObjectUtils.emptyString(levelStr) ? Integer.valueOf(levelStr) : 0;
			
			String externalStr = params.get(PARAM_EXTERNAL);
			// Boolean.valueOf yields true only for "true", ignoring case; any other text gives
			// false.
			boolean external = !ObjectUtils.emptyString(externalStr) ? Boolean.valueOf(externalStr) : false;
			
			String revisionStr = params.get(PARAM_REVISION);
			// An empty revision is normalized to null, which matches toString omitting a null
			// revision.
			String revision = !ObjectUtils.emptyString(revisionStr) ? revisionStr : null;
			
			return new ModuleWorkItemReference(workItemId, layout, level, external, revision);
		}
		return null;
	}

	public ModuleWorkItemReference changeLevel(int level) {
		return new ModuleWorkItemReference(workItemId, layout, level, external, revision);
	}

	/**
	 * Each piece is cut at its first "=", so a value may itself contain "=". Pieces with no "="
	 * are dropped, and for a repeated name the last value wins.
	 */
	private static Map<String, String> parseParams(String[] paramSplit) {
		Map<String, String> params = new HashMap<>();
		for (String paramStr : paramSplit) {
			int idx = paramStr.indexOf(PARAM_VALUE_SEPARATOR);
			if (idx >= 0) {
				String name = paramStr.substring(0, idx);
				String value = paramStr.substring(idx + 1);
				
				params.put(name, value);
			}
		}
		return params;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (external ? 1231 : 1237);
		result = prime * result + layout;
		result = prime * result + level;
		result = prime * result + ((workItemId == null) ? 0 : workItemId.hashCode());
		result = prime * result + ((revision == null) ? 0 : revision.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ModuleWorkItemReference other = (ModuleWorkItemReference) obj;
		if (external != other.external) {
			return false;
		}
		if (layout != other.layout) {
			return false;
		}
		if (level != other.level) {
			return false;
		}
		if (revision == null) {
			if (other.revision != null) {
				return false;
			}
		} else if (!revision.equals(other.revision)) {
			return false;
		}
		if (workItemId == null) {
			if (other.workItemId != null) {
				return false;
			}
		} else if (!workItemId.equals(other.workItemId)) {
			return false;
		}
		return true;
	}

}
