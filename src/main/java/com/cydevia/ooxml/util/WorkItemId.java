/*
 * Identifies a work item by a project id plus an item id, and the constructor rejects either one
 * being empty. Its text form is "project/item". toString(String) drops the project when it equals
 * a given default, and fromString reverses this by splitting at the first slash. Input with no
 * slash falls back to the default project.
 */
package com.cydevia.ooxml.util;

import com.cydevia.core.util.ObjectUtils;

public class WorkItemId {
	
	private static final String PROJECT_SEPARATOR = "/";

	private String projectId;
	private String workItemId;
	
	public WorkItemId(String projectId,
					String workItemId) {
		if (ObjectUtils.emptyString(projectId)) {
			throw new IllegalArgumentException("projectId is empty");
		}
		if (ObjectUtils.emptyString(workItemId)) {
			throw new IllegalArgumentException("workItemId is empty");
		}
		this.projectId = projectId;
		this.workItemId = workItemId;
	}

	public String getWorkItemId() {
		return workItemId;
	}
	
	public static String getProjectSeparator() {
		return PROJECT_SEPARATOR;
	}
	
	public String getProjectId() {
		return projectId;
	}

	@Override
	public String toString() {
		return projectId + PROJECT_SEPARATOR + workItemId;
	}
	
	/**
	 * For ("P1","WI-1"), toString("P1") gives "WI-1" and toString("P2") gives "P1/WI-1".
	 */
	public String toString(String defaultProjectId) {
		if (projectId.equals(defaultProjectId)) {
			return workItemId;
		}
		return projectId + PROJECT_SEPARATOR + workItemId;
	}

	/**
	 * For "P2/WI-1", both parts are trimmed, giving P2 and WI-1; input with no slash is kept
	 * untrimmed with defaultProjectId. "/WI-1", or no slash with an empty default, throws
	 * IllegalArgumentException from the constructor.
	 */
	public static WorkItemId fromString(String str, String defaultProjectId) {
		if (ObjectUtils.emptyString(str)) {
			throw new IllegalArgumentException("workItemId is null");
		}
		String workItemId = str;
		String projectId = defaultProjectId;
		
		int idx = str.indexOf(PROJECT_SEPARATOR);
		if (idx >= 0) {
			projectId = str.substring(0, idx).trim();
			workItemId = str.substring(idx + 1).trim();
		}
		
		return new WorkItemId(projectId, workItemId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
		result = prime * result + ((workItemId == null) ? 0 : workItemId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// The instanceof test means any subclass instance with equal ids also compares equal.
		if (obj instanceof WorkItemId) {
			WorkItemId other = (WorkItemId) obj;
			if (ObjectUtils.equalsWithNull(projectId, other.projectId) && ObjectUtils.equalsWithNull(workItemId, other.workItemId)) {
				return true;
			}
		}
		return false;
	}

}
