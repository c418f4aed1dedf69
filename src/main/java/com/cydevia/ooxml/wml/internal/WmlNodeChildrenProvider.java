/*
 * Lists the child nodes of a WML element so that a visitor can walk the tree. getChildren picks
 * the docx4j content list that matches the node's type and wraps each raw entry as a WmlNode that
 * points back at its parent. Reading the children of a body, table cell or block content control
 * also rewrites that content in place, folding adjacent tables of equal style into one. A separate
 * helper removes a paragraph from the container that holds it.
 */
package com.cydevia.ooxml.wml.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.ooxml.wml.WmlNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.docx4j.wml.Body;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtContentCell;
import org.docx4j.wml.CTSdtContentRun;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTSmartTagRun;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.CTTrackChange;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RunDel;
import org.docx4j.wml.RunIns;
import org.docx4j.wml.RunTrackChange;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jvnet.jaxb2_commons.ppp.Child;

/**
 * Provides access to children of a given WmlNode.
 */
public class WmlNodeChildrenProvider {

  /**
   * Checks the concrete type in turn and returns an empty list for any type not listed, such as a
   * text node, so leaf nodes end the walk. A null argument throws IllegalArgumentException.
   */
  public static List<WmlNode<?>> getChildren(WmlNode<?> wmlNode) {
    if (wmlNode == null) {
      throw new IllegalArgumentException("wmlNode is null");
    }

    List<Object> rawChildren = null;
    Object node = wmlNode.getNode();

    if (node instanceof Document) {
      rawChildren = getModelChildren((Document) node);
    } else if (node instanceof Body) {
      rawChildren = getModelChildren((Body) node);
    } else if (node instanceof P) {
      rawChildren = getModelChildren((P) node);
    } else if (node instanceof R) {
      rawChildren = getModelChildren((R) node);
    } else if (node instanceof Tr) {
      rawChildren = getModelChildren((Tr) node);
    } else if (node instanceof SdtBlock) {
      rawChildren = getModelChildren((SdtBlock) node);
    } else if (node instanceof SdtRun) {
      rawChildren = getModelChildren((SdtRun) node);
    } else if (node instanceof CTSdtCell) {
      rawChildren = getModelChildren((CTSdtCell) node);
    } else if (node instanceof Tbl) {
      rawChildren = getModelChildren((Tbl) node);
    } else if (node instanceof Tc) {
      rawChildren = getModelChildren((Tc) node);
    } else if (node instanceof P.Hyperlink) {
      rawChildren = getModelChildren((P.Hyperlink) node);
    } else if (node instanceof CTSimpleField) {
      rawChildren = getModelChildren((CTSimpleField) node);
    } else if (node instanceof CTSmartTagRun) {
      rawChildren = getModelChildren((CTSmartTagRun) node);
    } else if (node instanceof CTTrackChange) {
      rawChildren = getModelChildren((CTTrackChange) node);
    } else {
      return Collections.emptyList();
    }

    return wrapRawChildren(rawChildren, wmlNode);
  }

  /**
   * A null raw list also yields an empty list; otherwise the result keeps the raw order and size.
   */
  private static List<WmlNode<?>> wrapRawChildren(@Nullable List<Object> rawChildren, @NotNull WmlNode<?> parent) {
    if (rawChildren == null) {
      return Collections.emptyList();
    }

    List<WmlNode<?>> result = new ArrayList<WmlNode<?>>(rawChildren.size());
    for (Object rawChild : rawChildren) {
      result.add(WmlNode.create(rawChild, parent));
    }
    return result;
  }

