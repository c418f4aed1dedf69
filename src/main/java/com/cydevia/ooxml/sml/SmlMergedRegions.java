/*
 * Indexes a sheet's merged regions by row once, at construction, so later changes to the sheet are
 * not seen. Each region is stored under every row it spans; cell lookups scan only that row's
 * list, and the sorted keys give the next row that has a region.
 */
package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmlMergedRegions {

  /**
   * A region over rows 2 to 4 appears in the lists for rows 2, 3 and 4.
   */
  @NotNull
  private SortedMap<Integer, List<SmlCellRange>> mergedRangesMap = new TreeMap<Integer, List<SmlCellRange>>();

  public SmlMergedRegions(@NotNull SmlSheet smlSheet) {
    XSSFSheet sheet = smlSheet.get();
    for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
      CellRangeAddress mergedRegion = sheet.getMergedRegion(i);
      SmlCellRange mergeRange = new SmlCellRange(mergedRegion.getFirstRow(),
          mergedRegion.getLastRow(), mergedRegion.getFirstColumn(),
          mergedRegion.getLastColumn());
      for (int rowIndex = mergeRange.getFirstRowIndex(); rowIndex <= mergeRange
          .getLastRowIndex(); rowIndex++) {
        List<SmlCellRange> rowRanges = mergedRangesMap.get(rowIndex);
        if (rowRanges == null) {
          rowRanges = new ArrayList<SmlCellRange>();
          mergedRangesMap.put(rowIndex, rowRanges);
        }
        rowRanges.add(mergeRange);
      }
    }

  }

  /**
   * Returns the first region in this row's list that contains the cell, or null when the row has
   * none.
   */
  @Nullable
  public SmlCellRange getMergedRegion(int rowIndex, int columnIndex) {
    List<SmlCellRange> rowRanges = mergedRangesMap.get(rowIndex);
    if (rowRanges != null) {
      for (SmlCellRange mergeRange : rowRanges) {
        if (mergeRange.containsCell(rowIndex, columnIndex)) {
          return mergeRange;
        }
      }
    }
    return null;
  }

  /**
   * Lowest row at or after rowIndexFrom covered by any region, or -1; with regions over rows 5-6
   * and 10, starting from 7 gives 10.
   */
  public int getRowIndexWithMergedRegion(int rowIndexFrom) {
    SortedMap<Integer, List<SmlCellRange>> tailMap = mergedRangesMap.tailMap(rowIndexFrom);
    if (!tailMap.isEmpty()) {
      return tailMap.firstKey();
    } else {
      return -1;
    }
  }
}
