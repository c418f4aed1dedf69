/*
 * Tests SmlDocument and SmlSheet against workbooks built with POI. It covers sheet lookup, merged
 * regions, headers and footers, list validation, protection, column widths, dxf number formats,
 * images and rejection of non-workbook input. sampleWorkbook builds the shared fixture. save
 * writes a document to bytes, reload parses those bytes again, and part pulls one zip entry out as
 * text so the raw sheet XML can be checked.
 */
package com.cydevia.ooxml.sml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.ooxml.InvalidDocumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.record.PasswordRecord;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetProtection;

public class SmlDocumentTest {

    /**
     * Picture data for the image test. Only its content type and the stored file name are checked.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Sheet "S": A1 "v" merged over A1:B2, header left "H", a merged D8:E9 without cells, a cell in row 11. */
    private static SmlDocument sampleWorkbook() throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        // Because of this first sheet, "S" is the second sheet and is stored as
        // xl/worksheets/sheet2.xml.
        wb.createSheet("First");
        XSSFSheet sheet = wb.createSheet("S");
        sheet.createRow(0).createCell(0).setCellValue("v");
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        // D8:E9 (rows 7–8) has no cells. getRowIndexWithCell still treats its rows as occupied.
        sheet.addMergedRegion(new CellRangeAddress(7, 8, 3, 4));
        sheet.createRow(10).createCell(0).setCellValue("w");
        sheet.getHeader().setLeft("H");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return SmlDocument.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    private static byte[] save(SmlDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeToAndClose(out);
        return out.toByteArray();
    }

    private static SmlDocument reload(SmlDocument doc) throws IOException {
        return SmlDocument.fromInputStream(new ByteArrayInputStream(save(doc)));
    }

