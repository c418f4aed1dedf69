/*
 * Resolves the effective formatting of one table cell by searching ordered lists of property
 * sources and keeping the first value found for each attribute. Each list starts with the cell's
 * own or the table's own properties, when present. It then adds, for each style from the table
 * style's hierarchy, the conditional blocks that the cell's cnfStyle flags select, sorted by
 * precedence, followed by that style's unconditional properties. The three lists are built lazily,
 * cached in fields, and shared by the public getters. For borders, the cell's position decides
 * whether an outer edge or an inside edge of a row, column or table block applies.
 */
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTTblCellMar;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.CTTblStylePr;
import org.docx4j.wml.CTVerticalJc;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STTblStyleOverrideType;
import org.docx4j.wml.STVerticalJc;
import org.docx4j.wml.Style;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcMar;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;

public class CellStyle {

    private Tc cell;
    private CnfStyle trPrCnfStyle;
    private CnfStyle tcPrCnfStyle;
    private CnfStyle pPrCnfStyle;
    private CellCoordinates cellCoord;
    private TableStyle tableStyle;

    /**
     * Lazily built source lists, null until the matching private getter first runs; after that
     * every getter reads the same cached list.
     */
    private List<TcPrInfo> tcPrHierarchy;
    private List<RPr> rPrHierarchy;
    private List<CTTblPrBase> tblPrHierarchy;

    /**
     * The three cnfStyle strings are parsed up front; a null or wrongly sized string yields a
     * CnfStyle that matches no conditional type.
     */
    public CellStyle(Tc cell,
            String trPrCnfStyleStr,
            String tcPrCnfStyleStr,
            String pPrCnfStyleStr,
            CellCoordinates cellCoord,
            TableStyle tableStyle)
    {
        this.cell = cell;
        this.trPrCnfStyle = CnfStyle.fromString(trPrCnfStyleStr);
        this.tcPrCnfStyle = CnfStyle.fromString(tcPrCnfStyleStr);
        this.pPrCnfStyle = CnfStyle.fromString(pPrCnfStyleStr);
        this.cellCoord = cellCoord;
        this.tableStyle = tableStyle;
    }

    /**
     * Each side keeps the first non-null border found, so cell-level sources outrank table-level
     * ones, and earlier entries in each list outrank later ones. A null border from a source
     * leaves that side open for later sources.
     */
    public CellBorderStyle getCellBorders() {
        CellBorderStyle borderStyle = new CellBorderStyle();
        for (TcPrInfo tcPrInfo : getTcPrHierarchy()) {
            TcPrInner.TcBorders borders = tcPrInfo.tcPr.getTcBorders();
            if (borders != null) {
                if (tcPrInfo.type == CellAreaType.CELL) {
                    borderStyle.checkTop(borders.getTop());
                    borderStyle.checkBottom(borders.getBottom());
                    borderStyle.checkLeft(borders.getLeft());
                    borderStyle.checkRight(borders.getRight());
                } else if (tcPrInfo.type == CellAreaType.ROW) {
                    borderStyle.checkTop(borders.getTop());
                    borderStyle.checkBottom(borders.getBottom());
                    if (isFirstColumn()) {
                        borderStyle.checkLeft(borders.getLeft());
                    }
                    if (isLastColumn()) {
                        borderStyle.checkRight(borders.getRight());
                    }
                    if (!isFirstColumn()) {
                        borderStyle.checkLeft(borders.getInsideV());
                    }
                    if (!isLastColumn()) {
                        borderStyle.checkRight(borders.getInsideV());
                    }
                } else if (tcPrInfo.type == CellAreaType.COLUMN) {
                    if (isFirstRow()) {
                        borderStyle.checkTop(borders.getTop());
                    }
                    if (isLastRow()) {
                        borderStyle.checkBottom(borders.getBottom());
                    }
                    borderStyle.checkLeft(borders.getLeft());
                    borderStyle.checkRight(borders.getRight());
                    if (!isFirstRow()) {
                        borderStyle.checkTop(borders.getInsideH());
                    }
                    if (!isLastRow()) {
                        borderStyle.checkBottom(borders.getInsideH());
                    }
                }
            }
        }
        // Table-level borders are position-dependent on all four sides. A cell in the middle of
        // the table takes insideH and insideV on every side, while a corner cell takes two outer
        // edges and two inside edges.
        for (CTTblPrBase tblPr : getTblPrHierarchy()) {
            TblBorders borders = tblPr.getTblBorders();
            if (borders != null) {
                if (isFirstRow()) {
                    borderStyle.checkTop(borders.getTop());
                }
                if (isLastRow()) {
                    borderStyle.checkBottom(borders.getBottom());
                }
                if (isFirstColumn()) {
                    borderStyle.checkLeft(borders.getLeft());
                }
                if (isLastColumn()) {
                    borderStyle.checkRight(borders.getRight());
                }
                if (!isFirstRow()) {
                    borderStyle.checkTop(borders.getInsideH());
                }
                if (!isLastRow()) {
                    borderStyle.checkBottom(borders.getInsideH());
                }
                if (!isFirstColumn()) {
                    borderStyle.checkLeft(borders.getInsideV());
                }
                if (!isLastColumn()) {
                    borderStyle.checkRight(borders.getInsideV());
                }
            }
        }
        return borderStyle;
    }

