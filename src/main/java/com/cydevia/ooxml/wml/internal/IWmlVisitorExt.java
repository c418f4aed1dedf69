/*
 * Adds start and end callbacks for tracked-change nodes to the WML visitor contract.
 */
package com.cydevia.ooxml.wml.internal;

import com.cydevia.ooxml.wml.IWmlVisitor;
import com.cydevia.ooxml.wml.WmlNode;

import org.docx4j.wml.CTTrackChange;

public interface IWmlVisitorExt extends IWmlVisitor {

  boolean startTrackChange(WmlNode<CTTrackChange> trackChange);
  void endTrackChange(WmlNode<CTTrackChange> trackChange);
}
