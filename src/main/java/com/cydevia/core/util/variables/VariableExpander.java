package com.cydevia.core.util.variables;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces <code>${name}</code> placeholders whose name is a known variable; unknown placeholders
 * are left as they are.
 */
public class VariableExpander {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

    private final Map<String, String> variables;
    private boolean expanded;

    public VariableExpander(Map<String, String> variables) {
        this.variables = variables;
    }

    public String expandVariables(String text) {
        expanded = false;
        Matcher matcher = VARIABLE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            if (value != null) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(value));
                expanded = true;
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * @return true if the last {@link #expandVariables(String)} call replaced a variable
     */
    public boolean expanded() {
        return expanded;
    }
}
