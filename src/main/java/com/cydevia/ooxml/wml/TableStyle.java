/*
 * Wraps a docx4j table to answer layout and formatting questions about it. The constructor does
 * the eager work: it reads the header flag from the table's look value, then walks the table once
 * with a grid visitor to count rows and grid columns and to record vertical and horizontal merges.
 * The visitor is kept so row spans can be queried later. Table-level alignment, width, borders and
 * shading are resolved lazily through a list that puts the table's own properties ahead of those
 * of its style chain, so the first non-null value found wins.
 */
package com.cydevia.ooxml.wml;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTShortHexNumber;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Tr;
import org.jetbrains.annotations.NotNull;

public class TableStyle
{
    @NotNull
    private Tbl table;
    @NotNull
    private StyleInspector styleInspector;
    /**
     * Built once, on first use, by getTblPrHierarchy and never rebuilt, so property changes made
     * to the table afterwards are not seen by the getters.
     */
    private List<CTTblPrBase> tblPrHierarchy;
    /**
     * Both counts are fixed at construction; the column count sums the grid spans of the first row
     * only, so later rows with more cells do not change it.
     */
    int rowsCount;
    int columnsCount;
    @NotNull
    private TableGridVisitor gridVisitor;
    boolean hasHeaderRow;
    boolean hasAnyMergedCells;
    
    /**
     * Decides from the table's tblLook value alone; table styles are not consulted.
     */
    public static class TableHeaderChecker
    {
        @NotNull
        private Tbl table;
        
        public TableHeaderChecker(@NotNull Tbl table)
        {
            this.table = table;
        }
        
        public boolean hasHeaderRow()
        {
            TblPr tblPr = table.getTblPr();
            if (tblPr != null)
            {
                CTShortHexNumber tblLook = tblPr.getTblLook();
                String val = tblLook == null ? null : tblLook.getVal();
                try
                {
                    // The look value is parsed as hexadecimal; for example "04A0" gives 0x04A0,
                    // whose 0x0020 bit is set, so the result is true. A missing tblLook yields a
                    // null string, which Integer.parseInt rejects with NumberFormatException, so
                    // it ends as false like any non-hex value.
                    int value = Integer.parseInt(val, 16);
                    if ((value & 0x0020) > 0)
                    {
                        return true;
                    }

                    // TODO handling other possible combinations of header
                }
                catch (NumberFormatException ex)
                {
                    // NOP : fall back to false
                }
            }
            return false;
        }
    }


    /**
     * Order matters: styleInspector must be set before anything resolves styles, and the grid
     * visitor must finish its walk before the counts and merge flag are copied out of it.
     */
    public TableStyle(Tbl table, WmlDocument wmlDocument)
    {
        this.table = table;
        this.styleInspector = wmlDocument.getStyleInspector();
        checkHeaderRow();
        gridVisitor = new TableGridVisitor();
        wmlDocument.acceptVisitor(table, gridVisitor);
        rowsCount = gridVisitor.getRowCount();
        columnsCount = gridVisitor.getColumnCount();
        hasAnyMergedCells = gridVisitor.hasAnyMergedCells();
    }
    
    public boolean hasAnyMergedCells()
    {
        return hasAnyMergedCells;
    }
    
    public boolean hasHeaderRow()
    {
        return hasHeaderRow;
    }
    
    public int getRowsCount()
    {
        return rowsCount;
    }
    
    private void checkHeaderRow()
    {
        hasHeaderRow = new TableHeaderChecker(table).hasHeaderRow();
    }

    public Tbl getTable()
    {
        return table;
    }
    
    /**
     * Returns the first non-null Jc in the hierarchy, so direct table formatting overrides any
     * style; null when neither the table nor its styles set one.
     */
    public JcEnumeration getTableAlignment()
    {
        for (CTTblPrBase tblPr : getTblPrHierarchy())
        {
            Jc jc = tblPr.getJc();
            if (jc != null)
                return jc.getVal();
        }
        return null;
    }
    
    /**
     * Same first-match rule as getTableAlignment: direct formatting first, then the style chain,
     * null if none sets a width.
     */
    public TblWidth getTableWidth()
    {
        for (CTTblPrBase tblPr : getTblPrHierarchy())
        {
            TblWidth tblW = tblPr.getTblW();
            if (tblW != null)
                return tblW;
        }
        return null;
    }
    
