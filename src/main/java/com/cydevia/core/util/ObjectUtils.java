package com.cydevia.core.util;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true for null, "" and whitespace-only text (a no-break space is not whitespace)
     */
    public static boolean emptyString(String s) {
        return StringUtils.isBlank(s);
    }

    /**
     * @return the argument unchanged
     * @throws NullPointerException if it is null
     */
    public static <T> T notNull(T o) {
        return Objects.requireNonNull(o);
    }

    /**
     * Null-safe equals; two nulls are equal.
     */
    public static boolean equalsWithNull(Object a, Object b) {
        return org.apache.commons.lang.ObjectUtils.equals(a, b);
    }

    /**
     * @throws IllegalArgumentException "name is null" if value is null
     */
    public static void notNullArgument(String name, Object value) {
        Validate.notNull(value, name + " is null");
    }
}
