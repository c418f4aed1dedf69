/*
 * Receives start and end events for HTML elements through IFormattedTextBuilder and builds up an
 * XSSFRichTextString from them. Each formatting start pushes a copy of the current top formatting
 * with one property changed, and each end pops it, so nested elements inherit their enclosing
 * styles. text() turns the top formatting into a run font. Paragraphs, lists, list items and table
 * rows become CRLF line breaks, which are suppressed inside table cells, and cells are joined with
 * " | ". Every start must be matched by an end, or stopFormatting throws.
 */
package com.cydevia.ooxml.sml.internal;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.Font;
import com.cydevia.core.util.xml.FontsConfigurationRelay;
import com.cydevia.core.util.xml.HTMLSize;
import com.cydevia.core.util.xml.IFormattedTextBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTFont;

public class SmlRichTextBuilder implements IFormattedTextBuilder {
    
    private static final String NEW_LINE = "\r\n";
    private XSSFWorkbook workBook;

    private static class Formatting {
        public boolean bold, italic, underline;
        public Color color;
        public String fontFamily;
        public HTMLSize fontSize;
        
        public Formatting() {
            this(false, false, false, null, null, null);
        }
        
        public Formatting(boolean bold, boolean italic, boolean underline, Color color, String fontFamily, HTMLSize fontSize) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.color = color;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
        }
        
        public Formatting clone() {
            return new Formatting(bold, italic, underline, color, fontFamily, fontSize);
        }
        
