/*
 * Wraps a POI cell style together with its workbook, so that new styles and fonts can be created
 * in that same workbook. Setters change the wrapped style in place, which affects every cell using
 * it. To change only some cells, call cloneStyle and edit the copy. Equality and hash code
 * delegate to the wrapped style.
 */
package com.cydevia.ooxml.sml;

import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SmlCellStyle {
    private XSSFCellStyle style;
    private final XSSFWorkbook workBook;

    public SmlCellStyle(XSSFWorkbook workBook, XSSFCellStyle style) {
        this.workBook = workBook;
        this.style = style;
    }

    XSSFCellStyle getXSSFCellStyle() {
        return style;
    }

    public void setDataFormat(short format) {
        style.setDataFormat(format);
    }

    /**
     * The copy is a new style registered in the same workbook with all attributes copied from this
     * one, so editing it leaves this style alone.
     */
    public SmlCellStyle cloneStyle() {
        XSSFCellStyle clonedStyle = workBook.createCellStyle();
        clonedStyle.cloneStyleFrom(style);
        return new SmlCellStyle(workBook, clonedStyle);
    }

    /**
     * Creates a new font on each call and replaces the style's font, so other font settings revert
     * to the new font's defaults.
     */
    public void setHyperlinkStyle() {
        Font font = workBook.createFont();
        font.setUnderline(Font.U_SINGLE);
        font.setColor(IndexedColors.BLUE.getIndex());
        getXSSFCellStyle().setFont(font);
    }

    public void setIndent(int indent) {
        // The cast to short wraps values above 32767.
        getXSSFCellStyle().setIndention((short) indent);
    }

    @Override
    public int hashCode() {
        return style.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        
        if (!(obj instanceof SmlCellStyle)){
            return false;
        }
        
        return style.equals(((SmlCellStyle)obj).getXSSFCellStyle());
    }
}
