/*
 * Interface for a heading node tied to a work item id, with settable text content.
 */
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.util.WorkItemId;

public interface IHeadingNode {

  WorkItemId getWorkItemId();

  void setContent(String content);

}
