package com.cydevia.ooxml.sml;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;

/**
 * A rectangular cell range given by 0-based row and column indexes, all bounds inclusive.
 */
public class SmlCellRange {

    private final CellRangeAddress range;

    public SmlCellRange(int firstRowIndex, int lastRowIndex, int firstColumnIndex, int lastColumnIndex) {
        range = new CellRangeAddress(firstRowIndex, lastRowIndex, firstColumnIndex, lastColumnIndex);
    }

    public int getFirstRowIndex() {
        return range.getFirstRow();
    }

    public int getLastRowIndex() {
        return range.getLastRow();
    }

    public boolean containsCell(int rowIndex, int columnIndex) {
        return range.isInRange(rowIndex, columnIndex);
    }

    /**
     * The range as a POI address list, as data validations take it.
     */
    public CellRangeAddressList get() {
        return new CellRangeAddressList(range.getFirstRow(), range.getLastRow(),
                range.getFirstColumn(), range.getLastColumn());
    }
}
