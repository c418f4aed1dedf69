package com.cydevia.core.util.css;

import java.util.Locale;

/**
 * CSS <code>vertical-align</code> keywords for block alignment; "sub" and "super" are left to
 * {@link SubSuperScript}.
 */
public enum VerticalAlign {
    TOP,
    MIDDLE,
    BOTTOM;

    /**
     * @return the constant for the keyword (ignoring case), or null when unknown
     */
    public static VerticalAlign parse(String value) {
        for (VerticalAlign align : values()) {
            if (align.getValue().equalsIgnoreCase(value)) {
                return align;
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
