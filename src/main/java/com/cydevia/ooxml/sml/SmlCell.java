/*
 * Wraps one POI spreadsheet cell and converts between its stored values and the program's own
 * types: strings, integers, doubles, dates and rich Text. Setters first switch the cell type and
 * then write the value, or clear the stored value when given null. Getters return null for blank
 * cells and otherwise read by cell type, taking the cached result type for formula cells. String
 * and rich-text writes pass a length check against the per-cell character limit. That check either
 * throws a localized error or, for locked cells where trimming is allowed, cuts the value and logs
 * a warning. Locking and alignment changes give the cell its own copy of its style instead of
 * editing the shared one.
 */
package com.cydevia.ooxml.sml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.variables.VariableExpander;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.sml.internal.RichTextConverter;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;

import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTXf;

public class SmlCell {

    /**
     * Upper bound on characters in one cell; checkCellValueSize enforces it on every string and
     * rich-text write made through this class.
     */
    public static final int MAX_CELL_CHARACTERS_COUNT = 32767;

    /**
     * Read-only view of a cell comment. It keeps the workbook so that the comment's rich string
     * can be converted to Text, with no cell style passed to the converter.
     */
    public static class SmlComment {

        private XSSFComment comment;
        private XSSFWorkbook workbook;

        public SmlComment(XSSFComment comment, XSSFWorkbook workbook) {
            this.comment = comment;
            this.workbook = workbook;
        }

        public String getAuthor() {
            return comment.getAuthor();
        }

        /**
         * Null when the comment holds no string.
         */
        public Text getText() {
            XSSFRichTextString richTextString = comment.getString();
            if (richTextString != null) {
                return RichTextConverter.toText(richTextString, null, workbook);
            }
            return null;
        }
    }

    private XSSFCell cell;

