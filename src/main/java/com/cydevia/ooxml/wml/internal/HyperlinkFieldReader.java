/*
 * Turns a hyperlink field's instruction text into an HTML link. The constructor resolves the
 * target URL, startLink builds a span holding an anchor, addLabelText gathers the visible text,
 * and endLink writes that text into the anchor. startLink must run before endLink, because the
 * anchor element is created there.
 */
package com.cydevia.ooxml.wml.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.FieldInstruction;

import org.w3c.dom.Element;

public class HyperlinkFieldReader {

  private String url;
  private StringBuilder label;
  private Element anchorEl;

  public HyperlinkFieldReader(String instrText) {
    url = getUrl(instrText);
    label = new StringBuilder();
  }

  /**
   * Uses the instruction's argument as the URL and appends any \l switch value after '#', so
   * argument doc.html with \l sec2 gives doc.html#sec2. Null text or a missing argument leaves the
   * URL empty.
   */
  private static String getUrl(String instrText) {
    String url = "";
    if (instrText != null) {
      FieldInstruction instruction = FieldInstruction.parse(instrText);
      if (instruction != null && instruction.getArgument() != null) {
        url = instruction.getArgument();
        String anchor = instruction.getSwitch("\\l");
        if (anchor != null) {
          url += "#" + anchor;
        }
      }
    }
    return hasScriptScheme(url) ? "" : url;
  }

  /**
   * Drops spaces and control characters and lowercases the rest before checking the prefix, so "
   * JavaScript:x" is matched as javascript:x and the URL becomes empty.
   */
  private static boolean hasScriptScheme(String url) {
    StringBuilder normalized = new StringBuilder(url.length());
    for (char c : url.toCharArray()) {
      if (c > ' ') {
        normalized.append(Character.toLowerCase(c));
      }
    }
    String value = normalized.toString();
    return value.startsWith("javascript:") || value.startsWith("vbscript:") || value.startsWith("data:");
  }

  public void startLink(Element parent) {
    Element spanEl = DOMHelper.createChildElement(parent, "span");
    spanEl.setAttribute("id", "");
    spanEl.setAttribute("contenteditable", "false");

    anchorEl = DOMHelper.createChildElement(spanEl, "a");
    anchorEl.setAttribute("target", "_blank");
    anchorEl.setAttribute("class", "descriptionLink");
    anchorEl.setAttribute("href", url);
  }

  public void addLabelText(String textValue) {
    label.append(textValue);
  }

  public void endLink() {
    anchorEl.appendChild(anchorEl.getOwnerDocument().createTextNode(label.toString()));
  }
}
