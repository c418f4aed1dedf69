/*
 * Supplies style ids for headings by outline level, title, normal, caption and list paragraphs,
 * plus heading numbering and references.
 */
package com.cydevia.ooxml.wml;

import java.util.List;

public interface IStyleProvider
{

  String getHeadingParagraphStyleId(int outlineLevel);

  String getTitleParagraphStyleId();
  
  String getNormalParagraphStyleId();

  String getCaptionParagraphStyleId();
  
  String getListParagraphStyleId();

  int getNormalTextIndent();

  void addDefaultNumberingToHeadingStyles();
  
  List<StyleInspector.StyleRef> getHeadingStyleReferences();
  
}
