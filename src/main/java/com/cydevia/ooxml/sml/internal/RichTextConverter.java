/*
 * Converts cell text between the program's Text values (plain or HTML) and POI rich text strings.
 * In one direction, plain content becomes an unformatted string, and HTML is passed through
 * HtmlTransformer into an SmlRichTextBuilder, which collects the runs. In the other direction,
 * HTMLBuilder puts the cell style's font into an outer span and writes one inner span per
 * formatting run. Each inner span states only what the run sets, plus explicit resets where the
 * run turns off something the outer span turns on. Colors are resolved from stored RGB bytes, from
 * POI's indexed palette, or from the workbook theme's color scheme, which is read through
 * reflection.
 */
package com.cydevia.ooxml.sml.internal;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.Font;
import com.cydevia.core.util.xml.HtmlTransformer;
import com.cydevia.ooxml.util.html.CSSEnum;

import java.lang.reflect.Field;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.model.ThemesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColor;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;

/**
 * Converts between Text, which is plain or HTML, and XSSFRichTextString. The HTML side uses only
 * spans with inline styles, <br/> and &nbsp;.
 */
public class RichTextConverter {

    /**
     * The text must not be null. When no cell is given, the builder works against a newly created
     * empty workbook instead of the cell's own workbook.
     */
    public static XSSFRichTextString fromText(Text text, XSSFCell cell) {
        
        if (text.isPlain()) {
            return new XSSFRichTextString(text.getContent());
        }
        
        XSSFWorkbook workBook = cell != null ? cell.getSheet().getWorkbook() : new XSSFWorkbook();
        
        SmlRichTextBuilder builder = new SmlRichTextBuilder(workBook);
        HtmlTransformer.transformHtml(builder, text.getContent());
        
        return builder.getRichText();
    }

    /**
     * The workbook must not be null, because the HTMLBuilder constructor reads its styles table.
     * The cell style may be null, in which case runs are styled with no parent font.
     */
    public static Text toText(XSSFRichTextString richText, XSSFCellStyle cellStyle, XSSFWorkbook workBook) {
        return new HTMLBuilder(richText, cellStyle, workBook).toText();
    }
    
    private static class HTMLBuilder {
        
        private XSSFRichTextString richText;
        private XSSFCellStyle cellStyle;
        private XSSFWorkbook workBook;
        private String defaultFontFamily;
        private short defaultFontSize;

        /**
         * The defaults come from font 0 of the workbook's styles table, or from POI's constants
         * when there is no styles table. The defaults decide whether toStyle writes a font family
         * or size at all.
         */
        public HTMLBuilder(XSSFRichTextString richText, XSSFCellStyle cellStyle, XSSFWorkbook workBook) {
            this.richText = richText;
            this.cellStyle = cellStyle;
            this.workBook = workBook;
            
            XSSFFont defaultFont = getDefaultFont(workBook);
            if (defaultFont != null) {
                this.defaultFontFamily = defaultFont.getFontName();
                this.defaultFontSize = defaultFont.getFontHeightInPoints();
            } else {
                this.defaultFontFamily = XSSFFont.DEFAULT_FONT_NAME;
                this.defaultFontSize = XSSFFont.DEFAULT_FONT_SIZE;
            }
        }
        
        private static XSSFFont getDefaultFont(XSSFWorkbook workBook) {
            StylesTable stylesTable = workBook.getStylesSource();
            return stylesTable != null ? stylesTable.getFontAt(0) : null;
        }
        
        public Text toText() {
            
            String plainText = richText.getString();
            StringBuilder builder = new StringBuilder();

            String style = null;
            // The cell style's font acts as the parent of every run, and its own style, taken
            // against no parent, becomes the outer span.
            XSSFFont font =  cellStyle != null ? cellStyle.getFont() : null;
            if (font != null) {
                style = toStyle(font, null, workBook);
            }
            
            // The result stays plain only when there are no runs and the cell font differs from
            // the defaults in nothing that toStyle writes. A null string is turned into "".
            if (richText.numFormattingRuns() == 0 && style == null) {
                String result = richText.getString();
                if (result == null) {
                    result = "";
                }
                return Text.plain(result);
            }
            
            addStyleStart(style, builder);
            if (richText.numFormattingRuns() > 0) {
                for (int i = 0; i < richText.numFormattingRuns(); i++) {
                    // POI 3.7 fails on a run without run properties instead of returning null.
                    XSSFFont run = richText.getCTRst().getRArray(i).isSetRPr() ? richText.getFontOfFormattingRun(i) : null;
                    // A run starting at 3 with length 4 covers characters 3 to 6. The end is
                    // clamped to the text length, so a run reported past the end is cut short and
                    // substring does not throw.
                    int startIdx = richText.getIndexOfFormattingRun(i);
                    int endIdx = startIdx + richText.getLengthOfFormattingRun(i);
                    String s = plainText.substring(startIdx, Math.min(plainText.length(), endIdx));
                    appendFormattedString(s, run, font, workBook, builder);
                }
            } else {
                // With a cell style but no runs, the whole string is escaped inside the single
                // outer span.
                appendPlainString(richText.getString(), builder);
            }
            addStyleEnd(style, builder);
            
            return Text.html(builder.toString());
        }

