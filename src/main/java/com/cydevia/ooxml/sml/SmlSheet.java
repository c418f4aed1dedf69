package com.cydevia.ooxml.sml;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HeaderFooter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.helpers.ColumnHelper;
import org.jetbrains.annotations.Nullable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

public class SmlSheet {
  private SmlDocument smlDocument;
  private XSSFSheet sheet;
  /**
   * Built lazily on first use and not rebuilt if merged regions change afterwards.
   */
  private SmlMergedRegions mergedRegions;

  private static final int MAXIMUM_DIGIT_WIDTH = 7;

  public SmlSheet(SmlDocument smlDocument, XSSFSheet sheet) {
    this.smlDocument = smlDocument;
    this.sheet = sheet;
  }

  public SmlDocument getDocument() {
    return smlDocument;
  }

  public XSSFSheet get() {
    return sheet;
  }

  public int getLastRowIdx() {
    return sheet.getLastRowNum();
  }

  /**
   * Finds nearest row index with defined or merged cell from given <code>rowIndexFrom</code>
   * to the end of sheet, otherwise returns <code>-1</code>.
   *
   * Merged regions are calculated on first use and then reused.
   *
   * @param rowIndexFrom the start row index to check for next row
   */
  public int getRowIndexWithCell(int rowIndexFrom) {
    initMergedRegions();

    int existingRowIndex = getExistingRowIndex(rowIndexFrom);
    int mergedRowIndex = mergedRegions.getRowIndexWithMergedRegion(rowIndexFrom);

    // -1 from either source means that source has no row. The nearer of the two is returned when
    // both exist.
    if (existingRowIndex < 0) {
      return mergedRowIndex;
    }
    if (mergedRowIndex < 0) {
      return existingRowIndex;
    }
    return Math.min(existingRowIndex, mergedRowIndex);
  }

  /**
   * Rows are iterated in ascending index order, so the first one at or after
   * <code>rowIndexFrom</code> is the nearest.
   */
  private int getExistingRowIndex(int rowIndexFrom) {
    for (Row row : sheet) {
      if (row.getRowNum() >= rowIndexFrom) {
        return row.getRowNum();
      }
    }
    return -1;
  }

  public int getLastColumnIdx(int rowIdx) {
    XSSFRow row = sheet.getRow(rowIdx);
    // POI's last cell number is one past the last cell index, so this acts as a column count. A
    // missing row gives 0.
    return row != null ? row.getLastCellNum() : 0;
  }

  // returns null if cell does not exist
  public SmlCell getCell(int rowIdx, int columnIdx) {
    XSSFRow row = sheet.getRow(rowIdx);
    if (row != null) {
      XSSFCell cell = row.getCell(columnIdx);
      if (cell != null) {
        return new SmlCell(cell);
      }
    }
    return null;
  }

  public SmlCell getOrCreateCell(int rowIdx, int columnIdx) {
    XSSFRow row = sheet.getRow(rowIdx);
    if (row == null) {
      row = sheet.createRow(rowIdx);
    }
    XSSFCell cell = row.getCell(columnIdx);
    if (cell == null) {
      cell = row.createCell(columnIdx);
      cell.getCellStyle().setLocked(true);
    }
    return new SmlCell(cell);
  }

  /**
   * Returns merged region for given <code>rowIndex</code> and <code>columnIndex</code>
   *
   * @return merged region if exists
   */
  @Nullable
  public SmlCellRange getMergedRegion(int rowIndex, int columnIndex) {
    initMergedRegions();
    return mergedRegions.getMergedRegion(rowIndex, columnIndex);
  }

  private void initMergedRegions() {
    if (mergedRegions == null) {
      mergedRegions = new SmlMergedRegions(this);
    }
  }

  public void setHidden() {
    XSSFWorkbook workBook = sheet.getWorkbook();
    // Hides the sheet by its current index in the workbook.
    workBook.setSheetHidden(workBook.getSheetIndex(sheet), true);
  }

  public SmlTable getTable(String name) {
    return smlDocument.getTable(sheet, name);
  }

  public void remove() {
    XSSFWorkbook workBook = sheet.getWorkbook();
    int sheetIndex = workBook.getSheetIndex(sheet);
    // Relations are removed before the sheet itself is removed.
    removeRelations();
    workBook.removeSheetAt(sheetIndex);
  }

  private void removeRelations() {
    // A copy is iterated because removeRelation changes the sheet's own relation list.
    ArrayList<POIXMLDocumentPart> relations = new ArrayList<POIXMLDocumentPart>(
        sheet.getRelations());
    for (POIXMLDocumentPart part : relations) {
      sheet.removeRelation(part);
    }
  }

  public void addListFormulaValidation(SmlCellRange range, String formula) {
    DataValidationHelper helper = sheet.getDataValidationHelper();
    DataValidationConstraint constraint = helper.createFormulaListConstraint(formula);
    DataValidation validation = helper.createValidation(constraint, range.get());
    // STOP rejects any entry not produced by the list formula.
    validation.setErrorStyle(DataValidation.ErrorStyle.STOP);
    validation.setShowErrorBox(true);
    sheet.addValidationData(validation);
  }

