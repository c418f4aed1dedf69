/*
 * Wraps a POI XSSF table and edits both its sheet cells and its CTTable XML definition, caching
 * the table's bounds as absolute sheet indices in fields. Each method that changes the row or
 * column count goes through changeTableRowSpan or changeTableColumnSpan, which move the cached end
 * indices and rewrite the table's ref, so the fields and the ref stay in step. Table-relative
 * indices count from the header row (row 0) and the first table column, and getRowIndex and
 * getColumnIndex map them to sheet positions. Rows are filled through an IRowDataProvider, either
 * directly (addRow) or after cloning a template row's styles, values and formulas
 * (addRowUsingTemplate). Columns are inserted, removed or swapped in the sheet through SmlColumns
 * and mirrored in the tableColumns list.
 */
package com.cydevia.ooxml.sml;

import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BLANK;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_BOOLEAN;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_ERROR;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_FORMULA;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC;
import static org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.Table;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.jetbrains.annotations.Nullable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;

public class SmlTable {

    /**
     * Wrapper over the same XSSFSheet as xSheet, built once per table in the constructor.
     */
    private SmlSheet sheet;

    private XSSFSheet xSheet;

    private Table table;

    /** absolute index of table header row (first included row) */
    private int firstRowIndex;

    /** absolute index of table data first row (not header, not total) */
    private int firstDataRowIndex;

    /** absolute index of table last row (total or data) */
    private int lastRowIndex;

    /** absolute index of table data last row (not total) */
    private int lastDataRowIndex;

    /** absolute first index of table included column (not relative to table) */
    private int firstColumnIndex;

    /** absolute end index of table included column (not relative to table) */
    private int lastColumnIndex;

    /**
     * Derives every cached index from the table's ref once. Data rows start one below the start
     * cell, so a header row is taken as present, and a totals row is excluded when totalsRowCount
     * is above 0. Example: ref B3:E10 with one totals row gives firstRowIndex 2, firstDataRowIndex
     * 3, lastRowIndex 9, lastDataRowIndex 8 and columns 1 to 4.
     */
    public SmlTable(SmlDocument smlDocument, Table table) {
        this.table = table;
        this.xSheet = table.getXSSFSheet();
        this.sheet = new SmlSheet(smlDocument, xSheet);
        this.firstRowIndex = table.getStartCellReference().getRow();
        this.firstDataRowIndex = table.getStartCellReference().getRow() + 1;
        this.firstColumnIndex = table.getStartCellReference().getCol();
        this.lastColumnIndex = table.getEndCellReference().getCol();
        this.lastRowIndex = table.getEndCellReference().getRow();
        this.lastDataRowIndex = lastRowIndex - (hasTotalRow() ? 1 : 0);
    }

    public Table get() {
        return table;
    }

    /**
     * Moves the last row and the last data row together, so a totals row stays the final row and
     * the header never moves. Only single-row steps are accepted, and the ref is rewritten at
     * once.
     */
    private void changeTableRowSpan(int diff) {
        if (diff != 1 && diff != -1)
            throw new IllegalArgumentException("diff must be +1 or -1: " + diff);
        this.lastRowIndex += diff;
        this.lastDataRowIndex += diff;
        this.updateEndCellReference();
    }

    /**
     * Only widens the cached bounds and the ref; it neither shifts nor creates sheet rows, so room
     * must be made in the sheet beforehand.
     */
    public void extendTableByRow() {
        this.changeTableRowSpan(1);
    }

    /**
     * Only the end column moves; the start column of the table stays fixed.
     */
    private void changeTableColumnSpan(int diff) {
        if (diff != 1 && diff != -1)
            throw new IllegalArgumentException("diff must be +1 or -1: " + diff);
        this.lastColumnIndex += diff;
        this.updateEndCellReference();
    }

    /**
     * Keeps the start cell of the current ref and replaces its end with the cached last row and
     * last column.
     */
    private void updateEndCellReference() {
        CellReference newEndRef = new CellReference(lastRowIndex, lastColumnIndex);
        setTableRef(table.getStartCellReference(), newEndRef);
    }

    public int getColumnCount() {
        // Inclusive span, e.g. columns 2 to 5 give 4.
        return (lastColumnIndex - firstColumnIndex) + 1;
    }

