package com.cydevia.ooxml.sml;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.helpers.ColumnHelper;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCols;

/**
 * Column operations on a sheet that POI 3.7 lacks. Only cells and column definitions (the
 * 1-based <code>&lt;col&gt;</code> elements) move; merged regions, formula references and other
 * references are left as they are.
 */
final class SmlColumns {

    private SmlColumns() {
    }

    /**
     * Shifts the cells at and right of <code>columnIdx</code> one column to the right in every
     * row, and the column definitions with them. The inserted column gets no definition.
     */
    static void insertColumn(XSSFSheet sheet, int columnIdx) {
        for (Row row : sheet) {
            XSSFRow xRow = (XSSFRow) row;
            for (int idx = xRow.getLastCellNum() - 1; idx >= columnIdx; idx--) {
                XSSFCell cell = xRow.getCell(idx);
                if (cell != null) {
                    moveCell(xRow, cell, idx + 1);
                }
            }
        }
        CTCols cols = getCols(sheet);
        long colNumber = columnIdx + 1;
        for (CTCol col : cols.getColArray()) {
            if (col.getMin() >= colNumber) {
                col.setMin(col.getMin() + 1);
                col.setMax(col.getMax() + 1);
            } else if (col.getMax() >= colNumber) {
                // A definition spanning the inserted column is split around it.
                CTCol right = sheet.getColumnHelper().cloneCol(cols, col);
                right.setMin(colNumber + 1);
                right.setMax(col.getMax() + 1);
                col.setMax(colNumber - 1);
            }
        }
        ColumnHelper.sortColumns(cols);
    }

    /**
     * Deletes the cells of <code>columnIdx</code> and shifts the cells and column definitions right
     * of it one column to the left.
     */
    static void removeColumn(XSSFSheet sheet, int columnIdx) {
        for (Row row : sheet) {
            XSSFRow xRow = (XSSFRow) row;
            XSSFCell removed = xRow.getCell(columnIdx);
            if (removed != null) {
                xRow.removeCell(removed);
            }
            int lastCellNum = xRow.getLastCellNum();
            for (int idx = columnIdx + 1; idx < lastCellNum; idx++) {
                XSSFCell cell = xRow.getCell(idx);
                if (cell != null) {
                    moveCell(xRow, cell, idx - 1);
                }
            }
        }
        CTCols cols = getCols(sheet);
        long colNumber = columnIdx + 1;
        CTCol[] colArray = cols.getColArray();
        for (int i = colArray.length - 1; i >= 0; i--) {
            CTCol col = colArray[i];
            if (col.getMin() > colNumber) {
                col.setMin(col.getMin() - 1);
                col.setMax(col.getMax() - 1);
            } else if (col.getMax() >= colNumber) {
                if (col.getMin() == col.getMax()) {
                    cols.removeCol(i);
                } else {
                    col.setMax(col.getMax() - 1);
                }
            }
        }
    }

    /**
     * Swaps value, formula, type and style of the two cells. A missing cell is swapped as well, so
     * the other position ends up empty.
     */
    static void swapCells(XSSFRow row, int columnIdx1, int columnIdx2) {
        XSSFCell cell1 = row.getCell(columnIdx1);
        XSSFCell cell2 = row.getCell(columnIdx2);
        if (cell1 != null && cell2 != null) {
            CTCell copy = (CTCell) cell1.getCTCell().copy();
            cell1.getCTCell().set(cell2.getCTCell());
            cell2.getCTCell().set(copy);
            cell1.getCTCell().setR(new CellReference(row.getRowNum(), columnIdx1).formatAsString());
            cell2.getCTCell().setR(new CellReference(row.getRowNum(), columnIdx2).formatAsString());
        } else if (cell1 != null) {
            moveCell(row, cell1, columnIdx2);
        } else if (cell2 != null) {
            moveCell(row, cell2, columnIdx1);
        }
    }

    static void swapColumnAttributes(XSSFSheet sheet, int columnIdx1, int columnIdx2) {
        ColumnHelper helper = sheet.getColumnHelper();
        // true splits a definition spanning several columns, so only the one column is moved.
        CTCol col1 = helper.getColumn(columnIdx1, true);
        CTCol col2 = helper.getColumn(columnIdx2, true);
        if (col1 != null) {
            col1.setMin(columnIdx2 + 1);
            col1.setMax(columnIdx2 + 1);
        }
        if (col2 != null) {
            col2.setMin(columnIdx1 + 1);
            col2.setMax(columnIdx1 + 1);
        }
        ColumnHelper.sortColumns(getCols(sheet));
    }

    /**
     * Gives <code>toColumnIdx</code> the width, hidden flag and style of
     * <code>fromColumnIdx</code>. Nothing is copied when that column has no definition.
     */
    static void copyColumnAttributes(XSSFSheet sheet, int fromColumnIdx, int toColumnIdx) {
        ColumnHelper helper = sheet.getColumnHelper();
        CTCol from = helper.getColumn(fromColumnIdx, false);
        if (from != null) {
            CTCol to = CTCol.Factory.newInstance();
            to.setMin(toColumnIdx + 1);
            to.setMax(toColumnIdx + 1);
            helper.setColumnAttributes(from, to);
            helper.addCleanColIntoCols(getCols(sheet), to);
        }
    }

    /**
     * The sheet's column helper merges all definitions into a single cols element.
     */
    private static CTCols getCols(XSSFSheet sheet) {
        return sheet.getCTWorksheet().getColsArray(0);
    }

    private static void moveCell(XSSFRow row, XSSFCell cell, int columnIdx) {
        XSSFCell target = row.createCell(columnIdx);
        target.getCTCell().set(cell.getCTCell());
        target.getCTCell().setR(new CellReference(row.getRowNum(), columnIdx).formatAsString());
        row.removeCell(cell);
    }
}