        /**
         * Each run gets its own span, styled relative to the cell font, and the open and close
         * tags use the same style string so the spans stay balanced.
         */
        private void appendFormattedString(String s, XSSFFont run, XSSFFont parent, XSSFWorkbook workBook, StringBuilder builder) {
            String style = toStyle(run, parent, workBook);
            addStyleStart(style, builder);
            appendPlainString(s, builder);
            addStyleEnd(style, builder);
        }

        private void appendPlainString(String s, StringBuilder builder) {
            // Escaping comes first so the <br/> and &nbsp; added below stay markup. Dropping \r
            // makes \r\n yield one <br/>. Pairs of spaces are replaced left to right, so three
            // spaces become "&nbsp;&nbsp; ".
            s = EscapeChars.forHTMLTag(s, true);
            s = s.replace("\r", "");
            s = s.replace("\n", "<br/>");
            s = s.replace("  ", "&nbsp;&nbsp;");
            builder.append(s);
        }

        /**
         * Builds CSS rules for the run font. When a parent is given and a property is off in the
         * run but on in the parent, an explicit "normal", "none" or "black" is written so the
         * inner span overrides the outer one. Returns null when no rule was added, which
         * suppresses the span.
         */
        private String toStyle(XSSFFont run, XSSFFont parent, XSSFWorkbook workBook) {
        
            CSSStyle cssStyle = new CSSStyle(null);
            if (run != null) {
                if (run.getBold()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_WEIGHT.getProperty(), "bold"));
                } else if (parent != null && parent.getBold()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_WEIGHT.getProperty(), "normal")); 
                }
                if (run.getItalic()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_STYLE.getProperty(), "italic"));
                } else if (parent != null && parent.getItalic()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.FONT_STYLE.getProperty(), "normal"));
                }
                if (run.getUnderline() != FontUnderline.NONE.getByteValue()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.TEXT_DECORATION.getProperty(), "underline"));
                } else if (parent != null && parent.getUnderline() != FontUnderline.NONE.getByteValue()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.TEXT_DECORATION.getProperty(), "none"));
                }
                
                // The %02x format prints a byte as its unsigned value, so the bytes {-1, 0, 0}
                // give "#ff0000".
                byte[] rgb = toRGB(run.getXSSFColor(), workBook);
                if (rgb != null) {
                    cssStyle.addNewRule(new CSSStyle.Rule(
                            CSSEnum.COLOR.getProperty(), 
                            String.format("#%02x%02x%02x", rgb[0], rgb[1], rgb[2])));
                } else if (parent != null) {
                    // A run with no explicit color inside a parent with a non-black color needs an
                    // explicit black; if the parent is black or has no color, nothing is written.
                    if (!isNullOrBlack(toRGB(parent.getXSSFColor(), workBook))) {
                        cssStyle.addNewRule(new CSSStyle.Rule(CSSEnum.COLOR.getProperty(), "black"));
                    }
                }
                
                boolean hasDefaultFontFamily = run.getFontName().equals(defaultFontFamily);
                boolean hasDefaultFontSize = run.getFontHeightInPoints() == defaultFontSize;
                
                Font font = Font.parseFont(run.getFontName(), run.getFontHeightInPoints());
                // A family is written only when it or the parent's differs from the default and Font
                // maps it to a Cydevia name. Otherwise it is dropped silently.
                if ((!hasDefaultFontFamily || parent != null && !parent.getFontName().equals(defaultFontFamily))
                        && font.hasFamily()) {
                    if (font.getFontFamily().hasCydeviaName()) {
                        cssStyle.addNewRule(new CSSStyle.Rule(
                            CSSEnum.FONT_FAMILY.getProperty(),
                            font.getFontFamily().getCydeviaName()));
                    }
                } 
                
                // The size is written when the run's or the parent's size differs from the default
                // and Font reports a size. For example, with a default of 11 and a run of 14, the
                // size string gets "pt" appended.
                if ((!hasDefaultFontSize || parent != null && parent.getFontHeightInPoints() != defaultFontSize)
                        && font.hasSize()) {
                    cssStyle.addNewRule(new CSSStyle.Rule(
                        CSSEnum.FONT_SIZE.getProperty(),
                        font.getFontSize().getSizeString() + "pt"));
                }
            }
            
            return !cssStyle.getRules().isEmpty() ? cssStyle.toStyleString() : null;
        }
        
        private boolean isNullOrBlack(byte[] rgb) {
            return (rgb == null || (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0));
        }
        
        /**
         * Returns null for missing or automatic colors, meaning no explicit color. Only the last
         * three stored bytes are used, so an alpha byte is skipped.
         */
        private byte[] toRGB(XSSFColor color, XSSFWorkbook workBook) {
            
            // An automatic color counts as no explicit color, so no color rule or reset is
            // produced for it.
            if (color == null  || color.isAuto()) {
                return null;
            }
            
            if (color.getRgb() != null) {
                return lastThreeBytes(color.getRgb());
            }
            
            // POI 3.7 leaves indexed colors without RGB bytes; they are read from its own palette.
            // The automatic colors count as no explicit color: index 64, and index 8, which POI
            // writes for Font.COLOR_NORMAL and for its default font.
            if (color.getCTColor().isSetIndexed()) {
                short index = color.getIndexed();
                // The index hash maps each palette index to its HSSFColor. An index missing from
                // the map yields null.
                HSSFColor indexed = (HSSFColor) HSSFColor.getIndexHash().get(Integer.valueOf(index));
                if (indexed == null || index == XSSFFont.DEFAULT_FONT_COLOR || index == HSSFColor.AUTOMATIC.index) {
                    return null;
                }
                short[] triplet = indexed.getTriplet();
                // The palette triplet holds values from 0 to 255. Narrowing them to bytes keeps
                // the bit pattern, so 255 becomes -1, which the hex format prints as ff.
                return new byte[]{(byte) triplet[0], (byte) triplet[1], (byte) triplet[2]};
            }
            if (!color.getCTColor().isSetTheme()) {
                return null;
            }

            // Theme colors come from an srgbClr value, or from the lastClr value of a system
            // color, and then the cell color's tint is applied through Color.
            CTColor themeColor = getThemeColor(workBook, color.getTheme());
            byte[] rgb = null;
            if (themeColor != null && themeColor.isSetSrgbClr()) {
                rgb = themeColor.getSrgbClr().getVal();
            } else if (themeColor != null && themeColor.isSetSysClr()) {
                rgb = themeColor.getSysClr().getLastClr();
            }
            if (rgb != null) {
                double tint = color.getTint();
                return Color.fromRGB(rgb).tint(tint).getRGB();
            } else {
                return null;
            }
        }

        /**
         * Theme color indexes 0 to 3 stand for lt1, dk1, lt2 and dk2, which the color scheme holds
         * as dk1, lt1, dk2 and lt2. POI 3.7 counts in that document order and cannot read a
         * system color, so the scheme is read here, through the theme POI keeps in a private field.
         */
        private static CTColor getThemeColor(XSSFWorkbook workBook, int idx) {
            CTColorScheme scheme;
            try {
                // The reflective read of the private theme field is wrapped, so a failure surfaces
                // as an unchecked RuntimeException.
                Field field = ThemesTable.class.getDeclaredField("theme");
                field.setAccessible(true);
                scheme = ((ThemeDocument) field.get(workBook.getTheme())).getTheme().getThemeElements().getClrScheme();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            // This array maps each theme index to its scheme entry. Indexes 12 and above fall
            // outside the array and return null.
            CTColor[] colors = {scheme.getLt1(), scheme.getDk1(), scheme.getLt2(), scheme.getDk2(),
                    scheme.getAccent1(), scheme.getAccent2(), scheme.getAccent3(), scheme.getAccent4(),
                    scheme.getAccent5(), scheme.getAccent6(), scheme.getHlink(), scheme.getFolHlink()};
            return idx < colors.length ? colors[idx] : null;
        }
        
        /**
         * POI 3.7 returns the bytes as stored: ARGB for colors read from a file, RGB for colors set
         * from a java.awt.Color.
         */
        private static byte[] lastThreeBytes(byte[] rgbOrArgb) {
            // A four-byte ARGB value gives an offset of 1, so the alpha byte is skipped; a
            // three-byte RGB value gives an offset of 0.
            int offset = rgbOrArgb.length - 3;
            return new byte[]{rgbOrArgb[offset], rgbOrArgb[offset + 1], rgbOrArgb[offset + 2]};
        }

        /**
         * This call and addStyleEnd must receive the same style value, since each writes its tag
         * only when the style is not null.
         */
        private void addStyleStart(String style, StringBuilder builder) {
            if (style != null) {
                builder.append("<span style=\"" + style + "\">");
            }
        }

        private void addStyleEnd(String style, StringBuilder builder) {
            if (style != null) {
                builder.append("</span>");
            }
        }

    }    
}