    private boolean isFirstRow() {
        if (cellCoord.getRowIdx() == 0) {
            return true;
        }
        return false;
    }

    private boolean isLastRow() {
        // Spans are included, so a cell at row 3 spanning 2 rows in a 5-row table ends at index 4
        // and counts as the last row.
        if (cellCoord.getLastRowIdx() == tableStyle.rowsCount - 1) {
            return true;
        }
        return false;
    }

    private boolean isFirstColumn() {
        if (cellCoord.getColumnIdx() == 0) {
            return true;
        }
        return false;
    }

    private boolean isLastColumn() {
        if (cellCoord.getLastColumnIdx() == tableStyle.columnsCount - 1) {
            return true;
        }
        return false;
    }

    /**
     * Margins are resolved per side independently. For example, top may come from the cell's tcMar
     * while left falls through to a table-level tblCellMar. A side nobody sets stays null.
     */
    public CellMarginStyle getCellMargin() {
        CellMarginStyle marginStyle = new CellMarginStyle();
        for (TcPrInfo tcPrInfo : getTcPrHierarchy()) {
            TcMar mar = tcPrInfo.tcPr.getTcMar();
            if (mar != null) {
                if (mar.getTop() != null && marginStyle.top == null) {
                    marginStyle.top = mar.getTop();
                }
                if (mar.getBottom() != null && marginStyle.bottom == null) {
                    marginStyle.bottom = mar.getBottom();
                }
                if (mar.getLeft() != null && marginStyle.left == null) {
                    marginStyle.left = mar.getLeft();
                }
                if (mar.getRight() != null && marginStyle.right == null) {
                    marginStyle.right = mar.getRight();
                }
            }
        }
        for (CTTblPrBase tblPr : getTblPrHierarchy()) {
            CTTblCellMar mar = tblPr.getTblCellMar();
            if (mar != null) {
                if (mar.getTop() != null && marginStyle.top == null) {
                    marginStyle.top = mar.getTop();
                }
                if (mar.getBottom() != null && marginStyle.bottom == null) {
                    marginStyle.bottom = mar.getBottom();
                }
                if (mar.getLeft() != null && marginStyle.left == null) {
                    marginStyle.left = mar.getLeft();
                }
                if (mar.getRight() != null && marginStyle.right == null) {
                    marginStyle.right = mar.getRight();
                }
            }
        }
        return marginStyle;
    }

    /**
     * Returns the first vAlign in the cell-property hierarchy, or null when none is set.
     * Table-level properties are not consulted.
     */
    public STVerticalJc getCellAlignment() {
        for (TcPrInfo tcPrInfo : getTcPrHierarchy()) {
            CTVerticalJc vAlign = tcPrInfo.tcPr.getVAlign();
            if (vAlign != null) {
                return vAlign.getVal();
            }
        }
        return null;
    }

