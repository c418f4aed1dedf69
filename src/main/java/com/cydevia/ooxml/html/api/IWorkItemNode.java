/*
 * Interface for a node that exposes the id of the work item it belongs to.
 */
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.util.WorkItemId;

public interface IWorkItemNode {

  WorkItemId getWorkItemId();

}
