package com.cydevia.core.config;

public final class Configuration {

    private static final Configuration INSTANCE = new Configuration();

    private final Ui ui = new Ui();

    private Configuration() {
    }

    public static Configuration getInstance() {
        return INSTANCE;
    }

    public Ui ui() {
        return ui;
    }

    public static final class Ui {

        private final ListStyle listStyle = new ListStyle();

        private Ui() {
        }

        public ListStyle listStyle() {
            return listStyle;
        }
    }

    public static final class ListStyle {

        private ListStyle() {
        }

        /**
         * @return the HTML ordered-list type ('1', 'a', 'A', 'i' or 'I') of a 0-based list level;
         *         decimal ('1') at every level
         */
        public char getType(int level) {
            return '1';
        }
    }
}