    public TblWidth getCellWidth() {
        for (TcPrInfo tcPrInfo : getTcPrHierarchy()) {
            TblWidth width = tcPrInfo.tcPr.getTcW();
            if (width != null) {
                return width;
            }
        }
        return null;
    }

    /**
     * The order is the cell's own tcPr, then for each style its selected conditional tcPr blocks
     * in precedence order, then the style's plain tcPr. A conditional block applies when either
     * the row's or the cell's cnfStyle flags its type.
     */
    private List<TcPrInfo> getTcPrHierarchy() {
        if (tcPrHierarchy == null) {
            tcPrHierarchy = new ArrayList<TcPrInfo>();
            TcPr tcPr = this.cell.getTcPr();
            if (tcPr != null) {
                tcPrHierarchy.add(new TcPrInfo(tcPr, CellAreaType.CELL));
            }

            List<Style> styles = tableStyle.getStylesHierarchy();
            for (Style style : styles) {
                List<CTTblStylePr> tblStylePr = getSortedConditionalStyles(style.getTblStylePr());
                for (CTTblStylePr stylePr : tblStylePr) {
                    if (trPrCnfStyle.isApplied(stylePr.getType()) || tcPrCnfStyle.isApplied(stylePr.getType())) {
                        TcPr nextTcPr = stylePr.getTcPr();
                        if (nextTcPr != null) {
                            CellAreaType type;
                            // The area type tells getCellBorders how to interpret the block's
                            // edges. Corner types and any other type fall to CELL, so their four
                            // borders are used as given.
                            switch (stylePr.getType()) {
                                case FIRST_ROW:
                                case LAST_ROW:
                                case BAND_1_HORZ:
                                case BAND_2_HORZ:
                                    type = CellAreaType.ROW;
                                    break;
                                case FIRST_COL:
                                case LAST_COL:
                                case BAND_1_VERT:
                                case BAND_2_VERT:
                                    type = CellAreaType.COLUMN;
                                    break;
                                default:
                                    type = CellAreaType.CELL;
                            }
                            tcPrHierarchy.add(new TcPrInfo(nextTcPr, type));
                        }
                    }
                }
                TcPr nextTcPr = style.getTcPr();
                if (nextTcPr != null) {
                    tcPrHierarchy.add(new TcPrInfo(nextTcPr, CellAreaType.CELL));
                }
            }
        }
        return tcPrHierarchy;
    }

    /**
     * Order mirrors the cell-property list, starting with the table's own tblPr. Here only the
     * cell's cnfStyle selects conditional blocks; the row's flags are not consulted.
     */
    private List<CTTblPrBase> getTblPrHierarchy() {
        if (tblPrHierarchy == null) {
            tblPrHierarchy = new ArrayList<CTTblPrBase>();
            TblPr tblPr = tableStyle.getTable().getTblPr();
            if (tblPr != null) {
                tblPrHierarchy.add(tblPr);
            }

            List<Style> styles = tableStyle.getStylesHierarchy();
            for (Style style : styles) {
                List<CTTblStylePr> tblStylePr = getSortedConditionalStyles(style.getTblStylePr());
                for (CTTblStylePr stylePr : tblStylePr) {
                    if (tcPrCnfStyle.isApplied(stylePr.getType())) {
                        CTTblPrBase nextTblPr = stylePr.getTblPr();
                        if (nextTblPr != null) {
                            tblPrHierarchy.add(nextTblPr);
                        }
                    }
                }
                CTTblPrBase nextTblPr = style.getTblPr();
                if (nextTblPr != null) {
                    tblPrHierarchy.add(nextTblPr);
                }
            }
        }
        return tblPrHierarchy;
    }

