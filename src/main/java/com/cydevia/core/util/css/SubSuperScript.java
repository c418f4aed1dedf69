package com.cydevia.core.util.css;

/**
 * CSS <code>vertical-align: sub</code> and <code>super</code>.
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