    /**
     * Rejecting null here lets every other method use cell without checks.
     */
    public SmlCell(XSSFCell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null");
        }
        this.cell = cell;
    }

    public XSSFCell getXSSFCell() {
        return cell;
    }

    public int getRow() {
        return this.cell.getRowIndex();
    }

    public int getColumn() {
        return cell.getColumnIndex();
    }

    public void setString(String s) {
        setString(s, false, null, null, null);
    }

    /**
     * canTrim, rowName, columnName and log only matter when s is longer than the limit; log must
     * then be non-null if trimming happens, since it is used without a check. A null s clears the
     * value but leaves the type set to string.
     */
    public void setString(String s, boolean canTrim, String rowName, String columnName, ILogger log) {
        if (cell.getCellType() != Cell.CELL_TYPE_STRING)
            cell.setCellType(Cell.CELL_TYPE_STRING);
        if (s != null) {
            s = (String) checkCellValueSize(s, canTrim, rowName, columnName, log);
            cell.setCellValue(s);
        } else {
            clear();
        }
    }

    /**
     * Numeric cells return the raw text of the stored value element rather than a formatted
     * number. Formula cells and other types fall back to getValue() joined to an empty string, so
     * a boolean result gives "true" or "false".
     */
    public String getString() {
        if (isEmpty())
            return null;
        if (cell.getCellType() == Cell.CELL_TYPE_STRING)
            return cell.getStringCellValue();
        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC)
            return cell.getCTCell().getV();
        return getValue() + "";
    }

    public void setText(Text text) {
        setText(text, false, null, null, null);
    }

    /**
     * The cell is passed to the converter as context for the rich string. Non-plain text turns on
     * wrapping in the cell's current style, so any other cell sharing that style object wraps too.
     */
    public void setText(Text text, boolean canTrim, String rowName, String columnName, ILogger log) {
        if (text == null) {
            clear();
            return;
        }
        XSSFRichTextString richText = RichTextConverter.fromText(text, cell);
        richText = (XSSFRichTextString) checkCellValueSize(richText, canTrim, rowName, columnName, log);
        cell.setCellValue(richText);

        if (!text.isPlain()) {
            XSSFCellStyle style = cell.getCellStyle();
            style.setWrapText(true);
        }
    }

    /**
     * Used by expandVariables: canTrim is false, so an over-long value always throws and is never
     * trimmed, and the return value can be ignored.
     */
    private void checkCellValueSize(Object cellValue) {
        checkCellValueSize(cellValue, false, null, null, null);
    }

    /**
     * Only String and XSSFRichTextString are measured; any other object passes through unchanged.
     * Returns the value to store: the argument itself when within the limit, otherwise a trimmed
     * value.
     */
    private Object checkCellValueSize(Object cellValue, boolean canTrim, String rowName, String columnName, ILogger log) {
        String cellValueStr = null;
        if (cellValue instanceof String) {
            cellValueStr = (String) cellValue;
        }
        if (cellValue instanceof XSSFRichTextString) {
            cellValueStr = ((XSSFRichTextString) cellValue).getString();
        }

        if (cellValueStr != null && cellValueStr.length() > MAX_CELL_CHARACTERS_COUNT) {

            // Trimming needs both the caller's permission and a locked cell; an unlocked cell with
            // an over-long value throws even when canTrim was true.
            canTrim &= isLocked();

            // Every message key gets the same five arguments: row name, column name, actual
            // length, limit and the first 100 characters of the value.
            String messageKey;
            if (canTrim) {
                messageKey = "tooManyCharactersInCellWithContextTrimmed";
            } else if (rowName != null && columnName != null) {
                messageKey = "tooManyCharactersInCellWithContext";
            } else {
                messageKey = "tooManyCharactersInCell";
            }

            String valueStart = cellValueStr.substring(0, Math.min(cellValueStr.length(), 100));
            String message = Localization.getString("core.ooxml." + messageKey, new String[] { rowName, columnName, String.valueOf(cellValueStr.length()), String.valueOf(MAX_CELL_CHARACTERS_COUNT), valueStart });

            if (!canTrim) {
                throw new UserFriendlyRuntimeException(message);
            }

            if (log.isWarnEnabled()) {
                log.warn(message);
            }
            // Keeps 32764 characters and adds three dots, so the result is exactly 32767
            // characters, the limit. A rich string is changed in place, so the caller's object is
            // altered.
            cellValueStr = cellValueStr.substring(0, MAX_CELL_CHARACTERS_COUNT - 3) + "...";
            if (cellValue instanceof String) {
                cellValue = cellValueStr;
            } else if (cellValue instanceof XSSFRichTextString) {
                ((XSSFRichTextString) cellValue).setString(cellValueStr);
            }
        }

        return cellValue;
    }

    /**
     * A null value clears the stored value; the type stays numeric.
     */
    public void setInteger(Integer i) {
        if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC)
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
        if (i != null)
            cell.setCellValue(i.intValue());
        else
            clear();
    }

    /**
     * Numeric values are truncated toward zero by intValue, e.g. 2.9 gives 2 and -2.9 gives -2.
     * String values must parse as a whole number: "12" gives 12, while "12.0" makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Integer getInteger() {
        if (isEmpty())
            return null;
        if (getCellValueType() == Cell.CELL_TYPE_NUMERIC) {
            double value = cell.getNumericCellValue();
            return Double.valueOf(value).intValue();
        } else if (getCellValueType() == Cell.CELL_TYPE_STRING) {
            String value = cell.getStringCellValue();
            return value != null ? Integer.valueOf(value) : null;
        }
        // Boolean and error cells end here; the message shows the raw cell type, which for a
        // formula cell is the formula type, not its cached type.
        throw new IllegalArgumentException("Unexpected type of integer cell: " + cell.getCellType());
    }

    public void setDate(Date d) {
        if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC)
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
        if (d != null)
            cell.setCellValue(d);
        else
            clear();
    }

    /**
     * POI converts the numeric serial value to a Date; this works for numeric cells and formula
     * cells with a cached numeric result.
     */
    public Date getDate() {
        if (isEmpty())
            return null;
        if (getCellValueType() == Cell.CELL_TYPE_NUMERIC)
            return cell.getDateCellValue();
        throw new IllegalArgumentException("Unexpected type of date cell: " + cell.getCellType());
    }

    public Double getDouble() {
        if (isEmpty())
            return null;
        if (getCellValueType() == Cell.CELL_TYPE_NUMERIC)
            return Double.valueOf(cell.getNumericCellValue());
        throw new IllegalArgumentException("Unexpected type of double cell: " + cell.getCellType());
    }

    public void setDouble(Double d) {
        if (cell.getCellType() != Cell.CELL_TYPE_NUMERIC)
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
        if (d != null)
            cell.setCellValue(d.doubleValue());
        else
            clear();
    }

    /**
     * Formula cells report the type of their last cached result, so the getters read that cached
     * value instead of evaluating anything.
     */
    private int getCellValueType() {
        return cell.getCellType() != Cell.CELL_TYPE_FORMULA ? cell.getCellType() : cell.getCachedFormulaResultType();
    }

    public Object getValue() {
        return getValue(getCellValueType());
    }

    /**
     * Numeric cells are split into Date or Double by the cell's number format. String cells always
     * come back as Text, never as String.
     */
    private Object getValue(int cellType) {
        switch (cellType) {
            case Cell.CELL_TYPE_BOOLEAN:
                return cell.getBooleanCellValue();

            case Cell.CELL_TYPE_ERROR:
            case Cell.CELL_TYPE_BLANK:
                return null;

            case Cell.CELL_TYPE_STRING:
                XSSFRichTextString richText = cell.getRichStringCellValue();
                return RichTextConverter.toText(richText, cell.getCellStyle(), cell.getSheet().getWorkbook());

            case Cell.CELL_TYPE_NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return getDate();
                } else {
                    return getDouble();
                }
        }
        return null;
    }

    /**
     * Only the stored value element is removed; the cell type, style and any formula element stay
     * as they are.
     */
    public void clear() {
        CTCell ctCell = cell.getCTCell();
        if (ctCell.isSetV()) {
            ctCell.unsetV();
        }
    }

    /**
     * Only the blank type counts, so a string cell holding "" is not empty here, whereas
     * isEmptyCell treats it as empty.
     */
    public boolean isEmpty() {
        if (cell.getCellType() == Cell.CELL_TYPE_BLANK) {
            return true;
        }
        return false;
    }

    public void setCellStyle(SmlCellStyle style) {
        cell.setCellStyle(style.getXSSFCellStyle());
    }

    public String getFormula() {
        String formula = null;
        if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
            formula = cell.getCellFormula();
        }
        return formula;
    }

    /**
     * Any value other than String or Text, including null, gives null.
     */
    public static String asString(Object cellValue) {
        if (cellValue instanceof String) {
            return (String) cellValue;
        }
        if (cellValue instanceof Text) {
            return ((Text) cellValue).convertToPlainText().getContent();
        }
        return null;
    }

    /**
     * Converts Text to a rich string and back, with no cell and a fresh workbook, which shows how
     * the Text comes out after being stored in a cell.
     */
    public static Text roundTrip(Text text) {
        XSSFRichTextString richText = RichTextConverter.fromText(text, null);
        return RichTextConverter.toText(richText, null, new XSSFWorkbook());
    }

    public long getIndent() {
        return cell.getCellStyle().getIndention();
    }

    /**
     * Only attaches a URL link; the cell's look is unchanged, and SmlCellStyle.setHyperlinkStyle
     * gives it the underlined blue font.
     */
    public void setHyperlink(@NotNull String url) {
        ObjectUtils.notNullArgument("url", url);

        XSSFWorkbook workbook = cell.getSheet().getWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();

        Hyperlink link = createHelper.createHyperlink(Hyperlink.LINK_URL);
        link.setAddress(url);

        cell.setHyperlink(link);
    }

    /**
     * Only string cells are handled. The whole plain text is expanded first to learn whether any
     * variable was found; the cell is rewritten only then.
     */
    public void expandVariables(VariableExpander expander) {
        if (cell.getCellType() != Cell.CELL_TYPE_STRING) {
            return;
        }
        XSSFRichTextString richTextString = cell.getRichStringCellValue();
        if (richTextString == null) {
            return;
        }
        String plainText = richTextString.getString();
        String newPlainText = expander.expandVariables(plainText);
        if (expander.expanded()) {

            // With no formatting runs, the expanded plain text is written directly.
            if (richTextString.numFormattingRuns() == 0) {
                cell.setCellValue(newPlainText);
            } else {
                // Each run's slice of the original text is expanded on its own and appended with
                // that run's font, so formatting stays with the text it covered.
                XSSFRichTextString newRichText = new XSSFRichTextString();
                for (int i = 0; i < richTextString.numFormattingRuns(); i++) {
                    // POI 3.7 fails on a run without run properties instead of returning null.
                    XSSFFont run = richTextString.getCTRst().getRArray(i).isSetRPr() ? richTextString.getFontOfFormattingRun(i) : null;
                    // Run offsets refer to the original text, so slices are cut from plainText,
                    // not from newPlainText.
                    int startIdx = richTextString.getIndexOfFormattingRun(i);
                    int endIdx = startIdx + richTextString.getLengthOfFormattingRun(i);
                    String s = plainText.substring(startIdx, endIdx);
                    s = expander.expandVariables(s);

                    newRichText.append(s, run);
                    // POI 3.7 gives a run appended without a font empty run properties, which a
                    // cell cannot take.
                    if (run == null) {
                        newRichText.getCTRst().getRArray(i).unsetRPr();
                    }
                }
                // Trimming is not allowed here, so an over-long result throws before the cell is
                // changed.
                checkCellValueSize(newRichText);
                cell.setCellValue(newRichText);
            }
        }
    }

    /**
     * A null cell counts as empty; otherwise the decision rests on the cell's value.
     */
    public static boolean isEmptyCell(SmlCell cell) {
        if (cell != null && !isEmptyCellValue(cell.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * Empty means null, an empty String, plain Text with empty content, or HTML Text that is
     * blank. Numbers, dates and booleans never count as empty.
     */
    public static boolean isEmptyCellValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            if (ObjectUtils.emptyString((String) value)) {
                return true;
            }
        }
        if (value instanceof Text) {
            Text text = (Text) value;
            if (text.isPlain() && ObjectUtils.emptyString(text.getContent())) {
                return true;
            }
            if (text.isHtml() && HTMLHelper.isBlankHtml(text.getContent())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rich Text from string cells keeps its formatting. Numbers, dates and booleans become plain
     * Text of getString, which for a numeric cell is the raw stored value.
     */
    public Text getValueAsText() {
        Object cellValue = getValue();

        if (cellValue == null) {
            return null;
        }

        if (cellValue instanceof String) {
            String valueStr = getString();
            if (ObjectUtils.emptyString(valueStr)) {
                return null;
            }
            return Text.plain(valueStr);
        }

        if (cellValue instanceof Text) {
            // get text with rich formatting
            return (Text) cellValue;
        }

        // for other types just get string representation
        return Text.plain(getString());
    }

    public boolean isLocked() {
        // A cell without a style counts as locked. POI 3.7 reads a format without a locked
        // attribute as unlocked, and adds protection to it while reading, so the format is read
        // here: it is locked unless it says otherwise.
        CTXf format = cell.getCellStyle() != null ? cell.getCellStyle().getCoreXf() : null;
        // Examples: no protection element gives locked, a protection element without the attribute
        // gives locked, and locked set to false gives unlocked.
        return format == null || !format.isSetProtection() || !format.getProtection().isSetLocked() || format.getProtection().getLocked();
    }

    public void setLocked(boolean locked) {
        // Does nothing when the cell is already in the requested state, so no style copy is made
        // without need.
        if (locked != isLocked()) {
            XSSFCellStyle newStyle;
            if (cell.getCellStyle() != null) {
                // Style object shared through workbook, make cell specific copy
                newStyle = (XSSFCellStyle) cell.getCellStyle().clone();
            } else {
                // Style object unique to cell
                newStyle = cell.getSheet().getWorkbook().createCellStyle();
            }
            newStyle.setLocked(locked);
            cell.setCellStyle(newStyle);
        }
    }

    public void setHorizontalAlignLeft() {
        setHorizontalAlign(HorizontalAlignment.LEFT);
    }

    /**
     * Same copy-on-change rule as setLocked: a new style is made only when the alignment actually
     * differs or the cell has no style.
     */
    private void setHorizontalAlign(HorizontalAlignment alignment) {
        XSSFCellStyle cellStyle = cell.getCellStyle();
        if (cellStyle == null || cellStyle.getAlignmentEnum() != alignment) {
            XSSFCellStyle newStyle;
            if (cellStyle != null) {
                // style object shared through workbook, make cell specific copy
                newStyle = (XSSFCellStyle) cellStyle.clone();
            } else {
                // style object specific to cell
                newStyle = cell.getSheet().getWorkbook().createCellStyle();
            }
            newStyle.setAlignment(alignment);
            cell.setCellStyle(newStyle);
        }
    }

    /**
     * Wraps the style with its workbook so that cloneStyle and setHyperlinkStyle can create
     * objects in the same workbook; null when the cell has no style.
     */
    @Nullable
    public SmlCellStyle getStyle() {
        XSSFCellStyle cellStyle = cell.getCellStyle();
        return cellStyle != null ? new SmlCellStyle(cell.getRow().getSheet().getWorkbook(), cellStyle) : null;
    }

    /**
     * Builds a new reference on each call; references compare equal by their indices.
     */
    public SmlCellReference getReference() {
        return SmlCellReference.get(getRow(), getColumn());
    }
}
