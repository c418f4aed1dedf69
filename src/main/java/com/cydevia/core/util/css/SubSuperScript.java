package com.cydevia.core.util.css;

/**
 * CSS <tt>vertical-align: sub</tt> and <tt>super</tt>.
 */
public enum SubSuperScript {
    SUB,
    SUPER;

    /**
     * @return the constant for the keyword (ignoring case), or null when unknown
     */
    public static SubSuperScript parse(String value) {
        for (SubSuperScript script : values()) {
            if (script.name().equalsIgnoreCase(value)) {
                return script;
            }
        }
        return null;
    }
}
