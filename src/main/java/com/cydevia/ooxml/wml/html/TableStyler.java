/*
 * Turns a WordprocessingML table (docx4j Tbl, Tr and Tc nodes) into HTML table, tr and th/td
 * elements styled with inline CSS. A caller makes one TableStyler per table, calls createTable
 * once, then createRow for each row and createCell for each cell of that row in document order.
 * rowIdx and columnIdx track the grid position, and trPrStyle carries the current row's
 * conditional-format string and height into its cells. Most values come from the TableStyle that
 * the document's style inspector resolves. Any background-color an element gets is copied into the
 * caller's inheritable style.
 */
package com.cydevia.ooxml.wml.html;

import com.cydevia.core.util.css.BorderStyle;
import com.cydevia.core.util.css.VerticalAlign;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.CellStyle;
import com.cydevia.ooxml.wml.TableStyle;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTCnf;
import org.docx4j.wml.CTHeight;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STVerticalJc;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;
import org.w3c.dom.Element;

public class TableStyler {

  private WmlDocument wmlDocument;
  private TableStyle tableStyle;
  /**
   * Starts at -1 so the first createRow makes it 0; createCell treats row 0 as the header row when
   * the table has one.
   */
  private int rowIdx = -1;
  /**
   * Grid column of the next cell. It is reset by each createRow and advanced by each cell's
   * gridSpan, including vertically merged cells that produce no element.
   */
  private int columnIdx = 0;
  /**
   * Stays null until createRow runs; createCell dereferences it, so calling createCell before any
   * createRow throws a NullPointerException.
   */
  private TrPrStyle trPrStyle = null;

  /**
   * Resolves the effective table style once, so each row and cell call reuses it.
   */
  public TableStyler(WmlNode<Tbl> table, WmlDocument wmlDocument) {
    this.wmlDocument = wmlDocument;
    tableStyle = wmlDocument.getStyleInspector().getTableStyle(table.getNode());
  }

  /**
   * The empty-cells and border-collapse rules are always added, so the style is never empty and
   * saveStyle always writes it to the table element.
   */
  public Element createTable(Element parentEl, CSSStyle inheritableStyle) {
    Element tableEl = DOMHelper.createChildElement(parentEl, "table");
    CSSStyle cssStyle = CSSStyle.loadFromElement(tableEl);

    cssStyle.addNewRule(new CSSStyle.Rule("empty-cells", "show"));
    cssStyle.addNewRule(new CSSStyle.Rule("border-collapse", "collapse"));
    readTableAlignment(cssStyle);
    readTableWidth(cssStyle);
    readShading(tableStyle.getTableShading(), cssStyle);
    saveStyle(tableEl, cssStyle, inheritableStyle);

    return tableEl;
  }

  /**
   * rowIdx is advanced and the row properties are read before any cell of this row is created;
   * createCell relies on both.
   */
  public Element createRow(WmlNode<Tr> row, Element parentEl, CSSStyle inheritableStyle) {
    rowIdx++;
    trPrStyle = getTrPrStyle(row);
    columnIdx = 0;
    Element rowEl = DOMHelper.createChildElement(parentEl, "tr");
    CSSStyle cssStyle = CSSStyle.loadFromElement(rowEl);
    saveStyle(rowEl, cssStyle, inheritableStyle);
    return rowEl;
  }

  public boolean hasMergedCells() {
    return tableStyle.hasAnyMergedCells();
  }

  public boolean hasHeaderRow() {
    return tableStyle.hasHeaderRow();
  }

  /**
   * A missing alignment is treated as LEFT. CENTER gives auto margins on both sides, RIGHT pushes
   * the table right with an auto left margin, and every other value pins the table to the left
   * with a 0px left margin.
   */
  private void readTableAlignment(CSSStyle cssStyle) {
    JcEnumeration alignment = tableStyle.getTableAlignment();
    String margin;
    if (alignment == null) {
      alignment = JcEnumeration.LEFT;
    }
    switch (alignment) {
      case CENTER:
        margin = "auto";
        break;
      case RIGHT:
        margin = "auto 0px auto auto";
        break;
      default:
        margin = "auto auto auto 0px";
    }
    cssStyle.addNewRule(new CSSStyle.Rule("margin", margin));
  }

  private void readTableWidth(CSSStyle cssStyle) {
    String width = null;
    TblWidth tableWidth = tableStyle.getTableWidth();

    if (tableWidth != null) {
      width = wml2htmlSize(tableWidth.getW(), tableWidth.getType());
    }
    if (width != null) {
      cssStyle.addNewRule(new CSSStyle.Rule("width", width));
    }
  }

