package com.cydevia.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public final class StringUtils {

    private StringUtils() {
    }

    public static String getNullIfEmpty(String s) {
        return org.apache.commons.lang.StringUtils.defaultIfEmpty(s, null);
    }

    public static String getNullIfEmptyTrimmed(String s) {
        return org.apache.commons.lang.StringUtils.trimToNull(s);
    }

    public static String getEmptyIfNull(String s) {
        return org.apache.commons.lang.StringUtils.defaultString(s);
    }

    public static String getEmptyIfNullTrimmed(String s) {
        return org.apache.commons.lang.StringUtils.trimToEmpty(s);
    }

    public static String removePrefix(String s, String prefix) {
        return org.apache.commons.lang.StringUtils.removeStart(s, prefix);
    }

    public static String trimStart(String s) {
        return org.apache.commons.lang.StringUtils.stripStart(s, null);
    }

    public static String trimEnd(String s) {
        return org.apache.commons.lang.StringUtils.stripEnd(s, null);
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readToString(InputStream in) throws IOException {
        try (InputStream input = in) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }
}
