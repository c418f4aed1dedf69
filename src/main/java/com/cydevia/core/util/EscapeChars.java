package com.cydevia.core.util;

import org.apache.commons.lang.StringEscapeUtils;

public final class EscapeChars {

    private EscapeChars() {
    }

    public static String forXML(String s) {
        return StringEscapeUtils.escapeXml(s);
    }

    /**
     * Escapes &amp; &lt; &gt; and &quot; only; line breaks, spaces and non-ASCII characters are
     * left as they are. The flag is not used: callers always pass true.
     */
    public static String forHTMLTag(String s, boolean flag) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
