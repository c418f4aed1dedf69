/*
 * Tests table editing in spreadsheet documents: adding rows, reusing an empty last row, inserting,
 * removing and swapping columns, and giving each new table a unique id. A shared fixture builds a
 * workbook with plain POI, loads it as an SmlDocument, sets a column width and creates a table. It
 * then saves and reloads, so every test starts from written bytes. Each test changes the table and
 * mostly reloads again before checking the table range, headers, cell text and column widths. The
 * provider field writes predictable text into new cells and logs each callback, so tests can check
 * the order and indices that addRow passes.
 */
package com.cydevia.ooxml.sml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.xssf.model.Table;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class SmlTableTest {

    private static SmlDocument load(byte[] xlsx) {
        return SmlDocument.fromInputStream(new ByteArrayInputStream(xlsx));
    }

    /**
     * The document is written and parsed again, so the checks see what survived serialisation
     * rather than in-memory state.
     */
    private static SmlDocument reload(SmlDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeToAndClose(out);
        return load(out.toByteArray());
    }

    /** Sheet "S" with table "T" over B2:C4: headers X, Y, rows x1 y1 and x2 y2; column B is 75 px wide. */
    private static SmlDocument tableDocument() throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("S");
        // Zero-based rows 2 and 3 are sheet rows 3 and 4, and cell indices 1 and 2 are columns B
        // and C, giving x1 y1 in B3:C3 and x2 y2 in B4:C4. Header row 2 is not created here; the
        // tests expect createTable to supply X and Y there.
        for (int row = 2; row <= 3; row++) {
            sheet.createRow(row).createCell(1).setCellValue("x" + (row - 1));
            sheet.getRow(row).createCell(2).setCellValue("y" + (row - 1));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        SmlDocument doc = load(out.toByteArray());
        SmlSheet smlSheet = doc.getSheet("S");
        // Sheet column 1 is B, the table's first column; the other tests expect this width to move
        // with column inserts and swaps.
        smlSheet.setColumnWidth(1, 75);
        doc.createTable(smlSheet, "T", SmlCellReference.get("B2"), SmlCellReference.get("C4"), Arrays.asList("X", "Y"));
        return reload(doc);
    }

    /**
     * Converts an A1 reference to zero-based indices on sheet "S" and returns null when no cell
     * exists, which the column-removal test relies on.
     */
    private static String text(SmlDocument doc, String ref) {
        SmlCellReference r = SmlCellReference.get(ref);
        SmlCell cell = doc.getSheet("S").getCell(r.getRowIndex(), r.getColumnIndex());
        return cell != null ? cell.getString() : null;
    }

    private final List<String> calls = new ArrayList<String>();

    /**
     * Writes header plus table row number, so row 3 of column X becomes "X3". Each call is logged
     * as sheet column, row, column and header, and finishRow adds "finish" once per row.
     */
    private final SmlTable.IRowDataProvider provider = new SmlTable.IRowDataProvider() {
        public void setCell(SmlCell cell, int rowTableIdx, int columnTableIdx, String header) {
            cell.setString(header + rowTableIdx);
            calls.add(cell.getReference().getColumnIndex() + ":" + rowTableIdx + ":" + columnTableIdx + ":" + header);
        }

        public void finishRow() {
            calls.add("finish");
        }
    };

    @Test
    public void addRowExtendsTableAndFillsCellsThroughProvider() throws IOException {
        SmlDocument doc = tableDocument();
        SmlTable table = doc.getTable("T");
        assertEquals(Arrays.asList("X", "Y"), table.getColumnHeaders());
        assertEquals(2, table.getDataRowsCount());

        // The return value is the zero-based sheet row of the new row: sheet row 5 is index 4,
        // while rowTableIdx is the 1-based data row 3.
        assertEquals(4, table.addRow(provider));
        // Both cells are filled left to right before a single finishRow.
        assertEquals(Arrays.asList("1:3:0:X", "2:3:1:Y", "finish"), calls);

        SmlDocument saved = reload(doc);
        assertEquals("B2:C5", saved.getTable("T").get().getCTTable().getRef());
        assertEquals(3, saved.getTable("T").getDataRowsCount());
        assertEquals("X3", text(saved, "B5"));
        assertEquals("Y3", text(saved, "C5"));
        // Index 1 of the second data row reads the Y column, so the existing rows are left as they
        // were.
        assertEquals("y2", saved.getTable("T").getDataRows().get(1).getStringCellValue(1));
    }

    @Test
    public void addRowReusesEmptyLastDataRow() throws IOException {
        SmlDocument doc = tableDocument();
        SmlTable table = doc.getTable("T");
        // Shrinks the range to B2:C3, and extendTableByRow grows it back to B2:C4, so the table
        // ends with an empty data row.
        table.removeLastRow();
        assertEquals(1, table.getDataRowsCount());
        assertEquals("B2:C3", table.get().getCTTable().getRef());
        table.extendTableByRow();

        // addRow fills that empty row instead of appending: it returns sheet row index 3 (sheet
        // row 4), the range stays B2:C4, and rowTableIdx 2 writes "X2".
        assertEquals(3, table.addRow(provider));
        assertEquals("B2:C4", table.get().getCTTable().getRef());
        assertEquals("X2", text(doc, "B4"));
    }

    @Test
    public void addAndRemoveColumnShiftCellsAndColumnWidths() throws IOException {
        SmlDocument doc = tableDocument();
        // Inserts header Z at table index 1, so Y and its data shift from column C to D and the
        // range widens to D.
        doc.getTable("T").addColumn(1, "Z", 0);

        SmlDocument added = reload(doc);
        SmlTable table = added.getTable("T");
        assertEquals(Arrays.asList("X", "Z", "Y"), table.getColumnHeaders());
        assertEquals("B2:D4", table.get().getCTTable().getRef());
        assertEquals("Z", text(added, "C2"));
        assertEquals("Y", text(added, "D2"));
        assertEquals("y1", text(added, "D3"));
        assertEquals("x1", text(added, "B3"));
        // The inserted column gets the same 75 width as the first table column.
        assertEquals(75, table.getColumnWidth(1));
        assertEquals(table.getColumnWidth(0), table.getColumnWidth(1));

        // Removing index 1 shifts Y back from D to C, leaves D empty and narrows the range to C4.
        table.removeColumn(1);
        SmlDocument removed = reload(added);
        assertEquals(Arrays.asList("X", "Y"), removed.getTable("T").getColumnHeaders());
        assertEquals("B2:C4", removed.getTable("T").get().getCTTable().getRef());
        assertEquals("Y", text(removed, "C2"));
        assertEquals("y2", text(removed, "C4"));
        assertNull(text(removed, "D3"));
    }

    @Test
    public void tableCreatedBesideSameNamedTablesGetsFreePartAndId() throws IOException {
        SmlDocument doc = tableDocument();
        SmlSheet other = doc.createSheet("R");
        doc.createTable(other, "U", SmlCellReference.get("A1"), SmlCellReference.get("B2"), Arrays.asList("P", "Q"));
        doc.createTable(doc.getSheet("S"), "U", SmlCellReference.get("E1"), SmlCellReference.get("F2"), Arrays.asList("P", "Q"));
        doc.createTable(other, "V", SmlCellReference.get("D1"), SmlCellReference.get("E2"), Arrays.asList("P", "Q"));

        SmlDocument saved = reload(doc);
        Set<Long> ids = new HashSet<Long>();
        for (XSSFSheet sheet : saved.getWorkBook()) {
            for (POIXMLDocumentPart part : sheet.getRelations()) {
                // Every sheet relation here is a table part, and Set.add returns false on a
                // repeated id, so a shared id fails the test.
                assertTrue(ids.add(((Table) part).getCTTable().getId()));
            }
        }
        assertEquals(4, ids.size());
        assertEquals("D1:E2", saved.getTable("V").get().getCTTable().getRef());
    }

    @Test
    public void swapColumnsSwapsHeadersAndCells() throws IOException {
        SmlDocument doc = tableDocument();
        // Swapping moves the headers, the data cells and the column width (75 now sits on table
        // column 1).
        doc.getTable("T").swapColumns(0, 1);

        SmlDocument swapped = reload(doc);
        assertEquals(Arrays.asList("Y", "X"), swapped.getTable("T").getColumnHeaders());
        assertEquals("Y", text(swapped, "B2"));
        assertEquals("X", text(swapped, "C2"));
        assertEquals("y1", text(swapped, "B3"));
        assertEquals("x2", text(swapped, "C4"));
        assertEquals(75, swapped.getTable("T").getColumnWidth(1));
    }
}