  /**
   * Builds a CSS border shorthand from a Word border. sz is in eighths of a point; a missing sz
   * means 1pt. When the width text comes out exactly "1pt", it becomes "1px". For example, a
   * border with no sz, val SINGLE and no color yields "1px solid " followed by black in RGB form.
   * DOUBLE is drawn as solid, and any value not listed (or a null val) also falls back to solid.
   */
  private String toCssBorderStyle(CTBorder border) {
    String width = null;
    BigInteger sz = border.getSz();

    if (sz != null) {
      width = UnitConverter.eighthsOfPoint2pt(sz.intValue()) + "pt";
    } else {
      width = "1pt";
    }
    if ("1pt".equals(width)) {
      width = "1px";
    }

    BorderStyle borderStyle = null;
    STBorder val = border.getVal();

    if (val != null) {
      switch (val) {

        case NIL:
        case NONE:
          borderStyle = BorderStyle.NONE;
          break;

        case SINGLE:
        case THICK:
          borderStyle = BorderStyle.SOLID;
          break;

        case DOUBLE:
          borderStyle = BorderStyle.SOLID;
          break;

        case DOTTED:
          borderStyle = BorderStyle.DOTTED;
          break;

        case DASHED:
        case DOT_DASH:
        case DOT_DOT_DASH:
        case DASH_SMALL_GAP:
          borderStyle = BorderStyle.DASHED;
          break;

        case OUTSET:
          borderStyle = BorderStyle.OUTSET;
          break;

        case INSET:
          borderStyle = BorderStyle.INSET;
          break;

        default:
      }
    }

    if (borderStyle == null) {
      borderStyle = BorderStyle.SOLID;
    }

    Color color = Styler.parseColor(border.getColor(), border.getThemeColor());

    if (color == null) {
      color = Color.BLACK;
    }
    return width + " " + borderStyle.getValue() + " " + HTMLColorParser.toRGB(color);
  }

  /**
   * Skips elements that end up with no rules, so neither the attribute nor the inheritable style
   * is touched for them.
   */
  private void saveStyle(Element element, CSSStyle cssStyle, CSSStyle inheritableStyle) {
    if (!cssStyle.getRules().isEmpty()) {
      saveInheritableStyle(cssStyle, inheritableStyle);
      cssStyle.saveToElement(element);
    }
  }

  /**
   * Only background-color is passed on to the inheritable style; other rules stay on the element
   * alone.
   */
  private void saveInheritableStyle(CSSStyle newStyle, CSSStyle inheritableStyle) {
    CSSStyle.Rule bgColorRule = newStyle.getRule(CSSEnum.BACKGROUND_COLOR.getProperty());
    if (bgColorRule != null) {
      inheritableStyle.setRule(bgColorRule);
    }
  }

  /**
   * Only "dxa" (converted to points) and "pct" (converted to percent) are understood. A null value
   * or any other type, such as "auto", gives null, and every caller then adds no rule.
   */
  public static String wml2htmlSize(BigInteger value, String type) {
    if (value != null) {
      if ("dxa".equals(type)) {
        return UnitConverter.dxa2pt(value.intValue()) + "pt";
      } else if ("pct".equals(type)) {
        return UnitConverter.pct2percent(value.intValue()) + "%";
      }
    }
    return null;
  }

  /**
   * Returns null for a cell that continues a vertical merge, because the cell that starts the
   * merge covers it through rowspan. The column index still advances by gridSpan in that case. For
   * example, a cell with gridSpan 2 at column 0 gets colspan="2", and the next cell is placed at
   * column 2.
   */
  public Element createCell(WmlNode<Tc> cell, Element parentEl, CSSStyle inheritableStyle) {
    Element cellEl = null;
    int gridSpan = tableStyle.getGridSpan(cell);

    // skip merge continuation cell
    if (!isVMergeContinuation(cell)) {
      if (tableStyle.hasHeaderRow() && rowIdx == 0) {
        // Cells of the first row become th only when the table style reports a header row.
        cellEl = DOMHelper.createChildElement(parentEl, "th");
      } else {
        cellEl = DOMHelper.createChildElement(parentEl, "td");
      }
      CSSStyle cssStyle = CSSStyle.loadFromElement(cellEl);

      int rowSpan = tableStyle.getRowSpan(cell);
      // The cell's position and spans, together with the row, cell and first-paragraph cnfStyle
      // strings, let the table style pick the conditional formatting that applies to this cell.
      CellStyle.CellCoordinates cellCoord = new CellStyle.CellCoordinates(rowIdx, columnIdx, rowSpan, gridSpan);
      CellStyle cellStyle = tableStyle.getCellStyle(cell.getNode(), trPrStyle.ctCnfValue, getTcPrCnfStyle(cell),
          getPPrCnfStyle(cell), cellCoord);

      if (gridSpan > 1) {
        cellEl.setAttribute("colspan", String.valueOf(gridSpan));
      }
      if (rowSpan > 1) {
        cellEl.setAttribute("rowspan", String.valueOf(rowSpan));
      }

      readCellAlignment(cell, cssStyle, cellStyle);
      readCellWidth(cell, cssStyle, cellStyle);
      readCellBorder(cell, cssStyle, cellStyle);
      readCellPadding(cell, cssStyle, cellStyle);
      readShading(cellStyle.getShading(), cssStyle);
      setCellHeight(cssStyle);

      if (cellStyle.isBold()) {
        cssStyle.addNewRule(new CSSStyle.Rule("font-weight", "bolder"));
      }
      if (cellEl.getTagName().equals("th")) {
        // Header cells are left-aligned explicitly; otherwise browsers would use their default
        // centering for th.
        cssStyle.addNewRule(new CSSStyle.Rule("text-align", "left"));
      }
      saveStyle(cellEl, cssStyle, inheritableStyle);
    }
    columnIdx += gridSpan;
    return cellEl;
  }