    /**
     * First non-null borders in the hierarchy, or null.
     */
    public TblBorders getTableBorders()
    {
        for (CTTblPrBase tblPr : getTblPrHierarchy())
        {
            tblPr.getTblpPr();
            TblBorders borders = tblPr.getTblBorders();
            if (borders != null)
                return borders;
        }
        
        return null;
    }

    /**
     * First non-null shading in the hierarchy, or null.
     */
    public CTShd getTableShading()
    {
        for (CTTblPrBase tblPr : getTblPrHierarchy())
        {
            tblPr.getTblpPr();
            CTShd shd = tblPr.getShd();
            if (shd != null)
                return shd;
        }
        
        return null;
    }

    /**
     * Fills the cached list on the first call: the table's own TblPr if present, then the tblPr of
     * each style from getStylesHierarchy, skipping styles without one. An empty list makes every
     * getter return null.
     */
    private List<CTTblPrBase> getTblPrHierarchy()
    {
        if (tblPrHierarchy == null)
        {
            tblPrHierarchy = new ArrayList<>();
            
            // direct formatting at first
            TblPr tblPr = table.getTblPr();
            if (tblPr != null)
                tblPrHierarchy.add(tblPr);
            
            List<Style> styles = getStylesHierarchy();
            
            // then styles in order from current table style to its parent and so on
            for (Style style : styles)
            {
                CTTblPrBase nextTblPr = style.getTblPr();
                if (nextTblPr != null)
                {
                    tblPrHierarchy.add(nextTblPr);
                }
            }
        }
        
        return tblPrHierarchy;
    }

    /**
     * Returns an empty list when the table has no tblPr or no style reference, so no style lookup
     * is made in that case.
     */
    List<Style> getStylesHierarchy()
    {
        TblPr tblPr = table.getTblPr();
        if (tblPr != null)
        {
            CTTblPrBase.TblStyle tblStyle = tblPr.getTblStyle();
            if (tblStyle != null)
            {
                String styleId = tblStyle.getVal();
                return styleInspector.getStylesHierarchy(styleId);
            }
        }
        return Collections.emptyList();
    }
    
    /**
     * Tracks the position in the grid while rows and cells are visited in document order.
     * columnIdx is a grid column position advanced by each cell's grid span, so vertical merges
     * are matched by grid column rather than by the cell's index in its row.
     */
    private static class TableGridVisitor extends AbstractWmlVisitor
    {
        private int rowCount = 0;
        private int columnCount = 0;
        private int rowIdx = -1;
        private int columnIdx = 0;
        /**
         * Maps the first cell of each closed vertical merge to the number of rows it covers.
         */
        private Map<Tc, Integer> rowSpanMap = new HashMap<>();
        /**
         * Open vertical merges keyed by grid column, each holding the row index and cell where the
         * merge restarted.
         */
        private Map<Integer, MergeInfo> vmergeMap = new HashMap<>();
        private boolean hasCellSpan = false;
        
        private static class MergeInfo
        {
            @SuppressWarnings("unused")
            private int rowIdx;
            @SuppressWarnings("unused")
            private Tc cell;
            
            private MergeInfo(int rowIdx, Tc cell)
            {
                this.rowIdx = rowIdx;
                this.cell = cell;
            }
        }
        
        public int getRowCount()
        {
            return rowCount;
        }
        
        public int getColumnCount()
        {
            return columnCount;
        }
        
        public boolean hasAnyMergedCells()
        {
            return !rowSpanMap.isEmpty() || !vmergeMap.isEmpty() || hasCellSpan;
        }
        
        /**
         * Cells that never started a vertical merge are absent from the map and get a span of 1.
         */
        public int getRowSpan(WmlNode<Tc> cell)
        {
            Integer rowSpan = rowSpanMap.get(cell.getNode());
            return rowSpan != null ? rowSpan : 1;
        }

        @Override
        public boolean startTableRow(WmlNode<Tr> row)
        {
            // rowIdx starts at -1 so the first row gets index 0 while rowCount becomes 1;
            // startTableCell relies on rowCount == 1 to recognise the first row.
            rowCount++;
            rowIdx++;
            columnIdx = 0;
            return true;
        }