    private boolean hasTotalRow() {
        // True only when the attribute is present and above 0; an absent attribute or a count of 0
        // means there is no totals row.
        if (table.getCTTable().isSetTotalsRowCount()) {
            if (table.getCTTable().getTotalsRowCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public SmlSheet getSheet() {
        return this.sheet;
    }

    public List<String> getColumnHeaders() {
        List<String> headers = new ArrayList<>();
        // Names come from the column definitions in list order, not from header cells in the
        // sheet, so a list index equals a table column index.
        for (CTTableColumn col : table.getCTTable().getTableColumns().getTableColumnList()) {
            headers.add(col.getName());
        }
        return headers;
    }

    public String getColumnHeader(int columnTableIdx) {
        // An index outside the list makes List.get throw IndexOutOfBoundsException.
        return getColumnHeaders().get(columnTableIdx);
    }

    /**
     * Inserts a new data row above the last templateCount data rows, copies styles, values and
     * formulas from one of them, then lets the provider fill it. templateIndex counts back from
     * the last data row, so 0 means the last data row.
     */
    public int addRowUsingTemplate(IRowDataProvider dataProvider, int templateCount, int templateIndex) {
        //read formulas from template row
        XSSFRow templateRow = xSheet.getRow(lastDataRowIndex - templateIndex);
        // Formulas are captured before shiftRows runs, so the copy uses the formula text the
        // template held before the shift.
        Map<Integer, String> formulas = readFormulas(templateRow);
        
        //create new row using cell styles from template row
        int newRowIndex =  lastDataRowIndex - templateCount + 1;
        // Shifting happens only when rows exist at or below the new index, and it also moves any
        // totals row and rows under the table.
        if (xSheet.getLastRowNum() >= newRowIndex) {
            xSheet.shiftRows(newRowIndex, xSheet.getLastRowNum(), 1); //shift the rows to make space for new row
        }
        this.changeTableRowSpan(1);
        // After widening, lastDataRowIndex is one greater, so the same expression again finds the
        // template row, now one row lower. It must be looked up anew.
        templateRow = xSheet.getRow(lastDataRowIndex - templateIndex);
        // A template row absent from the sheet is created empty, so copyRow has a source; copying
        // from it removes every cell of the target row.
        if (templateRow == null) {
            templateRow = xSheet.createRow(lastDataRowIndex - templateIndex);
        }
        XSSFRow row = xSheet.getRow(newRowIndex);
        if (row == null) {
            row = xSheet.createRow(newRowIndex);
        }
        // The copy runs before filling, so the provider receives cells that already carry the
        // template's style and value and may overwrite them.
        copyRow(templateRow, row, formulas); 
        
        //fill new row
        fillAddedRow(dataProvider, row);
        // Absolute sheet index of the added row.
        return row.getRowNum();
    }
    
    public int addRowUsingTemplate(IRowDataProvider dataProvider) {
        // Uses the last data row as the single template; the new row goes just above it and the
        // template stays last.
        return addRowUsingTemplate(dataProvider, 1, 0);
    }

    public int addRow(IRowDataProvider dataProvider) {

        //reuse the last data row if it is empty, otherwise append a new row
        int rowIdx;
        // An empty last data row is filled in place and the table does not grow.
        if (this.isLastRowEmpty()) {
            rowIdx = lastDataRowIndex;
        } else {
            // Otherwise the new row goes right after the last data row, pushing a totals row and
            // everything below down by one.
            rowIdx = lastDataRowIndex + 1;
            if (xSheet.getLastRowNum() >= rowIdx) {
                xSheet.shiftRows(rowIdx, xSheet.getLastRowNum(), 1); //shift the rows to make space for new row
            }
            this.changeTableRowSpan(1);
        }
        XSSFRow row = xSheet.getRow(rowIdx);
        if (row == null) {
            row = xSheet.createRow(rowIdx);
        }
            
        //fill new row     
        fillAddedRow(dataProvider, row);
        return row.getRowNum();
    }

    private boolean isLastRowEmpty() {
        // A last data row with no XSSFRow counts as empty.
        return isEmpty(xSheet.getRow(lastDataRowIndex));
    }

    private static boolean isEmpty(XSSFRow row) {
        // A missing row is empty; otherwise the first cell that SmlCell does not judge empty makes
        // the row non-empty.
        if (row == null)
            return true;
        for (Cell c : row) {
            if (c != null && !new SmlCell((XSSFCell) c).isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Visits every sheet column of the table span, creating missing cells, and hands each cell to
     * the provider with its table indices and header.
     */
    private void fillAddedRow(IRowDataProvider dataProvider, XSSFRow row) {
        List<String> headers = getColumnHeaders();
        for (int idx = firstColumnIndex; idx <= lastColumnIndex; idx++) {
            XSSFCell cell = row.getCell(idx);
            if (cell == null) {
                cell = row.createCell(idx);
            }
            // Header row is table row 0, so the first data row is reported as 1.
            int tableRowIdx = getTableRowIndex(row.getRowNum());
            int tableColumnIdx = getTableColumnIndex(cell.getColumnIndex());
            dataProvider.setCell(new SmlCell(cell), tableRowIdx, tableColumnIdx, headers.get(tableColumnIdx));
        }
        // Called once, after every column of the row has been passed to setCell.
        dataProvider.finishRow();
    }

    /**
     * Maps absolute column index to formula text; a null template row yields an empty map.
     */
    private Map<Integer, String> readFormulas(XSSFRow templateRow) {
        Map<Integer, String> formulas = new HashMap<>();
        if (templateRow != null) {
            for (Cell cell: templateRow) {
                if (cell.getCellType() == CELL_TYPE_FORMULA) {
                    formulas.put(cell.getColumnIndex(), cell.getCellFormula());
                }
            }
        }
        return formulas;
    }

    private void copyRow(XSSFRow source, XSSFRow target, Map<Integer, String> formulas) {
        // getLastCellNum is one past the last cell index, or -1 for a row without cells, so the
        // inclusive loop from 0 covers every cell of both rows.
        int lastIdx = Math.max(source.getLastCellNum(), target.getLastCellNum());
        XSSFCell sourceCell, targetCell;
        for (int idx = 0; idx <= lastIdx; idx++) {
            sourceCell = source.getCell(idx);
            targetCell = target.getCell(idx);
            if (sourceCell != null) {
                if (targetCell == null) {
                    targetCell = target.createCell(idx);
                }
                copyStyle(sourceCell, targetCell);
                copyValueAndType(sourceCell, targetCell, formulas);
            } else if (targetCell != null) {
                target.removeCell(targetCell);
            }
        }
    }

    /**
     * Copies only style and cell type, not values, from the header row through the last data row;
     * the totals row is skipped.
     */
    private void copyColumnCellStyleAndType(int sourceColumnIdx, int targetColumnIdx) {
        XSSFCell sourceCell, targetCell;
        XSSFRow row;
        for (int rowIdx = firstRowIndex; rowIdx <= lastDataRowIndex; rowIdx++) {
            row = xSheet.getRow(rowIdx);
            if (row != null) {
                sourceCell = row.getCell(sourceColumnIdx);
                targetCell = row.getCell(targetColumnIdx);
                if (sourceCell != null) {
                    if (targetCell == null) {
                        targetCell = row.createCell(targetColumnIdx);
                    }
                    copyStyle(sourceCell, targetCell);
                    copyType(sourceCell, targetCell);
                } else if (targetCell != null) {
                    row.removeCell(targetCell);
                }
            }
        }
    }

    private void copyStyle(XSSFCell sourceCell, XSSFCell targetCell) {
        targetCell.setCellStyle(sourceCell.getCellStyle());
    }

    private void copyValueAndType(XSSFCell sourceCell, XSSFCell targetCell, Map<Integer, String> formulas) {
        // The type is set first; the switch then writes a value of that type.
        copyType(sourceCell, targetCell);
        switch (sourceCell.getCellType()) {
        case CELL_TYPE_BLANK:
            targetCell.setCellType(CELL_TYPE_BLANK);
            break;
        case CELL_TYPE_BOOLEAN:
            targetCell.setCellValue(sourceCell.getBooleanCellValue());
            break;
        case CELL_TYPE_ERROR:
            // Error cells are not copied as errors; the target becomes blank.
            targetCell.setCellType(CELL_TYPE_BLANK);
            break;
        case CELL_TYPE_FORMULA:
            // Formula text comes from the map captured before the shift, keyed by the source
            // cell's column, which is also the target's column.
            targetCell.setCellFormula(formulas.get(sourceCell.getColumnIndex()));
            break;
        case CELL_TYPE_NUMERIC:
            targetCell.setCellValue(sourceCell.getNumericCellValue());
            break;
        case CELL_TYPE_STRING:
            targetCell.setCellValue(sourceCell.getStringCellValue());
            break;
        default:
            targetCell.setCellType(CELL_TYPE_BLANK);
            break;
        }
    }

    private void copyType(XSSFCell sourceCell, XSSFCell targetCell) {
        targetCell.setCellType(sourceCell.getCellType());
    }

    /**
     * Example: start (0,0) and end (9,3) give the ref "A1:D10".
     */
    private void setTableRef(CellReference start, CellReference end) {
        table.getCTTable().setRef(start.formatAsString() + ":" + end.formatAsString());
    }

    /**
     * Rewrites the ref of any Table without touching the cached indices of an SmlTable that wraps
     * it.
     */
    public static void setTableRef(Table table, CellReference start, CellReference end) {
        table.getCTTable().setRef(start.formatAsString() + ":" + end.formatAsString());
    }

    /**
     * @param rowIdx sheet row index (absolute)
     * @return table row index (start with 0 for first table row)
     */
    protected int getTableRowIndex(int rowIdx) {
        // Offset from the header row, e.g. firstRowIndex 2 and sheet row 5 give 3.
        int shifted = rowIdx - firstRowIndex;
        return shifted <= lastDataRowIndex ? shifted : -1;
    }
    
    /**
     * @param tableRowIdx table row index (start with 0 for first table row)
     * @return sheet row index
     */
    public int getRowIndex(int tableRowIdx) {
        // No range check; table row 0 is the header row.
        return firstRowIndex + tableRowIdx;
    }

    /**
     * @param columnIdx sheet column (absolute column index)
     * @return table column index (start with 0 for first table column)
     */
    private int getTableColumnIndex(int columnIdx) {
        // Offset from the first table column, e.g. firstColumnIndex 1 and sheet column 4 give 3.
        int shifted = columnIdx - firstColumnIndex;
        return shifted <= lastColumnIndex ? shifted : -1;
    }
    
    /**
     * @param tableColumnIdx table column index (start with 0 for first table column)
     * @return sheet column (absolute column index)
     */
    public int getColumnIndex(int tableColumnIdx) {
        // No bounds check; an index equal to the column count gives the sheet column just right of
        // the table, which addColumn relies on to append.
        return firstColumnIndex + tableColumnIdx;
    }

    public void removeLastRow() {
        // Table index above 1 means at least two data rows, so the table always keeps one data
        // row; otherwise the call does nothing.
        if (getTableRowIndex(lastDataRowIndex) > 1) {
            xSheet.removeRow(xSheet.getRow(lastDataRowIndex)); //removes row 
            // Rows below, including a totals row, move up one to close the gap; the shift is
            // skipped when nothing lies below.
            if (lastDataRowIndex + 1 <= xSheet.getLastRowNum()) {
                xSheet.shiftRows(lastDataRowIndex + 1, xSheet.getLastRowNum(), -1); //shifts rows under
            }
            this.changeTableRowSpan(-1); //shrinks the table 
        }
    }

    public int getDataRowsCount() {
        // Inclusive count, e.g. data rows 3 to 8 give 6.
        return lastDataRowIndex - firstDataRowIndex + 1;
    }

    /**
     * Builds one view per data row, each holding the XSSFRow found at call time, which may be
     * null, and its absolute index.
     */
    public List<IRowData> getDataRows() {
        List<IRowData> result = new ArrayList<>();
        for (int rowIdx = firstDataRowIndex; rowIdx <= lastDataRowIndex; rowIdx++) {
            XSSFRow row = xSheet.getRow(rowIdx);
            // Loop index copied into an effectively final local so the anonymous class can capture
            // it.
            int thisRowIndex = rowIdx;
            result.add(new IRowData() {
                @Override
                public int getRowTableIndex() {
                    // Table-relative index, so the first data row reports 1.
                    return getTableRowIndex(thisRowIndex);
                }
                @Override
                public @Nullable SmlCell getCell(int columnTableIdx) {
                    // Reads through the captured row only and never creates anything; a missing
                    // row or cell yields null.
                    int columnIndex = getColumnIndex(columnTableIdx);
                    XSSFCell cell = null;
                    if (row != null) {
                        cell = row.getCell(columnIndex);
                    }
                    return cell != null ? new SmlCell(cell) : null;
                }
                @Override
                public SmlCell getOrCreateCell(int columnTableIdx) {
                    // Falls back to a fresh sheet lookup, creating the row and the cell when they
                    // are missing.
                    SmlCell smlCell = getCell(columnTableIdx);
                    if (smlCell == null) {
                        int columnIndex = getColumnIndex(columnTableIdx);
                        XSSFRow row = xSheet.getRow(thisRowIndex);
                        if (row == null) {
                        	row = xSheet.createRow(thisRowIndex);
                        }
                        XSSFCell cell = row.getCell(columnIndex);
                        if (cell == null) {
                        	cell = row.createCell(columnIndex);
                        }
                        smlCell = new SmlCell(cell);
                    }
                    return smlCell;
                }
                @Override
                public Object getCellValue(int columnTableIdx) {
                    SmlCell cell = getCell(columnTableIdx);
                    return cell != null ? cell.getValue() : null;
                }
                @Override
                public String getStringCellValue(int columnTableIdx) {
                    SmlCell cell = getCell(columnTableIdx);
                    return cell != null ? cell.getString() : null;
                }
            });
        }
        return result;
    }

    public long getColumnDxfId(int tableColumnIdx) {
        CTTableColumn column = getCTTableColumn(tableColumnIdx);
        // Returns -1 when the column has no dataDxfId attribute.
        return column.isSetDataDxfId() ? column.getDataDxfId() : -1;
    }

    public void setColumnDxfId(int tableColumnIdx, long dxfId) {
        CTTableColumn column = getCTTableColumn(tableColumnIdx);
        // The id is written to the column definition as given; it is not checked against the
        // workbook's styles here.
        column.setDataDxfId(dxfId);
    }

    private CTTableColumn getCTTableColumn(int tableColumnIdx) {
        CTTableColumns tableColumns = table.getCTTable().getTableColumns();
        // Definitions are indexed by table column index; an out-of-range index throws from
        // List.get.
        return tableColumns.getTableColumnList().get(tableColumnIdx);
    }

    public SmlCellRange getColumnRange(int columnTableIdx) {
        int columnIndex = getColumnIndex(columnTableIdx);
        // Covers data rows only, leaving out the header and any totals row.
        return new SmlCellRange(firstDataRowIndex, lastDataRowIndex, columnIndex, columnIndex);
    }

    public SmlCellRange getCellRange(Integer rowTableIdx, int columnTableIdx) {
        // Table row 0 is the header row, so data rows start at 1.
        int rowIndex = getRowIndex(rowTableIdx);
        int columnIndex = getColumnIndex(columnTableIdx);
        return new SmlCellRange(rowIndex, rowIndex, columnIndex, columnIndex);
    }

    public void clear() {
        // Clears cells inside the column span on data rows only; header, totals row and cells
        // outside the span stay, and no rows are removed.
        for (int rowIdx = firstDataRowIndex; rowIdx <= lastDataRowIndex; rowIdx++) {
            XSSFRow row = xSheet.getRow(rowIdx);
            if (row != null) {
                for (int colIdx = firstColumnIndex; colIdx <= lastColumnIndex; colIdx++) {
                    XSSFCell cell = row.getCell(colIdx);
                    if (cell != null) {
                        new SmlCell(cell).clear();
                    }
                }
            }
        }
    }

    /**
     * Add a new column <code>header</code> in the table at position <code>columnTableIdx</code>
     * @param columnTableIdx
     * @param header
     */
    public void addColumn(int columnTableIdx, String header) {
        // -1 means no template column, so only the header and column definition are added.
        this.addColumn(columnTableIdx, header, -1);
    }

    /**
     * Add a new column <code>header</code> in the table at position <code>columnTableIdx</code>
     * @param columnTableIdx
     * @param header
     * @param templateColumnIndex column used as template of style (column attribute and cell style and type) -- if set equals to -1 then no column style will be used
     */
    public void addColumn(int columnTableIdx, String header, int templateColumnIndex) {
        // Exact, case-sensitive match via List.contains.
        if (getColumnHeaders().contains(header))
            throw new IllegalArgumentException("header already exists: " + header);
        int lastColumnTableIdx = lastColumnIndex - firstColumnIndex;
        // An index equal to the column count is allowed and appends after the last column.
        if (columnTableIdx < 0 || columnTableIdx > lastColumnTableIdx + 1)
            throw new IllegalArgumentException("columnTableIdx out of bounds: columnTableIdx=" + columnTableIdx + ", lastColumnTableIdx=" + lastColumnTableIdx);
        // The sheet column is inserted first so the header lands in the new empty column at table
        // row 0.
        SmlColumns.insertColumn(xSheet, getColumnIndex(columnTableIdx));
        setCellValue(0, columnTableIdx, header);
        // Adds the XML definition, then widens the cached span and updates the count attribute.
        insertCTTableColumn(columnTableIdx, header);
        if (templateColumnIndex >= 0) {
            // The template index is resolved after the insertion, so it indexes the widened table.
            SmlColumns.copyColumnAttributes(xSheet, getColumnIndex(templateColumnIndex), getColumnIndex(columnTableIdx));
            copyColumnCellStyleAndType(getColumnIndex(templateColumnIndex), getColumnIndex(columnTableIdx));
        }
    }

    /**
     * Build a column header based on <code>header</code> which is unique in the current table
     * @param header
     * @return unique header
     */
    public String getUniqueHeader(String header) {
        // Example: with "Name" and "Name (2)" present, "Name" returns "Name (3)"; the first suffix
        // tried is 2 because number is incremented before use.
        Set<String> headers = new HashSet<>(getColumnHeaders());
        String newHeader = header;
        int number = 1;
        while (headers.contains(newHeader)) {
            newHeader = header + " (" + (++number) + ")";
        }
        return newHeader;
    }

    private void insertCTTableColumn(int columnTableIdx, String header) {
        CTTable ctTable = table.getCTTable();
        // The new id is one above the highest existing id, e.g. ids 1, 2 and 5 give 6, and an
        // empty list gives 1; ids of removed columns are not reused.
        long maxColumnId = 0;
        List<CTTableColumn> tableColumnList = ctTable.getTableColumns().getTableColumnList();
        for (CTTableColumn tableColumn: tableColumnList) {
            maxColumnId = Math.max(maxColumnId, tableColumn.getId());
        }
        // Position in the list matches the table column index, in step with the inserted sheet
        // column.
        CTTableColumn newTableColumn = ctTable.getTableColumns().insertNewTableColumn(columnTableIdx);
        newTableColumn.setId(maxColumnId + 1);
        newTableColumn.setName(header);
        this.changeTableColumnSpan(1);
        updateTableColumnsCount(ctTable);
    }

    private void updateTableColumnsCount(CTTable ctTable) {
        // Count comes from the cached span, so it must run after the span has changed.
        ctTable.getTableColumns().setCount(this.getColumnCount());
    }

    public void removeColumn(int columnTableIdx) {
        int lastColumnTableIdx = lastColumnIndex - firstColumnIndex;
        // Upper bound is the last existing column; unlike addColumn, one past the end is rejected.
        if (columnTableIdx < 0 || columnTableIdx > lastColumnTableIdx)
            throw new IllegalArgumentException("columnTableIdx out of bounds: columnTableIdx=" + columnTableIdx + ", lastColumnTableIdx=" + lastColumnTableIdx);
        SmlColumns.removeColumn(xSheet, getColumnIndex(columnTableIdx));
        removeCTTableColumn(columnTableIdx);
    }
    
    /**
     * Swaps cells from the header row through the last row, including a totals row, along with
     * sheet column attributes and the column definitions; indices are not bounds checked.
     */
    public void swapColumns(int columnTableIdx1, int columnTableIdx2) {
        int columnIdx1 = getColumnIndex(columnTableIdx1);
        int columnIdx2 = getColumnIndex(columnTableIdx2);
        for (int i = firstRowIndex; i <= lastRowIndex; i++) {
            XSSFRow row = xSheet.getRow(i);
            if (row != null) {
                SmlColumns.swapCells(row, columnIdx1, columnIdx2);
            }
        }
        SmlColumns.swapColumnAttributes(xSheet, columnIdx1, columnIdx2);
        CTTable ctTable = table.getCTTable();
        CTTableColumns tableColumns = ctTable.getTableColumns();
        // Definitions are swapped in the array and written back, so header names follow the moved
        // cells.
        CTTableColumn [] columns = tableColumns.getTableColumnArray();
        CTTableColumn column1 = columns[columnTableIdx1];
        CTTableColumn column2 = columns[columnTableIdx2];
        columns[columnTableIdx1] = column2;
        columns[columnTableIdx2] = column1;
        tableColumns.setTableColumnArray(columns);
    }

    private void removeCTTableColumn(int columnTableIdx) {
        CTTable ctTable = table.getCTTable();
        ctTable.getTableColumns().removeTableColumn(columnTableIdx);
        this.changeTableColumnSpan(-1);
        updateTableColumnsCount(ctTable);
    }

    /**
     * Writes a string into the given table cell, creating the row and cell if missing; addColumn
     * uses it for the header at table row 0.
     */
    private void setCellValue(int rowTableIdx, int columnTableIdx, String header) {
        int columnIdx = getColumnIndex(columnTableIdx);
        int rowIdx = getRowIndex(rowTableIdx);
        XSSFRow row = xSheet.getRow(rowIdx);
        if (row == null) {
            row = xSheet.createRow(rowIdx);
        }
        XSSFCell cell = row.getCell(columnIdx);
        if (cell == null) {
            cell = row.createCell(columnIdx);
        }
        cell.setCellValue(header);
    }

    public boolean isColumnHidden(int columnTableIdx) {
        int columnIndex = getColumnIndex(columnTableIdx);
        // Table column index is translated to the sheet column before asking the sheet.
        return sheet.get().isColumnHidden(columnIndex);
    }

    public void setColumnHidden(int columnTableIdx) {
        int columnIndex = getColumnIndex(columnTableIdx);
        // Only hides; there is no matching call here to show the column again.
        sheet.get().setColumnHidden(columnIndex, true);
    }

    public SmlCell.SmlComment getCellComment(int rowTableIdx, int columnTableIdx) {
        return getSheet().getComment(getRowIndex(rowTableIdx), getColumnIndex(columnTableIdx));
    }

    public boolean isCellLocked(int rowTableIndex, int columnTableIndex) {
        SmlCell cell = sheet.getCell(getRowIndex(rowTableIndex), getColumnIndex(columnTableIndex));
        // A cell missing from the sheet is reported as locked.
        return cell != null ? cell.isLocked() : true;
    }

    public int getColumnWidth(int columnTableIdx) {
        int columnIndex = getColumnIndex(columnTableIdx);
        // Translates the table column to the sheet column; units are those of
        // SmlSheet.getColumnWidth.
        return getSheet().getColumnWidth(columnIndex);
    }

    public void setColumnWidth(int columnTableIdx, int widthInPixels) {
        int columnIndex = getColumnIndex(columnTableIdx);
        // Translates the table column to the sheet column; the value is passed to SmlSheet
        // unchanged.
        getSheet().setColumnWidth(columnIndex, widthInPixels);
    }


    /**
     * Read and write view of one data row returned by getDataRows; column arguments are
     * table-relative.
     */
    public interface IRowData {

        /**
         * @return table row index (start with 0 for first table row)
         */
        int getRowTableIndex();

        /**
         * @param columnTableIdx table column index (start with 0 for first table column)
         */
        SmlCell getCell(int columnTableIdx);

        /**
         * @param columnTableIdx table column index (start with 0 for first table column)
         */
        SmlCell getOrCreateCell(int columnTableIdx);

        /**
         * @param columnTableIdx table column index (start with 0 for first table column)
         */
        Object getCellValue(int columnTableIdx);

        /**
         * @param columnTableIdx table column index (start with 0 for first table column)
         */
        String getStringCellValue(int columnTableIdx);

    }

    /**
     * Callback that fills a newly added row: setCell is called for each column from first to last
     * in table order, then finishRow.
     */
    public interface IRowDataProvider {

        /**
         * @param cell smlCell below cursor
         * @param rowTableIdx row table index (start with 0 for first table row)
         * @param columnTableIdx column table index (start with 0 for first table column)
         * @param header table column header
         */
        void setCell(SmlCell cell, int rowTableIdx, int columnTableIdx, String header);

        /**
         * Called once per added row, after setCell has been called for every column.
         */
        void finishRow();

    }

}
