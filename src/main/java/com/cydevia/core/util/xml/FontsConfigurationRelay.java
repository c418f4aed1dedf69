package com.cydevia.core.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The fonts configuration (fonts.properties next to this class): editor font names and the
 * generic families, each mapped to a CSS <code>font-family</code> value. Names match ignoring case.
 */
public class FontsConfigurationRelay {

    private static final String CONFIGURATION = "fonts.properties";

    private final Map<String, String> styleValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    FontsConfigurationRelay() {
        Properties properties = new Properties();
        try (InputStream in = FontsConfigurationRelay.class.getResourceAsStream(CONFIGURATION)) {
            properties.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read " + CONFIGURATION, e);
        }
        for (String name : properties.stringPropertyNames()) {
            styleValues.put(name, properties.getProperty(name));
        }
    }

    /**
     * @return the first entry of the configured value as written, quotes included (e.g.
     *         "'Times New Roman'"), or null when the name is not configured
     */
    public String getFirstStyleValue(String family) {
        String value = family != null ? styleValues.get(family.trim()) : null;
        return value != null ? value.split(",")[0].trim() : null;
    }

    /**
     * The configured name whose first value, quotes stripped, is the font name (ignoring case). A
     * name that maps to itself wins over the others (e.g. "Times New Roman" over "serif").
     *
     * @return null when no name maps to the font
     */
    String findConfiguredName(String fontName) {
        String found = null;
        for (Map.Entry<String, String> entry : styleValues.entrySet()) {
            String first = entry.getValue().split(",")[0].trim().replace("'", "").replace("\"", "");
            if (first.equalsIgnoreCase(fontName)) {
                if (entry.getKey().equalsIgnoreCase(fontName)) {
                    return entry.getKey();
                }
                if (found == null) {
                    found = entry.getKey();
                }
            }
        }
        return found;
    }
}
