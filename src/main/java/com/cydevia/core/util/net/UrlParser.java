package com.cydevia.core.util.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the query of any URL text, including relative and opaque ones such as
 * <code>image:a.png?id=rId5</code>.
 */
public class UrlParser {

    private final String query;

    private UrlParser(String query) {
        this.query = query;
    }

    /**
     * @return the parsed URL, or null for null
     */
    public static UrlParser parse(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return new UrlParser("");
        }
        int end = url.indexOf('#', start);
        return new UrlParser(end < 0 ? url.substring(start + 1) : url.substring(start + 1, end));
    }

    /**
     * @return the URL-decoded (UTF-8) value of the first parameter with this name, or null if there is none
     */
    public String getQueryParam(String name) {
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            String paramName = eq < 0 ? param : param.substring(0, eq);
            if (name.equals(URLDecoder.decode(paramName, StandardCharsets.UTF_8))) {
                return eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
