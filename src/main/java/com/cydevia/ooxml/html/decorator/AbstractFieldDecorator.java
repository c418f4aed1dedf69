/*
 * Base for HTML symbols rendered as a field content control. Each instance owns one SdtPrWriter
 * holding the control's properties. Both constructors create it before anything else, and every
 * IWorkItemFieldNode setter except setContent forwards to it. The full constructor applies the
 * given values in a fixed order ending with setContent, which subclasses implement. Because that
 * call happens inside the superclass constructor, a subclass's setContent runs before the
 * subclass's own field initializers.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.WmlComponent;
import com.cydevia.ooxml.html.writer.SdtPrWriter;

import java.util.LinkedHashMap;

import org.docx4j.wml.STLock;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractFieldDecorator extends AbstractHtmlSymbol implements IWorkItemFieldNode {

  /**
   * Built with a null parent by createFieldInternal in both constructors, before any setter is
   * called there; subclasses read it through getFieldProperty.
   */
  private SdtPrWriter fieldProperty = null;

  public AbstractFieldDecorator(IHtmlSymbol parent, @NotNull HtmlContext context) {
    super(parent, context);
    createFieldInternal();
  }

  public AbstractFieldDecorator(IHtmlSymbol parent, String tag, String alias,
          WmlComponent.WmlComponentType type, Boolean hidden, STLock lock,
          String content, @NotNull HtmlContext context) {
    super(parent, context);
    createFieldInternal(tag, alias, type, hidden, lock, content);
  }

  SdtPrWriter getFieldProperty() {
    return fieldProperty;
  }

  /**
   * Builds the writer only when none exists, so repeated calls return the same instance.
   */
  private SdtPrWriter createFieldInternal() {
    if (fieldProperty == null) {
      fieldProperty = new SdtPrWriter(null, context);
    }
    return fieldProperty;
  }

  private void createFieldInternal(String tag, String alias,
          WmlComponent.WmlComponentType type, Boolean hidden, STLock lock,
          String content) {
    // The writer must exist first because each setter below forwards to it. setContent comes last,
    // once tag, alias, type, hidden flag and lock are already stored.
    createFieldInternal();
    setTag(tag);
    setAlias(alias);
    setType(type);
    setHidden(hidden);
    setLock(lock);
    setContent(content);
  }

  @Override
  public void setAlias(String alias) {
    fieldProperty.setAlias(alias);
  }

  @Override
  public void setHidden(Boolean hidden) {
    fieldProperty.setHidden(hidden);
  }

  @Override
  public void setLock(STLock lock) {
    fieldProperty.setLock(lock);
  }

  @Override
  public void setTag(String tag) {
    fieldProperty.setTag(tag);
  }

  @Override
  public void setType(WmlComponent.WmlComponentType type) {
    fieldProperty.setType(type);
  }

  @Override
  public void setProperties(LinkedHashMap<String, String> properties) {
    fieldProperty.setProperties(properties);
  }

}
