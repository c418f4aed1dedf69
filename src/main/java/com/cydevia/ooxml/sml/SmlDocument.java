/*
 * Wraps one POI XSSF workbook and exposes reading, writing and editing on it: sheets, tables,
 * differential formats, named ranges, cached formula values and cell traversal. The sheet, table
 * and cell wrappers it hands out are built fresh on each call and point back at this document, so
 * they all act on the one shared workbook. Creating a table or a differential format first scans
 * what the workbook already holds to pick new part numbers and ids. Differential formats are read
 * and appended through reflection on the styles table's private list.
 */
package com.cydevia.ooxml.sml;

import com.cydevia.ooxml.InvalidDocumentException;
import com.cydevia.platform.i18n.Localization;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.POIXMLException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.CommonsLogger;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.Table;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFactory;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTDxf;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTNumFmt;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumn;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableColumns;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTablePart;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableParts;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTTableStyleInfo;

public class SmlDocument {

  static {
    // Runs once when this class loads, so POI reads the CommonsLogger setting before any workbook
    // is opened through this class.
    System.setProperty("org.apache.poi.util.POILogger", CommonsLogger.class.getName());
  }

  private XSSFWorkbook workBook;

  private SmlDocument(XSSFWorkbook workBook) {
    this.workBook = workBook;
  }

  /**
   * Any exception from parsing is wrapped, not only format errors, with a localized message and
   * the original kept as the cause.
   */
  public static SmlDocument fromInputStream(InputStream in) throws InvalidDocumentException {
    try {
      return new SmlDocument(new XSSFWorkbook(in));
    } catch (Exception e) {
      throw new InvalidDocumentException(
          Localization.getString("core.ooxml.messageInvalidExcelDocument"), e);
    }
  }

  /**
   * The stream is closed even when writing fails, and a failure while closing is swallowed so it
   * cannot replace the write exception.
   */
  public void writeTo(File file) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    try {
      workBook.write(out);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Closes the caller's stream whether or not the write succeeded, so the caller must not reuse it
   * afterwards.
   */
  public void writeToAndClose(OutputStream out) throws IOException {
    try {
      workBook.write(out);
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        // do nothing
      }
    }
  }

  public XSSFWorkbook getWorkBook() {
    return workBook;
  }

  /**
   * Each call builds a new SmlSheet, so state it caches, such as its merged-region index, is not
   * shared between calls.
   */
  public SmlSheet getSheet(int index) {
    return new SmlSheet(this, workBook.getSheetAt(index));
  }

  public int getSheetCount() {
    return workBook.getNumberOfSheets();
  }

  public SmlSheet getSheet(String name) {
    XSSFSheet sheet = workBook.getSheet(name);
    // Returns null when no sheet has this name rather than wrapping a null sheet.
    return sheet != null ? new SmlSheet(this, sheet) : null;
  }

  public SmlSheet createSheet(String name) {
    return new SmlSheet(this, workBook.createSheet(name));
  }

  /**
   * Keys are table names, so if two tables share a name the one met later in sheet order replaces
   * the earlier one; a workbook without tables gives an empty map.
   */
  public Map<String, Table> getTables() {
    Map<String, Table> tablesMap = new HashMap<String, Table>();
    for (XSSFSheet sheet : workBook) {
      for (Table table : getTables(sheet)) {
        tablesMap.put(table.getCTTable().getName(), table);
      }
    }
    return tablesMap;
  }

  /**
   * Tables are found among the sheet's related document parts, so a table is seen here only if it
   * is linked to the sheet as a relation.
   */
  private List<Table> getTables(XSSFSheet sheet) {
    List<Table> tables = new ArrayList<Table>();
    for (POIXMLDocumentPart part : sheet.getRelations()) {
      if (part instanceof Table) {
        tables.add((Table) part);
      }
    }
    return tables;
  }

  /**
   * Returns null when no table on this sheet has the name; name must be non-null because equals is
   * called on it.
   */
  SmlTable getTable(XSSFSheet sheet, String name) {
    List<Table> tables = getTables(sheet);
    for (Table table : tables) {
      if (name.equals(table.getCTTable().getName())) {
        return new SmlTable(this, table);
      }
    }
    return null;
  }

  public SmlTable getTable(String name) {
    Map<String, Table> tables = getTables();
    Table table = tables.get(name);
    return table != null ? new SmlTable(this, table) : null;
  }