  /**
   * Only the fill or theme color is used. If neither parses to a color, no background rule is
   * added.
   */
  private void readShading(CTShd shading, CSSStyle cssStyle) {
    Color color;

    if (shading != null) {
      color = Styler.parseColor(shading.getFill(), shading.getThemeColor());
      if (color != null) {
        cssStyle.addNewRule(new CSSStyle.Rule("background-color", HTMLColorParser.toRGB(color)));
      }
    }
  }

  /**
   * BOTH is shown as middle. A null or unmapped alignment falls back to top, so every cell gets a
   * vertical-align rule.
   */
  private void readCellAlignment(WmlNode<Tc> cell, CSSStyle cssStyle, CellStyle cellStyle) {
    STVerticalJc alignment = cellStyle.getCellAlignment();
    VerticalAlign valign = null;
    if (alignment != null) {
      switch (alignment) {
        case TOP:
          valign = VerticalAlign.TOP;
          break;
        case CENTER:
        case BOTH:
          valign = VerticalAlign.MIDDLE;
          break;
        case BOTTOM:
          valign = VerticalAlign.BOTTOM;
          break;
        default:
      }
    }
    if (valign == null) {
      valign = VerticalAlign.TOP;
    }
    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.VERTICAL_ALIGN.getProperty(), valign.getValue()));
  }

  private void readCellWidth(WmlNode<Tc> cell, CSSStyle cssStyle, CellStyle cellStyle) {
    String width = null;
    TblWidth cellWidth = cellStyle.getCellWidth();

    if (cellWidth != null) {
      width = wml2htmlSize(cellWidth.getW(), cellWidth.getType());
    }
    if (width != null) {
      cssStyle.addNewRule(new CSSStyle.Rule("width", width));
    }
  }

  /**
   * Each side is emitted on its own, so a cell can carry borders on only some sides and inherit
   * nothing for the rest.
   */
  private void readCellBorder(WmlNode<Tc> cell, CSSStyle cssStyle, CellStyle cellStyle) {
    CellStyle.CellBorderStyle bordersStyle = cellStyle.getCellBorders();
    if (bordersStyle != null) {
      CTBorder b;

      b = bordersStyle.top;

      if (b != null) {
        cssStyle.addNewRule(new CSSStyle.Rule("border-top", toCssBorderStyle(b)));
      }
      b = bordersStyle.bottom;

      if (b != null) {
        cssStyle.addNewRule(new CSSStyle.Rule("border-bottom", toCssBorderStyle(b)));
      }
      b = bordersStyle.left;

      if (b != null) {
        cssStyle.addNewRule(new CSSStyle.Rule("border-left", toCssBorderStyle(b)));
      }
      b = bordersStyle.right;

      if (b != null) {
        cssStyle.addNewRule(new CSSStyle.Rule("border-right", toCssBorderStyle(b)));
      }
    }
  }

  /**
   * Word cell margins map to CSS padding. A side whose width has an unsupported type or no value
   * gets no padding rule.
   */
  private void readCellPadding(WmlNode<Tc> cell, CSSStyle cssStyle, CellStyle cellStyle) {
    TblWidth w;
    String size;
    CellStyle.CellMarginStyle cellMargin = cellStyle.getCellMargin();

    if (cellMargin != null) {
      if (cellMargin.top != null) {
        w = cellMargin.top;
        if (w != null) {
          size = wml2htmlSize(w.getW(), w.getType());
          if (size != null) {
            cssStyle.addNewRule(new CSSStyle.Rule("padding-top", size));
          }
        }
      }
      if (cellMargin.bottom != null) {
        w = cellMargin.bottom;
        if (w != null) {
          size = wml2htmlSize(w.getW(), w.getType());
          if (size != null) {
            cssStyle.addNewRule(new CSSStyle.Rule("padding-bottom", size));
          }
        }
      }
      if (cellMargin.left != null) {
        w = cellMargin.left;
        if (w != null) {
          size = wml2htmlSize(w.getW(), w.getType());
          if (size != null) {
            cssStyle.addNewRule(new CSSStyle.Rule("padding-left", size));
          }
        }
      }
      if (cellMargin.right != null) {
        w = cellMargin.right;
        if (w != null) {
          size = wml2htmlSize(w.getW(), w.getType());
          if (size != null) {
            cssStyle.addNewRule(new CSSStyle.Rule("padding-right", size));
          }
        }
      }
    }
  }

  /**
   * The row height is read as dxa (twentieths of a point) and set on every cell of the row, not on
   * the tr element.
   */
  private void setCellHeight(CSSStyle cssStyle) {
    BigInteger cellHeight = trPrStyle.ctHeightValue;
    String height = null;

    if (cellHeight != null) {
      height = wml2htmlSize(cellHeight, "dxa");
    }
    if (height != null) {
      cssStyle.addNewRule(new CSSStyle.Rule("height", height));
    }
  }

  /**
   * A vMerge element with val "continue" or with no val marks a continuation cell. Any other
   * value, such as "restart", begins a new merged block.
   */
  private boolean isVMergeContinuation(WmlNode<Tc> cell) {
    TcPrInner.VMerge vMerge = getVMerge(cell);
    if (vMerge != null && ("continue".equals(vMerge.getVal()) || vMerge.getVal() == null)) {
      return true;
    }
    return false;
  }

  private TcPrInner.VMerge getVMerge(WmlNode<Tc> cell) {
    TcPr tcPr = cell.getNode().getTcPr();
    return tcPr != null ? tcPr.getVMerge() : null;
  }

  /**
   * Scans the row properties for the conditional-format and height entries. If either appears more
   * than once, the last one wins. When the row has no properties, both fields stay null.
   */
  private TrPrStyle getTrPrStyle(WmlNode<Tr> row) {
    TrPrStyle rowStyle = new TrPrStyle();
    TrPr trPr = row.getNode().getTrPr();

    if (trPr != null) {
      for (JAXBElement<?> prop : trPr.getCnfStyleOrDivIdOrGridBefore()) {
        if (prop.getValue() instanceof CTCnf) {
          rowStyle.ctCnfValue = ((CTCnf) prop.getValue()).getVal();
        }
        if (prop.getValue() instanceof CTHeight) {
          rowStyle.ctHeightValue = ((CTHeight) prop.getValue()).getVal();
        }
      }
      return rowStyle;
    } else {
      return rowStyle;
    }
  }

  private String getTcPrCnfStyle(WmlNode<Tc> cell) {
    TcPr tcPr = cell.getNode().getTcPr();
    return tcPr != null ? getCnfStyleStr(tcPr.getCnfStyle()) : null;
  }

  /**
   * Visits the cell's content and returns the cnfStyle of the first paragraph that has one, or
   * null if no paragraph has one.
   */
  private String getPPrCnfStyle(WmlNode<Tc> cell) {
    CnfStyleVisitor visitor = new CnfStyleVisitor();
    wmlDocument.acceptVisitor(cell, visitor);
    return visitor.getCnfStyleStr();
  }

  private static String getCnfStyleStr(CTCnf cnfStyle) {
    return cnfStyle != null ? cnfStyle.getVal() : null;
  }

  private static class CnfStyleVisitor extends AbstractWmlVisitor {
    private String cnfStyleStr = null;

    @Override
    public boolean startParagraph(WmlNode<P> paragraph) {
      PPr pPr;

      // Once a value is found, later paragraphs are ignored, so the first match is kept.
      if (cnfStyleStr == null) {
        pPr = paragraph.getNode().getPPr();
        if (pPr != null) {
          cnfStyleStr = TableStyler.getCnfStyleStr(pPr.getCnfStyle());
        }
      }
      return false;
    }

    public String getCnfStyleStr() {
      return cnfStyleStr;
    }
  }

  /**
   * Per-row values read by createRow and used by each createCell of that row; either field is null
   * when the row does not define it.
   */
  private static class TrPrStyle {
    public String ctCnfValue;
    public BigInteger ctHeightValue;
  }
}
