package com.cydevia.core.util.xml;

import java.util.Objects;

/**
 * A font family name and a size in points, either of which may be missing.
 */
public class Font {

    private static final FontsConfigurationRelay FONTS_CONFIGURATION = new FontsConfigurationRelay();

    public static class FontFamily {

        private final String name;

        FontFamily(String name) {
            this.name = name;
        }

        /**
         * True when the fonts configuration has an editor name for this family.
         */
        public boolean hasCydeviaName() {
            return getCydeviaName() != null;
        }

        /**
         * @return the editor's name for this family from the fonts configuration, or null
         */
        public String getCydeviaName() {
            return FONTS_CONFIGURATION.findConfiguredName(name);
        }
    }

    private final String familyName;
    private final HTMLSize size;

    private Font(String familyName, HTMLSize size) {
        this.familyName = familyName;
        this.size = size;
    }

    /**
     * @param name the family name; null or empty means no family
     * @param sizePt the size in points; 0 means no size
     * @return never null
     */
    public static Font parseFont(String name, float sizePt) {
        return new Font(name, sizePt > 0 ? new HTMLSize(sizePt, HTMLSize.Unit.PT) : null);
    }

    public boolean hasFamily() {
        return familyName != null && !familyName.isEmpty();
    }

    /**
     * @return null when there is no family
     */
    public FontFamily getFontFamily() {
        return hasFamily() ? new FontFamily(familyName) : null;
    }

    public boolean hasSize() {
        return size != null;
    }

    /**
     * @return the size in points, or null when there is none
     */
    public HTMLSize getFontSize() {
        return size;
    }

    public static FontsConfigurationRelay getFontConfigurationRelay() {
        return FONTS_CONFIGURATION;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Font)) {
            return false;
        }
        Font other = (Font) obj;
        return Objects.equals(familyName, other.familyName) && Objects.equals(size, other.size);
    }

    @Override
    public int hashCode() {
        return Objects.hash(familyName, size);
    }
}