  public SmlTable createTable(SmlSheet sheet, String name, SmlCellReference start,
      SmlCellReference end, List<String> headers) {
    // The range must span at least two rows and two columns, so B2:B5 is rejected while B2:C3
    // passes.
    if (end.getRowIndex() - start.getRowIndex() < 1
        || end.getColumnIndex() - start.getColumnIndex() < 1) {
      throw new IllegalArgumentException(
          new StringBuilder("illegal table range: start=").append(start).append(", end=")
              .append(end).toString());
    }
    if (headers.isEmpty()) {
      throw new IllegalArgumentException("headers list is empty");
    }
    // Header count must equal the column count, so start A1 and end C5 need exactly three headers.
    if (end.getColumnIndex() - start.getColumnIndex() + 1 != headers.size()) {
      throw new IllegalArgumentException(
          new StringBuilder("headers count does not match table size: start=").append(start)
              .append(", end=").append(end).append(", headers=").append(headers).toString());

    }
    // add table
    XSSFSheet xSheet = sheet.get();
    // The part number is the lowest one no table part in the package has yet, so with parts 1 and
    // 3 present the new part gets 2.
    int partNumber = 1;
    try {
      while (workBook.getPackage().containPart(
          PackagingURIHelper.createPartName(XSSFRelation.TABLE.getFileName(partNumber)))) {
        partNumber++;
      }
    } catch (InvalidFormatException e) {
      // The checked format exception is turned into POI's unchecked exception.
      throw new POIXMLException(e);
    }
    Table table = (Table) xSheet.createRelationship(XSSFRelation.TABLE,
        XSSFFactory.getInstance(),
        partNumber);
    CTTableParts tableParts = xSheet.getCTWorksheet().getTableParts();
    // A worksheet without tables has no tableParts element yet; it is created once and reused for
    // later tables.
    if (tableParts == null) {
      tableParts = xSheet.getCTWorksheet().addNewTableParts();
    }
    CTTablePart tablePart = tableParts.addNewTablePart();
    // Links the worksheet entry to the new part through the relationship id; without it the
    // worksheet XML would not refer to the table.
    tablePart.setId(table.getPackageRelationship().getId());
    // set table name, id, columns
    CTTable ctTable = table.getCTTable();
    // One above the largest table id in the whole workbook, not just this sheet.
    ctTable.setId(getNewTableId());
    ctTable.setName(name);
    ctTable.setDisplayName(name);
    CTTableColumns tableColumns = ctTable.addNewTableColumns();
    tableColumns.setCount(headers.size());
    int idx = 0;
    for (String header : headers) {
      CTTableColumn column = tableColumns.addNewTableColumn();
      column.setName(header);
      idx++;
      // Column ids start at 1 and follow header order.
      column.setId(idx);
    }
    // set table style
    String styleName = getDefaultTableStyleName();
    if (styleName != null) {
      // Row stripes on; column stripes and first or last column emphasis off.
      CTTableStyleInfo styleInfo = ctTable.addNewTableStyleInfo();
      styleInfo.setName(styleName);
      styleInfo.setShowRowStripes(true);
      styleInfo.setShowColumnStripes(false);
      styleInfo.setShowFirstColumn(false);
      styleInfo.setShowLastColumn(false);
    }
    // create header row
    createHeaderRow(xSheet, start.getCellReference(), headers);
    // set table reference
    SmlTable.setTableRef(table, start.getCellReference(),
        end.getCellReference());
    return new SmlTable(this, table);
  }

  private String getDefaultTableStyleName() {
    return "TableStyleMedium9";
  }

  /**
   * Starts at -1 so a workbook without tables gives id 0; with ids 1 and 4 present it gives 5, and
   * gaps are not reused.
   */
  private long getNewTableId() {
    long maxId = -1;
    for (XSSFSheet sheet : workBook) {
      for (Table table : getTables(sheet)) {
        long id = table.getCTTable().getId();
        if (id > maxId) {
          maxId = id;
        }
      }
    }
    return maxId + 1;
  }

  /**
   * Existing rows and cells are reused so other cells in the row keep their contents, but each
   * header cell is forced to string and overwritten. Header i goes to column start.getCol() + i,
   * so with start C3 the second header lands in D3.
   */
  private void createHeaderRow(XSSFSheet sheet, CellReference start, List<String> headers) {
    int rowIdx = start.getRow();
    XSSFRow row = sheet.getRow(rowIdx);
    if (row == null) {
      row = sheet.createRow(rowIdx);
    }
    int idx = 0;
    for (String header : headers) {
      int columnIdx = start.getCol() + idx++;
      XSSFCell cell = row.getCell(columnIdx);
      if (cell == null) {
        cell = row.createCell(columnIdx);
      }
      cell.setCellType(XSSFCell.CELL_TYPE_STRING);
      cell.setCellValue(header);
    }
  }