        @Override
        public boolean startTableCell(WmlNode<Tc> cell)
        {
            int gridSpan = getGridSpanInternal(cell);
            // A horizontal span alone is enough for hasAnyMergedCells to report true.
            if (gridSpan > 1)
            {
                hasCellSpan = true;
            }
            
            // update columns count only using first row
            if (rowCount == 1)
            {
                columnCount += gridSpan;
            }

            // A cell without a continuation marker closes any merge open at its grid column.
            // Example: restart at row 0, continue at row 1 and a plain cell at row 2 in the same
            // column give a span of 2 - 0 = 2. A restart cell first closes the previous merge and
            // then opens a new one.
            if (!isVMergeContinuation(cell))
            {
                MergeInfo mergeInfo = vmergeMap.remove(columnIdx);
                if (mergeInfo != null)
                {
                    rowSpanMap.put(mergeInfo.cell, rowIdx - mergeInfo.rowIdx);
                }
                
                if (isVMergeRestart(cell))
                {
                    vmergeMap.put(columnIdx, new MergeInfo(rowIdx, cell.getNode()));
                }
            }
            
            columnIdx += gridSpan;

            return false;
        }
        
        @Override
        public void endTable(WmlNode<Tbl> table)
        {
            // Merges still open at the end run through the last row, hence the +1: a restart at
            // row 0 with the last row at index 1 gives 1 - 0 + 1 = 2.
            for (Map.Entry<Integer, MergeInfo> entry : vmergeMap.entrySet())
            {
                MergeInfo mergeInfo = entry.getValue();
                rowSpanMap.put(mergeInfo.cell, rowIdx - mergeInfo.rowIdx + 1);
            }
        }

        private boolean isVMergeContinuation(WmlNode<Tc> cell)
        {
            TcPrInner.VMerge vMerge = getVMerge(cell);
            // A vMerge element with no value counts as a continuation, just like the explicit
            // continue value.
            if (vMerge != null && (WmlConstants.ST_MERGE_CONTINUE.equals(vMerge.getVal()) || vMerge.getVal() == null))
            {
                return true;
            }
            return false;
        }

        private boolean isVMergeRestart(WmlNode<Tc> cell)
        {
            TcPrInner.VMerge vMerge = getVMerge(cell);
            if (vMerge != null && WmlConstants.ST_MERGE_RESTART.equals(vMerge.getVal()))
            {
                return true;
            }
            return false;
        }

        private TcPrInner.VMerge getVMerge(WmlNode<Tc> cell)
        {
            TcPr tcPr = cell.getNode().getTcPr();
            return tcPr != null ? tcPr.getVMerge() : null;
        }
    }
    
    public int getRowSpan(WmlNode<Tc> cell)
    {
        return gridVisitor.getRowSpan(cell);
    }
    
    public int getGridSpan(WmlNode<Tc> cell)
    {
        return getGridSpanInternal(cell);
    }
    
    /**
     * A missing or non-positive gridSpan yields 1, so 0 or -2 become 1 while 3 stays 3; the
     * visitor and getGridSpan share this rule.
     */
    private static int getGridSpanInternal(WmlNode<Tc> cell)
    {
        BigInteger gridSpanVal = null;
        TcPr tcPr = cell.getNode().getTcPr();
        if (tcPr != null)
        {
            if (tcPr.getGridSpan() != null)
            {
                gridSpanVal = tcPr.getGridSpan().getVal();
            }
        }
        
        int gridSpan = gridSpanVal != null ? gridSpanVal.intValue() : 1;
        return gridSpan > 0 ? gridSpan : 1;
    }
    
    public CellStyle getCellStyle(Tc cell,
            String trPrCnfStyle,
            String tcPrCnfStyle,
            String pPrCnfStyle,
            CellStyle.CellCoordinates cellCoord)
    {
        return new CellStyle(cell,
                trPrCnfStyle,
                tcPrCnfStyle,
                pPrCnfStyle,
                cellCoord,
                this);
    }
    
    public int getColumnsCount()
    {
        return columnsCount;
    }
}