        public String toString() {
            return "F" 
                + (bold ? "B" : "")
                + (italic ? "I" : "")
                + (underline ? "U" : "")
                + (color != null ? color : "");
        }
    }
    
    /**
     * The stack of active formattings. The last entry is the one applied to appended text.
     */
    private List<Formatting> formattings = new ArrayList<>();
    private XSSFRichTextString richText = new XSSFRichTextString();
    /**
     * Tracks how deeply table cells are nested. While it is above zero, line breaks are not added.
     */
    private int cellLevel = 0;

    public SmlRichTextBuilder(XSSFWorkbook workBook) {
        this.workBook = workBook;
    }
    
    
    public XSSFRichTextString getRichText() {
        return richText;
    }

    @Override
    public void text(String text) {
        // Empty text returns at once without appending any run.
        if (text.isEmpty()) {
            return;
        }
        
        // Non-breaking spaces are stored as ordinary spaces.
        text = text.replace('\u00A0', ' ');
        XSSFFont font = null;
        if (!formattings.isEmpty() && !ObjectUtils.emptyString(text)) {
            font = createFont();
            
            Formatting formatting = formattings.get(formattings.size() - 1);
            
            // Bold and italic are always set from the top entry, even when false, while underline
            // is only set when true.
            font.setBold(formatting.bold);
            font.setItalic(formatting.italic);
            
            if (formatting.underline) {
                font.setUnderline(FontUnderline.SINGLE);
            }
            
            if (formatting.color != null) {
                Color c = formatting.color;
                // The XSSFColor is built from a java.awt.Color, so it stores three RGB bytes
                // rather than ARGB.
                java.awt.Color color = new java.awt.Color(c.getR(), c.getG(), c.getB());
                font.setColor(new XSSFColor(color));
            }
            
            if (formatting.fontFamily != null) {
                font.setFontName(formatting.fontFamily);
            }
            
            if (formatting.fontSize != null && formatting.fontSize.canConvertTo(HTMLSize.Unit.PT)) {
                // Only sizes convertible to points are applied. A fractional size is truncated by
                // shortValue, so 10.5pt becomes 10.
                font.setFontHeightInPoints(formatting.fontSize.convertTo(HTMLSize.Unit.PT).getSize().shortValue());
            }
        }
        
        richText.append(text, font);
        // POI 3.7 gives a run appended without a font empty run properties, which a cell cannot
        // take, so they are removed.
        if (font == null) {
            richText.getCTRst().getRArray(richText.numFormattingRuns() - 1).unsetRPr();
        }
    }

    /**
     * The font is not registered in the workbook's styles table. It only carries the run
     * properties, which the rich text copies when the text is appended.
     */
    private static XSSFFont createFont() {
        XSSFFont font = new XSSFFont(CTFont.Factory.newInstance());
        // Every run font gets POI's default name and size, so a run carries them even when no
        // family or size was given.
        font.setFontName(XSSFFont.DEFAULT_FONT_NAME);
        font.setFontHeight((double) XSSFFont.DEFAULT_FONT_SIZE);
        return font;
    }

    @Override
    public void fontWeight(boolean start, boolean bold) {
        if (start) {
            // The pushed entry copies the enclosing formatting, so only bold changes here; the
            // matching end pops it again.
            Formatting formatting = startFormatting();
            formatting.bold = bold;
        } else {
            stopFormatting();
        }
    }

    @Override
    public void fontStyle(boolean start, boolean italic) {
        if (start) {
            Formatting formatting = startFormatting();
            formatting.italic = italic;
        } else {
            stopFormatting();
        }
    }

    @Override
    public void textDecoration(boolean start, boolean underlined) {
        if (start) {
            Formatting formatting = startFormatting();
            formatting.underline = underlined;
        } else {
            stopFormatting();
        }
    }

    @Override
    public void fontColor(boolean start, Color color) {
        if (start) {
            Formatting formatting = startFormatting();
            formatting.color = color;
        } else {
            stopFormatting();
        }
    }

    @Override
    public void newLine() {
        // Inside a table cell, line breaks are dropped so that a row stays on one line.
        if (inCell()) { // no new lines within a table cell
            return;
        }
        
        text(NEW_LINE);
    }

    @Override
    public void paragraph(boolean start) {
      String plainText = getPlainText();
      // Add new line before a paragraph if there is no trailing new line already 
      if (start && !plainText.endsWith(NEW_LINE) && !plainText.isEmpty()) { 
          if (!inCell()) {
              text(NEW_LINE);
          }
      }
    }

    /**
     * Tracks how deeply lists are nested. It drives the indentation of items and the single line
     * break added when the outermost list closes.
     */
    private int level = 0;
    
    @Override
    public void list(boolean start) {
        if (start) {
            level++;
        } else {
            level--;
            if (level == 0) { // hit the end of the list
                String plainText = getPlainText();
                if (!plainText.endsWith(NEW_LINE) && !plainText.isEmpty()) { // close the list
                    if (!inCell()) {
                        text(NEW_LINE);
                    }
                }
            }
            
        }
    }
    
    
    @Override
    public void listItem(boolean start) {
        if (start) {
            String plainText = getPlainText();
            // A line break is added before an item unless the text is empty or already ends with
            // one, and not inside a cell.
            if (!plainText.endsWith(NEW_LINE)) {
                if (!plainText.isEmpty()) {
                    if (!inCell()) {
                        text(NEW_LINE);
                    }
                }
            }
            StringBuilder buff = new StringBuilder();
            // The bullet is indented by two spaces for each extra level, so level 1 gives "* " and
            // level 2 gives "  * ".
            for (int i = 0; i < level - 1; i++) {
                buff.append("  ");
            }
            buff.append("* ");
            text(buff.toString());
        }
    }

    @Override
    public void table(boolean start) {
        // just process sub-content
    }

    @Override
    public void tableRow(boolean start) {
        String plainText = getPlainText();
        // Add new line before a row if there is no trailing new line already 
        if (start && !plainText.endsWith(NEW_LINE) && !plainText.isEmpty()) {
            if (!inCell()) {
                text(NEW_LINE);
            }
        }
    }



    @Override
    public void tableCell(boolean start, boolean last) {
        if (start) {
            cellLevel++;
        } else {
            // Each cell except the last is followed by a separator, so a row of cells a, b and c
            // reads "a | b | c".
            if (!last) {
                text(" | ");
            }
            cellLevel--;
        }
    }

    private boolean inCell() {
        if (cellLevel > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void fontFamily(boolean start, String fontFamily) {

        if (start) {
            Formatting formatting = startFormatting();
            
            FontsConfigurationRelay fcr = Font.getFontConfigurationRelay();
            // The first value of the family style is used. When it is null, the entry is still
            // pushed with the inherited family, so the matching end still pops exactly one entry.
            String fontName = fcr.getFirstStyleValue(fontFamily);
            if (fontName != null) {
                if (fontName.startsWith("'") && fontName.endsWith("'")) { // full name in quotes (e.g. 'Times New Roman')?
                    fontName = fontName.substring(1, fontName.length() - 1);
                }
                formatting.fontFamily = fontName;
            }
            
        } else {
            stopFormatting();
        }
    }

    @Override
    public void fontSize(boolean start, HTMLSize size) {
        if (start) {
            Formatting formatting = startFormatting();
            formatting.fontSize = size;
        } else {
            stopFormatting();
        }
    }
    
    @Override
    public void anchor(boolean start, String url) {
        // anchors are ignored
    }
    
    /**
     * A start always pushes exactly one entry, which keeps the pushes and pops of stopFormatting
     * paired.
     */
    private Formatting startFormatting() {
        Formatting formatting;
        if (!formattings.isEmpty()) {
            formatting = formattings.get(formattings.size() - 1).clone();
        } else {
            formatting = new Formatting();
        }
        formattings.add(formatting);
        return formatting;
    }
    
    private void stopFormatting() {
        if (formattings.isEmpty()) {
            throw new IllegalStateException("stopFormatting without startFormatting");
        }
        formattings.remove(formattings.size() - 1);
    }
    
    /**
     * Null is turned into "" so the endsWith and isEmpty checks by callers never see null.
     */
    private String getPlainText() {
        String s = richText.getString();
        return s != null ? s : "";
    }
}
