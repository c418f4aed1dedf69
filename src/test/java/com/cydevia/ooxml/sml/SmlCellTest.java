/*
 * Tests SmlCell over workbooks built with POI. It covers HTML text becoming rich-text runs and
 * coming back as HTML, font family and color mapping, the cell length limit, truncation in locked
 * cells, and variable expansion. newDocument builds a one-sheet workbook and loads it through
 * SmlDocument. reload writes and reparses a document, so those checks cover the saved file rather
 * than in-memory state.
 */
package com.cydevia.ooxml.sml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.VariableExpander;
import com.cydevia.platform.jobs.ILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class SmlCellTest {

    /**
     * Gives one bold run "a" followed by a plain run " b". The expected result is two runs, the
     * first of length 1.
     */
    private static final String BOLD_A = "<span style=\"font-weight:bold\">a</span> b";

    private static SmlDocument newDocument() throws IOException {
        XSSFWorkbook wb = new XSSFWorkbook();
        // A1 is saved with the default style, which has no protection.
        wb.createSheet("S").createRow(0).createCell(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return SmlDocument.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    private static SmlDocument reload(SmlDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeToAndClose(out);
        return SmlDocument.fromInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    /** POI 3.7 cannot return the font of a run without run properties. */
    private static boolean isBold(XSSFRichTextString rich, int run) {
        // The && makes a run without rPr count as not bold, and getFontOfFormattingRun is never
        // called for such a run.
        return rich.getCTRst().getRArray(run).isSetRPr() && rich.getFontOfFormattingRun(run).getBold();
    }

    @Test
    public void htmlBecomesRichTextRunsAndComesBackAsHtml() throws IOException {
        SmlDocument doc = newDocument();
        doc.getSheet("S").getOrCreateCell(0, 0).setText(Text.html(BOLD_A));

        SmlCell cell = reload(doc).getSheet("S").getCell(0, 0);
        XSSFRichTextString rich = cell.getXSSFCell().getRichStringCellValue();
        assertEquals("a b", rich.getString());
        assertEquals(2, rich.numFormattingRuns());
        assertEquals(1, rich.getLengthOfFormattingRun(0));
        assertTrue(isBold(rich, 0));
        assertFalse(isBold(rich, 1));
        // Setting HTML text also turns on wrap text in the cell style.
        assertTrue(cell.getXSSFCell().getCellStyle().getWrapText());

        Text value = (Text) cell.getValue();
        assertTrue(value.isHtml());
        // The HTML read back is regenerated from the runs, so the style text is normalized with a
        // space after the colon instead of matching the input.
        assertEquals("<span style=\"font-weight: bold\">a</span> b", value.getContent());
        assertEquals("a b", SmlCell.asString(value));
    }

    @Test
    public void firstFamilyOfFontFamilyListNamesTheRunFont() throws IOException {
        SmlCell cell = newDocument().getSheet("S").getOrCreateCell(0, 0);
        // Only the first family of each comma-separated list becomes the run font, with its quotes
        // removed.
        cell.setText(Text.html("<span style=\"font-family: 'Times New Roman', serif\">a</span>"
                + "<span style=\"font-family: Arial, sans-serif\">b</span>"));
        XSSFRichTextString rich = cell.getXSSFCell().getRichStringCellValue();
        assertEquals("Times New Roman", rich.getFontOfFormattingRun(0).getFontName());
        assertEquals("Arial", rich.getFontOfFormattingRun(1).getFontName());
    }

    @Test
    public void colorSurvivesRoundTripInMemoryAndThroughFile() throws IOException {
        Text red = Text.html("<span style=\"color:#ff0000\">r</span>");
        // roundTrip converts to runs and back in memory, without writing a file.
        String content = SmlCell.roundTrip(red).getContent();
        assertTrue(content, content.contains("color: #ff0000"));

        SmlDocument doc = newDocument();
        doc.getSheet("S").getOrCreateCell(0, 0).setText(red);
        content = ((Text) reload(doc).getSheet("S").getCell(0, 0).getValue()).getContent();
        assertTrue(content, content.contains("color: #ff0000"));
    }

    @Test
    public void runColorsAreResolvedThroughWorkbookThemeAndPalette() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        PackagePartName themeName = PackagingURIHelper.createPartName("/xl/theme/theme1.xml");
        // The theme part is written by hand and, at the relationship step, linked to the workbook.
        // This lets theme color indexes resolve on load.
        OutputStream theme = wb.getPackage().createPart(themeName, XSSFRelation.THEME.getContentType()).getOutputStream();
        // Excel's own themes hold dk1 as a system color, and its default font uses it.
        theme.write(("<a:theme xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><a:themeElements>"
                + "<a:clrScheme name=\"c\"><a:dk1><a:sysClr val=\"windowText\" lastClr=\"000000\"/></a:dk1><a:lt1><a:srgbClr val=\"FFFFFF\"/></a:lt1>"
                + "<a:dk2><a:srgbClr val=\"1F497D\"/></a:dk2><a:lt2><a:srgbClr val=\"EEECE1\"/></a:lt2></a:clrScheme></a:themeElements></a:theme>").getBytes("UTF-8"));
        theme.close();
        wb.getPackagePart().addRelationship(themeName, TargetMode.INTERNAL, XSSFRelation.THEME.getRelation());
        XSSFRichTextString rich = new XSSFRichTextString("abcdef");
        // Each pair is a theme color index and a tint in tenths. Indexes 3, 2 and 1 resolve to
        // dk2, lt2 and dk1, as the expected colors 1f497d, eeece1 and 000000 show.
        int[][] colors = {{3, 0}, {2, 0}, {2, 4}, {1, 0}};
        for (int i = 0; i < colors.length; i++) {
            XSSFFont font = wb.createFont();
            font.setThemeColor((short) colors[i][0]);
            // The tint is set on the font's color element, so {2, 4} becomes lt2 with tint 0.4.
            font.getCTFont().getColorArray(0).setTint(colors[i][1] / 10d);
            rich.applyFont(i, i + 1, font);
        }
        XSSFFont red = wb.createFont();
        red.setColor(IndexedColors.RED.getIndex());
        // These two runs use indexed palette colors instead of theme colors. RED and BLUE come
        // back as #ff0000 and #0000ff.
        rich.applyFont(4, 5, red);
        XSSFFont blue = wb.createFont();
        blue.setColor(IndexedColors.BLUE.getIndex());
        rich.applyFont(5, 6, blue);
        wb.createSheet("S").createRow(0).createCell(0).setCellValue(rich);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);

        SmlSheet sheet = SmlDocument.fromInputStream(new ByteArrayInputStream(out.toByteArray())).getSheet("S");
        // The value f5f4ed matches moving each lt2 channel 40% toward white: 238 + 17×0.4 = 244.8
        // rounds to f5, 236 gives 244 (f4), and 225 gives 237 (ed). dk1 yields #000000 from the
        // sysClr's lastClr.
        assertEquals("<span style=\"color: #1f497d\">a</span><span style=\"color: #eeece1\">b</span>"
                + "<span style=\"color: #f5f4ed\">c</span><span style=\"color: #000000\">d</span>"
                + "<span style=\"color: #ff0000\">e</span><span style=\"color: #0000ff\">f</span>",
                ((Text) sheet.getCell(0, 0).getValue()).getContent());
    }

    @Test
    public void tooLongValueIsRejectedWithLocalizedMessage() throws IOException {
        SmlCell cell = newDocument().getSheet("S").getOrCreateCell(0, 0);
        try {
            // 40000 characters is over the 32767 limit. The plain setString throws rather than
            // truncating.
            cell.setString(StringUtils.repeat("x", 40000));
            fail();
        } catch (UserFriendlyRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                    "The cell value has 40000 characters, more than the maximum of 32767 allowed"));
        }
    }

    @Test
    public void tooLongValueIsTrimmedOnlyInLockedCell() throws IOException {
        final List<String> warnings = new ArrayList<String>();
        // Collects warning messages so the test can count them and check their text.
        ILogger log = new ILogger() {
            public boolean isWarnEnabled() {
                return true;
            }

            public void warn(String message) {
                warnings.add(message);
            }
        };
        SmlSheet sheet = newDocument().getSheet("S");
        SmlCell locked = sheet.getOrCreateCell(0, 0);
        assertTrue(locked.isLocked());
        // The cell counts as locked although its style has no protection element. A missing
        // protection element therefore means locked.
        assertFalse(locked.getXSSFCell().getCellStyle().getCoreXf().isSetProtection());
        // With the flag set and row and column labels given, a locked cell's oversized value is
        // cut to MAX_CELL_CHARACTERS_COUNT and ends in "...". One warning naming the row and
        // column is logged.
        locked.setText(Text.html("<b>" + StringUtils.repeat("x", 40000) + "</b>"), true, "R1", "C1", log);
        String value = locked.getString();
        assertEquals(SmlCell.MAX_CELL_CHARACTERS_COUNT, value.length());
        assertTrue(value.endsWith("x..."));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0), warnings.get(0).contains("row R1, column C1") && warnings.get(0).contains("truncated"));

        SmlCell unlocked = sheet.getOrCreateCell(1, 0);
        unlocked.setLocked(false);
        try {
            // The same call on an unlocked cell throws instead of truncating. The message names
            // the row and column labels, and no warning is added.
            unlocked.setString(StringUtils.repeat("x", 40000), true, "R2", "C1", log);
            fail();
        } catch (UserFriendlyRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("The value of the cell in row R2, column C1 has 40000"));
        }
        assertEquals(1, warnings.size());
        // setLocked(false) on the second cell must not have changed the first cell's locked state.
        assertTrue(locked.isLocked());
    }

    @Test
    public void expandVariablesKeepsRunFormatting() throws IOException {
        SmlSheet sheet = newDocument().getSheet("S");
        SmlCell rich = sheet.getOrCreateCell(0, 0);
        // The bold run holds "${v}", 4 characters. After expansion it holds "Value", so its run
        // length must become 5, and the following plain run keeps its own formatting.
        rich.setText(Text.html("<span style=\"font-weight:bold\">${v}</span> and ${v}"));
        SmlCell plain = sheet.getOrCreateCell(0, 1);
        plain.setString("${v} ${unknown}");
        VariableExpander expander = new VariableExpander(Collections.singletonMap("v", "Value"));

        rich.expandVariables(expander);
        plain.expandVariables(expander);

        XSSFRichTextString richText = rich.getXSSFCell().getRichStringCellValue();
        assertEquals("Value and Value", richText.getString());
        assertEquals(5, richText.getLengthOfFormattingRun(0));
        assertTrue(isBold(richText, 0));
        assertFalse(isBold(richText, 1));
        // A variable the expander has no value for is left in the text unchanged.
        assertEquals("Value ${unknown}", plain.getString());
    }
}
