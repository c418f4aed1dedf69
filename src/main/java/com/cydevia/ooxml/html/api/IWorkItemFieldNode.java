/*
 * Interface for a node standing for one field of a referenced work item, whose content control
 * settings (tag, alias, component type, hidden flag, lock, extra properties) and text content can
 * be set.
 */
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.util.ModuleWorkItemReference;

import java.util.LinkedHashMap;

import org.docx4j.wml.STLock;

public interface IWorkItemFieldNode {

  ModuleWorkItemReference getWorkItemReference();

  String getField();

  void setTag(String tag);

  void setAlias(String alias);

  void setType(WmlComponent.WmlComponentType type);

  void setHidden(Boolean hidden);

  void setLock(STLock lock);

  void setProperties(LinkedHashMap<String, String> properties);

  void setContent(String content);
}