  /**
   * The insert and delete flags of the sheet protection are locks, so false allows the action. A
   * null password removes the protection, as in {@link XSSFSheet#protectSheet(String)}, which in
   * POI 3.7 adds a new protection element on each call, so an existing one is removed first.
   */
  public void protect(String password, boolean allowInsertDeleteRows,
      boolean allowInsertDeleteColumns) {
    if (password != null && get().getCTWorksheet().isSetSheetProtection()) {
      get().getCTWorksheet().unsetSheetProtection();
    }
    get().protectSheet(password);
    if (password != null) {
      CTSheetProtection protection = get().getCTWorksheet().getSheetProtection();
      protection.setInsertRows(!allowInsertDeleteRows);
      protection.setDeleteRows(!allowInsertDeleteRows);
      protection.setInsertColumns(!allowInsertDeleteColumns);
      protection.setDeleteColumns(!allowInsertDeleteColumns);
    }
  }

  public enum HeaderFooterPart {
    LEFT, CENTER, RIGHT
  }

  public String getHeader(HeaderFooterPart part) {
    return getHeaderFooterPart(get().getHeader(), part);
  }

  public String getFooter(HeaderFooterPart part) {
    return getHeaderFooterPart(get().getFooter(), part);
  }

  private String getHeaderFooterPart(HeaderFooter headerFooter, HeaderFooterPart part) {
    switch (part) {
    case LEFT:
      return headerFooter.getLeft();
    case CENTER:
      return headerFooter.getCenter();
    case RIGHT:
      return headerFooter.getRight();
    // Unreachable for the three constants; returns null.
    default:
      return null;
    }
  }

  public void setHeader(HeaderFooterPart part, String value) {
    setHeaderFooterPart(get().getHeader(), part, value);
  }

  public void setFooter(HeaderFooterPart part, String value) {
    setHeaderFooterPart(get().getFooter(), part, value);
  }

  public SmlCell.SmlComment getComment(int rowIndex, int columnIndex) {
    XSSFComment comment = sheet.getCellComment(rowIndex, columnIndex);
    return comment != null ? new SmlCell.SmlComment(comment, sheet.getWorkbook()) : null;
  }

  private void setHeaderFooterPart(HeaderFooter headerFooter, HeaderFooterPart part, String value) {
    switch (part) {
    case LEFT:
      headerFooter.setLeft(value);
      break;
    case CENTER:
      headerFooter.setCenter(value);
      break;
    case RIGHT:
      headerFooter.setRight(value);
      break;
    default:
      // nothing here
    }
  }

  public String getName() {
    return sheet.getSheetName();
  }

  public ImageTable getImageTable() {
    return new ImageTable(getImages());
  }

  public List<ImageInfo> getImages() {
    List<ImageInfo> result = new ArrayList<ImageInfo>();
    for (XSSFDrawing drawing : getDrawings()) {
      result.addAll(ImageInfo.fromDrawingPart(drawing));
    }
    return result;
  }

  private List<XSSFDrawing> getDrawings() {
    List<XSSFDrawing> drawings = new ArrayList<XSSFDrawing>();
    for (POIXMLDocumentPart part : sheet.getRelations()) {
      if (part instanceof XSSFDrawing) {
        drawings.add((XSSFDrawing) part);
      }
    }
    return drawings;
  }

  /**
   * @param columnIndex start from 0
   */
  public int getColumnWidth(int columnIndex) {
    ColumnHelper columnHelper = sheet.getColumnHelper();
    CTCol column = columnHelper.getColumn(columnIndex, false);
    double widthInCharacters;
    if (column != null && column.isSetWidth()) {
      widthInCharacters = column.getWidth();
    } else {
      CTSheetFormatPr pr = sheet.getCTWorksheet().getSheetFormatPr();
      // Without sheet format properties or a default column width, the base width is used, 8
      // characters unless set, which converts to 56 px.
      widthInCharacters = pr == null ? 8
          : pr.isSetDefaultColWidth() ? pr.getDefaultColWidth() : pr.getBaseColWidth();
    }
    return charactersToPixels(widthInCharacters);
  }

  /**
   * See {@link ColumnHelper#setColWidth(int, double)} for details.
   *
   * @param columnIndex start from 0
   */
  public void setColumnWidth(int columnIndex, int widthInPixels) {
    ColumnHelper columnHelper = sheet.getColumnHelper();
    columnHelper.setColWidth(columnIndex, pixelsToCharacters(widthInPixels));
    // Marks the width as custom so the set width applies instead of the default.
    columnHelper.setCustomWidth(columnIndex, true);
  }

  /**
   * Converts a column width given in characters to pixels, using a fixed maximum digit width.
   */
  public static int charactersToPixels(double widthInCharacters) {
    // Adds 18/256 of a character as padding. For example, 10 characters gives floor((2560 + 18) /
    // 256 * 7) = floor(70.49) = 70 px.
    double padding = Math.floor(18);
    return (int) Math.floor(
        ((256d * widthInCharacters) + padding) / 256D * MAXIMUM_DIGIT_WIDTH);
  }

  public static double pixelsToCharacters(int widthInPixels) {
    // (widthInPixels - 5) / 7 is rounded to 2 decimals, so 75 px gives 10 characters. The second
    // step then gives floor(75 / 7 * 256) / 256 = 10.7109375.
    double charactersCount = (Math.floor(
        (widthInPixels - 5d) / MAXIMUM_DIGIT_WIDTH * 100 + 0.5)) / 100;
    return (Math.floor((charactersCount * MAXIMUM_DIGIT_WIDTH + 5) / MAXIMUM_DIGIT_WIDTH * 256))
        / 256D;
  }
}