    /**
     * Built only from table styles; the order is each style's selected conditional rPr blocks,
     * then its plain rPr. A block is selected when the paragraph, cell or row cnfStyle flags its
     * type.
     */
    private List<RPr> getRPrHierarchy() {
        if (rPrHierarchy == null) {
            rPrHierarchy = new ArrayList<RPr>();
            List<Style> styles = tableStyle.getStylesHierarchy();
            for (Style style : styles) {
                List<CTTblStylePr> tblStylePr = getSortedConditionalStyles(style.getTblStylePr());
                for (CTTblStylePr stylePr : tblStylePr) {
                    if (pPrCnfStyle.isApplied(stylePr.getType())
                            || tcPrCnfStyle.isApplied(stylePr.getType())
                            || trPrCnfStyle.isApplied(stylePr.getType())) {
                        RPr nextRPr = stylePr.getRPr();
                        if (nextRPr != null) {
                            rPrHierarchy.add(nextRPr);
                        }
                    }
                }
                RPr nextRPr = style.getRPr();
                if (nextRPr != null) {
                    rPrHierarchy.add(nextRPr);
                }
            }
        }
        return rPrHierarchy;
    }

    /**
     * Returns a sorted copy so the style's own list is not reordered; a null input gives an empty
     * list. Collections.sort is stable, so blocks with equal rank keep their document order.
     */
    private List<CTTblStylePr> getSortedConditionalStyles(List<CTTblStylePr> styles) {
        List<CTTblStylePr> result = new ArrayList<CTTblStylePr>();
        if (styles != null) {
            result.addAll(styles);
            Collections.sort(result, new Comparator<CTTblStylePr>() {
                @Override
                public int compare(CTTblStylePr s1, CTTblStylePr s2) {
                    // Subtraction is safe here because ranks only range from 1 to 7.
                    return getOrder(s1) - getOrder(s2);
                }

                // lower value means higher precedence in the hierarchy
                private int getOrder(CTTblStylePr style) {
                    // Because resolution takes the first value found, a lower rank wins. For
                    // example, a corner block (1) outranks first row (2), which outranks first
                    // column (3), horizontal bands (4), vertical bands (5) and the whole table
                    // (6). Types not listed rank 7.
                    switch (style.getType()) {
                        case WHOLE_TABLE:
                            return 6;
                        case FIRST_ROW:
                        case LAST_ROW:
                            return 2;
                        case FIRST_COL:
                        case LAST_COL:
                            return 3;
                        case BAND_1_VERT:
                        case BAND_2_VERT:
                            return 5;
                        case BAND_1_HORZ:
                        case BAND_2_HORZ:
                            return 4;
                        case NE_CELL:
                        case NW_CELL:
                        case SE_CELL:
                        case SW_CELL:
                            return 1;
                    }
                    return 7;
                }
            });
        }
        return result;
    }

    /**
     * The first rPr that sets bold decides, even if it sets it to false. If no style sets bold,
     * the result is false.
     */
    public boolean isBold() {
        for (RPr rPr : getRPrHierarchy()) {
            BooleanDefaultTrue b = rPr.getB();
            if (b != null) {
                return b.isVal();
            }
        }
        return false;
    }

    /**
     * Cell-level shading from any source in the cell-property list wins over any table-level
     * shading.
     */
    public CTShd getShading() {
        for (TcPrInfo tcPrInfo : getTcPrHierarchy()) {
            CTShd shd = tcPrInfo.tcPr.getShd();
            if (shd != null) {
                return shd;
            }
        }
        for (CTTblPrBase tblPr : getTblPrHierarchy()) {
            CTShd shd = tblPr.getShd();
            if (shd != null) {
                return shd;
            }
        }
        return null;
    }

    /**
     * Parsed form of a cnfStyle flag string: the set of conditional formatting types marked as
     * applying to a row, cell or paragraph.
     */
    private static class CnfStyle {