  /**
   * A document has exactly one child, whatever getBody returns.
   */
  private static List<Object> getModelChildren(Document document) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.add(document.getBody());
    return modelChildren;
  }

  /**
   * Merges tables before returning, so reading a body's children changes the body's own block
   * list.
   */
  private static List<Object> getModelChildren(Body body) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(mergeTables(body.getEGBlockLevelElts()));
    return modelChildren;
  }

  private static List<Object> getModelChildren(P p) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(p.getParagraphContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(R r) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(r.getRunContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(P.Hyperlink hyperlink) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(hyperlink.getParagraphContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(Tbl table) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(table.getEGContentRowContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(Tr row) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(row.getEGContentCellContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(Tc cell) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(mergeTables(cell.getEGBlockLevelElts()));
    return modelChildren;
  }

  /**
   * Only the block form of content is read: the content is cast to SdtContentBlock, and a control
   * with no content gives no children.
   */
  private static List<Object> getModelChildren(SdtBlock sdtBlock) {
    List<Object> modelChildren = new ArrayList<Object>();
    SdtContentBlock sdtContent = (SdtContentBlock) sdtBlock.getSdtContent();
    if (sdtContent != null) {
      modelChildren.addAll(mergeTables(sdtContent.getEGContentBlockContent()));
    }
    return modelChildren;
  }

  private static List<Object> getModelChildren(SdtRun sdtRun) {
    List<Object> modelChildren = new ArrayList<Object>();
    CTSdtContentRun sdtContent = (CTSdtContentRun) sdtRun.getSdtContent();
    if (sdtContent != null) {
      modelChildren.addAll(sdtContent.getParagraphContent());
    }
    return modelChildren;
  }

  private static List<Object> getModelChildren(CTSdtCell sdtCell) {
    List<Object> modelChildren = new ArrayList<Object>();
    CTSdtContentCell sdtContent = (CTSdtContentCell) sdtCell.getSdtContent();
    if (sdtContent != null) {
      modelChildren.addAll(sdtContent.getEGContentCellContent());
    }
    return modelChildren;
  }

  private static List<Object> getModelChildren(CTSimpleField simpleField) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(simpleField.getParagraphContent());
    return modelChildren;
  }

  private static List<Object> getModelChildren(CTSmartTagRun smartTag) {
    List<Object> modelChildren = new ArrayList<Object>();
    modelChildren.addAll(smartTag.getParagraphContent());
    return modelChildren;
  }

  /**
   * Inserted and deleted runs contribute their content. A RunTrackChange contributes its content
   * only when its JAXB wrapper is named moveTo; any other name, or no wrapper, gives no children
   * from that branch.
   */
  private static List<Object> getModelChildren(CTTrackChange trackChange) {
    List<Object> modelChildren = new ArrayList<Object>();
    if (trackChange instanceof RunIns) {
      modelChildren.addAll(((RunIns) trackChange).getCustomXmlOrSmartTagOrSdt());
    }
    if (trackChange instanceof RunDel) {
      modelChildren.addAll(((RunDel) trackChange).getCustomXmlOrSmartTagOrSdt());
    }
    if (trackChange instanceof RunTrackChange && "moveTo".equals(getParentLocalName(trackChange))) {
      modelChildren.addAll(((RunTrackChange) trackChange).getAccOrBarOrBox());
    }
    return modelChildren;
  }

  /**
   * Returns the local name of the JAXBElement that wraps the child, or null when the parent is
   * something else or has no name.
   */
  @Nullable
  private static String getParentLocalName(@NotNull Child child) {
    Object parent = child.getParent();
    if (parent instanceof JAXBElement) {
      QName name = ((JAXBElement<?>) parent).getName();
      if (name != null) {
        return name.getLocalPart();
      }
    }
    return null;
  }

  /**
   * Removes the paragraph from a body, block control, block control content or table cell through
   * the list's remove(Object). Any other kind of parent is left unchanged.
   */
  public static void removeParagraphFromParent(WmlNode<P> paragraph, WmlNode<?> parent) {
    Object parentNode = parent.getNode();
    P p = paragraph.getNode();
    if (parentNode instanceof Body) {
      ((Body) parentNode).getEGBlockLevelElts().remove(p);
    } else if (parentNode instanceof SdtContentBlock) {
      ((SdtContentBlock) parentNode).getEGContentBlockContent().remove(p);
    } else if (parentNode instanceof SdtBlock) {
      ((SdtBlock) parentNode).getSdtContent().getContent().remove(p);
    } else if (parentNode instanceof Tc) {
      ((Tc) parentNode).getEGBlockLevelElts().remove(p);
    }
  }

  /**
   * Merges next table with previous table if they have same style and have no content between
   * them.
   *
   * @param blockContent
   *          content where tables should be merged. This parameter is also modified.
   * @return merged version of blockContent
   */
  private static List<Object> mergeTables(@NotNull List blockContent) {
    List<Object> result = new ArrayList<Object>(blockContent.size());
    // The last table kept in the result with nothing between it and the current element; any
    // non-table element resets it to null.
    Tbl previousTable = null;
    for (Iterator iter = blockContent.iterator(); iter.hasNext();) {
      Object blockElement = iter.next();
      // Only a JAXBElement whose value is exactly a Tbl counts as a table; anything else,
      // including a bare Tbl, goes through the non-table branch.
      Tbl table = getJAXBValue(blockElement, Tbl.class);
      if (table != null) {
        // Tables merge when ObjectUtils.equalsWithNull finds their style ids equal. For [T1 style
        // A, T2 style A, P, T3 style A] the result is [T1 with T2's rows appended, P, T3], because
        // P breaks the run.
        if (previousTable != null && ObjectUtils.equalsWithNull(getStyle(previousTable), getStyle(table))) {
          copyRowsFromTo(table, previousTable);
          // The absorbed table is removed from the source list itself, so the model keeps the
          // merge and later reads see a single table.
          iter.remove();
          blockContent.remove(blockElement);
        } else {
          result.add(blockElement);
          previousTable = table;
        }
      } else {
        result.add(blockElement);
        previousTable = null;
      }
    }
    return result;
  }

  /**
   * Only Tr entries are moved; any other row-level content of the source table goes away with it.
   */
  private static void copyRowsFromTo(Tbl source, Tbl target) {
    List<Object> targetContent = target.getEGContentRowContent();
    for (Object obj : source.getEGContentRowContent()) {
      if (obj instanceof Tr) {
        targetContent.add(obj);
      }
    }
  }

  /**
   * Compares exact classes with equals, so a value whose class is a subclass of the requested type
   * is not returned.
   */
  private static <T> T getJAXBValue(Object obj, Class<T> clazz) {
    if (obj instanceof JAXBElement) {
      JAXBElement jaxb = (JAXBElement<?>) obj;
      if (jaxb.getValue().getClass().equals(clazz)) {
        return (T) jaxb.getValue();
      }
    }
    return null;
  }

  /**
   * Returns the table's style id, or null when the table has no properties or no style.
   */
  private static String getStyle(Tbl table) {
    TblPr tblPr = table.getTblPr();
    if (tblPr != null) {
      CTTblPrBase.TblStyle tblStyle = tblPr.getTblStyle();
      if (tblStyle != null) {
        return tblStyle.getVal();
      }
    }
    return null;
  }
}
