package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

/**
 * Receives formatted text from {@link HtmlTransformer} in document order. Every call with
 * start=true is followed by exactly one matching call with start=false, innermost first.
 */
public interface IFormattedTextBuilder {

    /**
     * @param text decoded character data; a no-break space arrives as U+00A0
     */
    void text(String text);

    void fontWeight(boolean start, boolean bold);

    void fontStyle(boolean start, boolean italic);

    void textDecoration(boolean start, boolean underlined);

    /**
     * @param color null when the CSS value cannot be parsed
     */
    void fontColor(boolean start, Color color);

    void newLine();

    void paragraph(boolean start);

    void list(boolean start);

    void listItem(boolean start);

    void table(boolean start);

    void tableRow(boolean start);

    /**
     * @param last true for the last cell of its row
     */
    void tableCell(boolean start, boolean last);

    /**
     * @param fontFamily the first family of the CSS value, without quotes
     */
    void fontFamily(boolean start, String fontFamily);

    /**
     * @param size null when the CSS value cannot be parsed
     */
    void fontSize(boolean start, HTMLSize size);

    void anchor(boolean start, String url);
}
