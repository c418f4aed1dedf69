package com.cydevia.core.util.collection;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public final class CollectionsUtil {

    private CollectionsUtil() {
    }

    public static boolean isEmptyOrNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * Joins the elements with the separator, without brackets, e.g. "line-through underline".
     */
    public static String toString(Collection<?> c, String separator) {
        return StringUtils.join(c, separator);
    }
}