  /**
   * Appends a dxf holding only a number format and returns its zero-based index; if the list has 3
   * entries after adding, the result is 2.
   */
  public long createDxfForFormat(String format) {
    StylesTable stylesTable = workBook.getStylesSource();
    CTDxf dxf = CTDxf.Factory.newInstance();
    CTNumFmt numFmt = dxf.addNewNumFmt();
    numFmt.setNumFmtId(getNewDxfFormatId(stylesTable));
    numFmt.setFormatCode(format);
    return putDxf(stylesTable, dxf) - 1;
  }

  /**
   * Returns the list size after appending, which is the one-based position of the new entry.
   */
  private static int putDxf(StylesTable stylesTable, CTDxf dxf) {
    List<CTDxf> dxfs = getDxfs(stylesTable);
    dxfs.add(dxf);
    return dxfs.size();
  }

  /**
   * POI 3.7 keeps the dxf list private and rewrites the dxfs element from it on save, so the list
   * itself is read.
   */
  @SuppressWarnings("unchecked")
  private static List<CTDxf> getDxfs(StylesTable stylesTable) {
    try {
      Field field = StylesTable.class.getDeclaredField("dxfs");
      field.setAccessible(true);
      return (List<CTDxf>) field.get(stylesTable);
    } catch (ReflectiveOperationException e) {
      // Reflection failures become an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Ids start above 165, so the first dxf format gets 166; with dxf ids 168 and 170 present the
   * next is 171. Only number formats held in the dxf list are scanned.
   */
  private long getNewDxfFormatId(StylesTable stylesTable) {
    long maxFormatId = 165;
    List<CTDxf> dxfs = getDxfs(stylesTable);
    for (int i = 0; i < dxfs.size(); i++) {
      CTDxf dxf = dxfs.get(i);
      CTNumFmt numFmt = dxf.getNumFmt();
      if (numFmt != null) {
        maxFormatId = Math.max(maxFormatId, numFmt.getNumFmtId());
      }
    }
    return maxFormatId + 1;
  }

  public void createNamedRange(String name, String formula) {
    XSSFName range = workBook.createName();
    range.setNameName(name);
    range.setRefersToFormula(formula);
  }

  /**
   * Drops the stored value of each formula cell while keeping the formula; cells of other types
   * are left as they are.
   */
  public void removeCachedCalculatedValues() {
    for (XSSFSheet sheet : workBook) {
      for (Row row : sheet) {
        for (Cell cell : row) {
          if (cell.getCellType() == XSSFCell.CELL_TYPE_FORMULA) {
            CTCell ctCell = ((XSSFCell) cell).getCTCell();
            if (ctCell.isSetV()) {
              ctCell.unsetV();
            }
          }
        }
      }
    }
  }

  public SmlCellStyle createCellStyle() {
    return new SmlCellStyle(workBook, workBook.createCellStyle());
  }

  public short getOrCreateDataFormat(String format) {
    return workBook.createDataFormat().getFormat(format);
  }

  /**
   * dxfId is an index into the dxf list as returned by createDxfForFormat, and an index outside
   * the list makes get throw. Returns null when that dxf has no number format.
   */
  public String getDxfFormatCode(long dxfId) {
    CTDxf dxf = getDxfs(workBook.getStylesSource()).get((int) dxfId);
    if (dxf.getNumFmt() != null) {
      return dxf.getNumFmt().getFormatCode();
    }
    return null;
  }

  /**
   * Names are collected first and removed afterwards, because removing while indexing would shift
   * later names down and skip some. An empty prefix matches every name.
   */
  public void removeNamedRangesWithPrefix(String prefix) {
    List<String> toRemove = new ArrayList<String>();
    for (int nameIdx = 0; nameIdx < workBook.getNumberOfNames(); nameIdx++) {
      String name = workBook.getNameAt(nameIdx).getNameName();
      if (name.startsWith(prefix)) {
        toRemove.add(name);
      }
    }
    for (String name : toRemove) {
      workBook.removeName(name);
    }
  }

  public static interface ICellVisitor {
    void visitCell(SmlCell cell);
  }

  /**
   * Only cells that exist are visited, sheet by sheet and row by row, each wrapped in a new
   * SmlCell.
   */
  public void visitCells(ICellVisitor visitor) {
    for (XSSFSheet sheet : workBook) {
      for (Row row : sheet) {
        for (Cell cell : row) {
          visitor.visitCell(new SmlCell((XSSFCell) cell));
        }
      }
    }
  }
}
