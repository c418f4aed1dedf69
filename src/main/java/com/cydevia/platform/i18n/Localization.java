package com.cydevia.platform.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Localization {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.cydevia.platform.i18n.messages");

    private Localization() {
    }

    /**
     * @return the message for the key, or the key itself if there is none
     */
    public static String getString(String key) {
        try {
            return MESSAGES.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the message for the key with {0}, {1}, ... replaced by the arguments, or the key itself if there is none
     */
    public static String getString(String key, String[] args) {
        return MessageFormat.format(getString(key), (Object[]) args);
    }
}
