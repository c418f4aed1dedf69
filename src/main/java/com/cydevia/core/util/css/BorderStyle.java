package com.cydevia.core.util.css;

import java.util.Locale;

/**
 * CSS 2.1 <code>border-style</code> keywords.
 */
public enum BorderStyle {
    NONE,
    HIDDEN,
    DOTTED,
    DASHED,
    SOLID,
    DOUBLE,
    GROOVE,
    RIDGE,
    INSET,
    OUTSET;

    /**
     * @return the constant for the keyword (ignoring case), or null when unknown
     */
    public static BorderStyle parse(String value) {
        for (BorderStyle style : values()) {
            if (style.getValue().equalsIgnoreCase(value)) {
                return style;
            }
        }
        return null;
    }

    /**
     * The lower-case CSS keyword.
     */
    public String getValue() {
        return name().toLowerCase(Locale.ROOT);
    }
}