    private static String part(byte[] xlsx, String name) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(xlsx));
        // ZipInputStream positions on one entry at a time, so IOUtils.toString reads only the
        // matching entry. A missing entry fails the test with an AssertionError.
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            if (e.getName().equals(name)) {
                return IOUtils.toString(zip, "UTF-8");
            }
        }
        throw new AssertionError("no part " + name);
    }

    @Test
    public void workbookAndSheetsSurviveLoadEditAndSave() throws IOException {
        SmlDocument doc = sampleWorkbook();
        SmlSheet sheet = doc.getSheet("S");
        assertEquals(2, doc.getSheetCount());
        assertNull(doc.getSheet("missing"));

        // B2 (row 1, column 1) lies inside A1:B2, so the region returned is the one containing A1.
        // C3 is in no region.
        assertTrue(sheet.getMergedRegion(1, 1).containsCell(0, 0));
        assertNull(sheet.getMergedRegion(2, 2));
        assertEquals("H", sheet.getHeader(SmlSheet.HeaderFooterPart.LEFT));

        // The range arguments are first row, last row, first column, last column. Rows 0–4 and
        // column 2 become sqref C1:C5.
        sheet.addListFormulaValidation(new SmlCellRange(0, 4, 2, 2), "$Z$1:$Z$3");
        // In sheetProtection, a true flag blocks that action. These arguments leave row insert and
        // delete false (allowed) and column insert and delete true.
        sheet.protect("pw", true, false);
        sheet.setFooter(SmlSheet.HeaderFooterPart.RIGHT, "F");
        byte[] xlsx = save(doc);

        String sheetXml = part(xlsx, "xl/worksheets/sheet2.xml");
        assertTrue(sheetXml, sheetXml.matches("(?s).*<dataValidation [^>]*type=\"list\"[^>]*sqref=\"C1:C5\".*"));
        assertTrue(sheetXml, sheetXml.contains("<formula1>$Z$1:$Z$3</formula1>"));

        SmlDocument reloadedDoc = SmlDocument.fromInputStream(new ByteArrayInputStream(xlsx));
        SmlSheet reloaded = reloadedDoc.getSheet("S");
        CTSheetProtection protection = reloaded.get().getCTWorksheet().getSheetProtection();
        assertTrue(protection.getSheet());
        assertFalse(protection.getInsertRows());
        assertFalse(protection.getDeleteRows());
        assertTrue(protection.getInsertColumns());
        assertTrue(protection.getDeleteColumns());
        assertEquals("F", reloaded.getFooter(SmlSheet.HeaderFooterPart.RIGHT));
        assertEquals("H", reloaded.getHeader(SmlSheet.HeaderFooterPart.LEFT));

        // Protected again, the sheet keeps one protection, with the new password and flags.
        reloaded.protect("secret", false, true);
        sheetXml = part(save(reloadedDoc), "xl/worksheets/sheet2.xml");
        // Protecting again must replace the existing element, not add a second one.
        assertEquals(sheetXml, 1, StringUtils.countMatches(sheetXml, "<sheetProtection"));
        // The stored password attribute is the POI password hash written as four uppercase hex
        // digits.
        String hash = String.format("%04X", PasswordRecord.hashPassword("secret"));
        assertTrue(sheetXml, sheetXml.matches("(?s).*<sheetProtection password=\"" + hash
                + "\"[^>]* insertRows=\"true\" deleteRows=\"true\" insertColumns=\"false\" deleteColumns=\"false\"/>.*"));
    }

    @Test
    public void rowIndexWithCellTakesTheNearerOfRowsAndMergedRegions() throws IOException {
        SmlSheet sheet = sampleWorkbook().getSheet("S");
        // The result is the first row at or after the given one that has a cell or lies in a
        // merged region. Row 1 is inside A1:B2. From 2, the next is D8:E9 at row 7. From 9, the
        // next is the cell in row 10. Past row 10, the result is -1.
        assertEquals(0, sheet.getRowIndexWithCell(0));
        assertEquals(1, sheet.getRowIndexWithCell(1));
        assertEquals(7, sheet.getRowIndexWithCell(2));
        assertEquals(10, sheet.getRowIndexWithCell(9));
        assertEquals(-1, sheet.getRowIndexWithCell(11));
    }

    @Test
    public void columnWidthInPixelsIsKeptAndUnsetWidthIsTheBaseWidth() throws IOException {
        SmlDocument doc = sampleWorkbook();
        doc.getSheet("S").setColumnWidth(2, 78);

        SmlSheet sheet = reload(doc).getSheet("S");
        assertEquals(78, sheet.getColumnWidth(2));
        // POI writes sheet format properties without a default column width.
        assertEquals(56, sheet.getColumnWidth(5));
    }

    @Test
    public void dxfFormatsGetConsecutiveIdsReadBackAfterReload() throws IOException {
        SmlDocument doc = sampleWorkbook();
        long first = doc.createDxfForFormat("0.00");
        long second = doc.createDxfForFormat("0%");
        // Each new dxf gets the next id after the previous one.
        assertEquals(first + 1, second);

        SmlDocument reloaded = reload(doc);
        assertEquals("0.00", reloaded.getDxfFormatCode(first));
        assertEquals("0%", reloaded.getDxfFormatCode(second));
    }

    @Test
    public void imagesPlacedOnSheetAreListedAfterReload() throws IOException {
        SmlDocument doc = sampleWorkbook();
        XSSFWorkbook wb = doc.getWorkBook();
        int pictureIdx = wb.addPicture(PNG, Workbook.PICTURE_TYPE_PNG);
        doc.getSheet("S").get().createDrawingPatriarch()
                .createPicture(new XSSFClientAnchor(0, 0, 0, 0, 2, 3, 4, 6), pictureIdx);

        SmlSheet sheet = reload(doc).getSheet("S");
        List<ImageInfo> images = sheet.getImages();
        assertEquals(1, images.size());
        ImageInfo image = images.get(0);
        assertEquals(SmlCellReference.get("C4"), image.getAnchorCell());
        assertEquals("image/png", image.getContentType());
        assertEquals("image1.png", image.getFileName());
        assertTrue(image.getId().startsWith("rId"));
        // Images are found by their anchor cell. The range for row 3, column 2 (C4) finds the
        // picture. Rows 0–2 exclude row 3, so that range finds none.
        assertEquals(1, sheet.getImageTable().getImages(new SmlCellRange(3, 3, 2, 2)).size());
        assertEquals(0, sheet.getImageTable().getImages(new SmlCellRange(0, 2, 0, 5)).size());
    }

    @Test
    public void nonExcelStreamGivesLocalizedInvalidDocumentException() {
        try {
            // Input that is not a zip package must surface as InvalidDocumentException with a
            // readable message, not a lower-level parse error.
            SmlDocument.fromInputStream(new ByteArrayInputStream("plain text".getBytes()));
            fail();
        } catch (InvalidDocumentException e) {
            assertEquals("The file is not a valid Excel (.xlsx) workbook and cannot be read.", e.getMessage());
        }
    }
}
