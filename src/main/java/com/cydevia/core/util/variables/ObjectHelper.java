package com.cydevia.core.util.variables;

public final class ObjectHelper {

    private ObjectHelper() {
    }

    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
