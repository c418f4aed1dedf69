/*
 * Turns a CSS vertical-align value into a style node. The value's string is tried first as a
 * VerticalAlign and then as a SubSuperScript. The first that parses yields a node built on the
 * shared HtmlContext and given the primitive value. If neither parses, the result is null.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.css.SubSuperScript;
import com.cydevia.core.util.css.VerticalAlign;
import com.cydevia.ooxml.html.style.SubSuperScriptNode;
import com.cydevia.ooxml.html.style.VerticalAlignNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class CSSVerticalAlignParser {

    @Nullable
  private CSSValue value;
    @NotNull
  private HtmlContext context;

    /*
     * Default access modifier. Should be changed to public, if necessary.
     */
    CSSVerticalAlignParser(@NotNull HtmlContext context, @Nullable CSSValue value) {
    this.context = context;
    this.value = value;
  }

    @Nullable
  public IStyleSymbol parse() {
    CSSPrimitiveValue primitiveValue = StyleUtils.getCSSPrimitiveValue(value);
    VerticalAlign align = VerticalAlign.parse(primitiveValue.getStringValue());

    if (align != null) {
      VerticalAlignNode vAlignNode = new VerticalAlignNode(context);
      vAlignNode.setValue(primitiveValue);
      return vAlignNode;
    }

    // Reached only when VerticalAlign.parse returned null, so a string that both parsers accept
    // becomes a VerticalAlignNode, never a SubSuperScriptNode.
    SubSuperScript script = SubSuperScript.parse(primitiveValue.getStringValue());

    if (script != null) {
      SubSuperScriptNode vertAlignNode = new SubSuperScriptNode(context);
      vertAlignNode.setValue(primitiveValue);
      return vertAlignNode;
    }

    return null;
  }

}
