/*
 * Holds a zero-based row and column index pair for a cell, built either from indices or from an
 * A1-style string parsed by POI's CellReference. The indices are never changed after construction.
 * Equality and hash code use both indices, so references work as map keys.
 */
package com.cydevia.ooxml.sml;

import org.apache.poi.ss.util.CellReference;

public class SmlCellReference {
    private int rowIdx;
    private int columnIdx;

    private SmlCellReference(int row, int column) {
        this.rowIdx = row;
        this.columnIdx = column;
    }

    /**
     * Parses text such as "B3" into row 2, column 1.
     */
    private SmlCellReference(CellReference cellRef) {
        this(cellRef.getRow(), cellRef.getCol());
    }

    public static SmlCellReference get(int row, int column) {
        return new SmlCellReference(row, column);
    }

    public static SmlCellReference get(String cellRef) {
        return new SmlCellReference(new CellReference(cellRef));
    }
    
    /**
     * Package-private bridge to POI; builds a fresh CellReference on each call.
     */
    CellReference getCellReference(){
        return new CellReference(rowIdx, columnIdx);
    }
    
    public int getRowIndex(){
        return rowIdx;
    }
    
    public int getColumnIndex(){
        return columnIdx;
    }

    @Override
    public String toString() {
        // Prints indices, not A1 notation; B3 prints as [2,1].
        return "[" + getRowIndex() + "," + getColumnIndex() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + columnIdx;
        result = prime * result + rowIdx;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        SmlCellReference other = (SmlCellReference) obj;
        if (columnIdx != other.columnIdx || rowIdx != other.rowIdx) return false;
        return true;
    }

    /**
     * Converts a zero-based column index to letters: 0 gives A, 25 gives Z, 26 gives AA.
     */
    public static String getColumnName(int columnIndex) {
        return CellReference.convertNumToColString(columnIndex);
    }

}