        private static final int TYPES_COUNT = 12;
        /**
         * Position i of the flag string maps to TYPES[i], so this order must match the string
         * layout.
         */
        private static final STTblStyleOverrideType[] TYPES = new STTblStyleOverrideType[] {
            STTblStyleOverrideType.FIRST_ROW,
            STTblStyleOverrideType.LAST_ROW,
            STTblStyleOverrideType.FIRST_COL,
            STTblStyleOverrideType.LAST_COL,
            STTblStyleOverrideType.BAND_1_VERT,
            STTblStyleOverrideType.BAND_2_VERT,
            STTblStyleOverrideType.BAND_1_HORZ,
            STTblStyleOverrideType.BAND_2_HORZ,
            STTblStyleOverrideType.NE_CELL,
            STTblStyleOverrideType.NW_CELL,
            STTblStyleOverrideType.SE_CELL,
            STTblStyleOverrideType.SW_CELL
        };

        private Set<STTblStyleOverrideType> appliedTypes;

        private CnfStyle(Set<STTblStyleOverrideType> appliedTypes) {
            this.appliedTypes = appliedTypes;
        }

        public boolean isApplied(STTblStyleOverrideType type) {
            return appliedTypes.contains(type);
        }

        public static CnfStyle fromString(String cnfStyle) {
            Set<STTblStyleOverrideType> appliedTypes = new HashSet<STTblStyleOverrideType>();
            // Only strings of exactly twelve characters are read, and only the character '1' sets
            // a flag. For example, "100000000000" selects FIRST_ROW alone. Any other length leaves
            // the set empty.
            if (cnfStyle != null && cnfStyle.length() == TYPES_COUNT) {
                for (int i = 0; i < TYPES_COUNT; i++) {
                    if (cnfStyle.charAt(i) == '1') {
                        appliedTypes.add(TYPES[i]);
                    }
                }
            }
            return new CnfStyle(appliedTypes);
        }

    }

    /**
     * Position of a possibly merged cell: the zero-based top-left row and column plus the number
     * of rows and columns covered.
     */
    public static class CellCoordinates {

        private final int rowIdx;
        private final int columnIdx;
        private final int rowSpan;
        private final int columnSpan;

        public CellCoordinates(int rowIdx, int columnIdx, int rowSpan, int columnSpan) {
            this.rowIdx = rowIdx;
            this.columnIdx = columnIdx;
            this.rowSpan = rowSpan;
            this.columnSpan = columnSpan;
        }

        public int getRowIdx() {
            return rowIdx;
        }

        public int getColumnIdx() {
            return columnIdx;
        }

        public int getRowSpan() {
            return rowSpan;
        }

        public int getColumnSpan() {
            return columnSpan;
        }

        /**
         * With a span of 1 this equals rowIdx. A span of 0 would give rowIdx - 1.
         */
        public int getLastRowIdx() {
            return rowIdx + rowSpan - 1;
        }

        public int getLastColumnIdx() {
            return columnIdx + columnSpan - 1;
        }

    }

    /**
     * Accumulates the resolved borders. Each check method fills a side only while it is still
     * null, which gives first-found-wins semantics in the order the calls are made.
     */
    public static class CellBorderStyle {

        public CTBorder top;
        public CTBorder bottom;
        public CTBorder left;
        public CTBorder right;

        public void checkTop(CTBorder border) {
            if (this.top == null) {
                this.top = border;
            }
        }

        public void checkBottom(CTBorder border) {
            if (this.bottom == null) {
                this.bottom = border;
            }
        }

        public void checkLeft(CTBorder border) {
            if (this.left == null) {
                this.left = border;
            }
        }

        public void checkRight(CTBorder border) {
            if (this.right == null) {
                this.right = border;
            }
        }

    }

    /**
     * Filled side by side by getCellMargin; any side left null was not set by any source.
     */
    public static class CellMarginStyle {

        public TblWidth top;
        public TblWidth bottom;
        public TblWidth left;
        public TblWidth right;

    }

    /**
     * Scope of a conditional block, used to choose between outer and inside borders.
     */
    private enum CellAreaType {
        CELL, COLUMN, ROW
    }

    /**
     * Pairs a cell-property block with the scope it came from, so border resolution knows how to
     * read its edges.
     */
    private static class TcPrInfo {

        private TcPr tcPr;
        private CellAreaType type;

        public TcPrInfo(TcPr tcPr, CellAreaType type) {
            this.tcPr = tcPr;
            this.type = type;
        }

    }

}
