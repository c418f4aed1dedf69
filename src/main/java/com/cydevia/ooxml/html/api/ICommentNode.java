/*
 * Interface for a comment node: its id, author, date, initials and content are set on it, it can
 * be marked ignored, it can create a child comment, and it exposes a non-null rendering context.
 */
package com.cydevia.ooxml.html.api;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;

import javax.xml.datatype.XMLGregorianCalendar;

import org.jetbrains.annotations.NotNull;

public interface ICommentNode {

  String getCommentId();

  void setCommentId(String commentId);

  void setAuthorName(String authorName);

  void setDate(XMLGregorianCalendar date);

  void setInitials(String initials);

  void setContent(IHtmlSymbol content);

  void setIgnored();

  ICommentNode createChildComment();

  @NotNull HtmlContext getContext();
}
