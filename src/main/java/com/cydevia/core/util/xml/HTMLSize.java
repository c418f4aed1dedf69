package com.cydevia.core.util.xml;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CSS length: a number with a unit, e.g. "441pt", "62.25pt", "300px" or "50%".
 */
public class HTMLSize {

    public enum Unit {
        PX("px", 1),
        PT("pt", 96 / 72d),
        PC("pc", 16),
        IN("in", 96),
        CM("cm", 96 / 2.54),
        MM("mm", 96 / 25.4),
        EM("em", 0),
        EX("ex", 0),
        PERCENT("%", 0);

        private final String suffix;
        /** CSS pixels (96 per inch) per unit; 0 for the relative units */
        private final double pixels;

        Unit(String suffix, double pixels) {
            this.suffix = suffix;
            this.pixels = pixels;
        }

        private boolean isAbsolute() {
            return pixels > 0;
        }
    }

    private static final Pattern SIZE_PATTERN = Pattern.compile("([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))([a-zA-Z%]*)");

    private final float size;
    private final Unit unit;

    HTMLSize(float size, Unit unit) {
        this.size = size;
        this.unit = unit;
    }

    /**
     * Parses one CSS length; a bare number counts as px, the unit is matched ignoring case.
     *
     * @return null for null and for anything that does not parse, e.g. "auto"
     */
    public static HTMLSize fromString(String s) {
        if (s == null) {
            return null;
        }
        Matcher matcher = SIZE_PATTERN.matcher(s.trim());
        if (!matcher.matches()) {
            return null;
        }
        float size = Float.parseFloat(matcher.group(1));
        String suffix = matcher.group(2).toLowerCase(Locale.ROOT);
        if (suffix.isEmpty()) {
            return new HTMLSize(size, Unit.PX);
        }
        for (Unit unit : Unit.values()) {
            if (unit.suffix.equals(suffix)) {
                return new HTMLSize(size, unit);
            }
        }
        return null;
    }

    public static HTMLSize fromPixels(int px) {
        return new HTMLSize(px, Unit.PX);
    }

    /**
     * Whole CSS pixels at 96 per inch, rounded. The relative units (em, ex, %) have no pixel size,
     * so for them the rounded number itself is returned.
     */
    public int getPixels() {
        if (!unit.isAbsolute()) {
            return Math.round(size);
        }
        return (int) Math.round(size * unit.pixels);
    }

    /**
     * Absolute units convert to each other; em, ex and % convert to nothing but themselves.
     */
    public boolean canConvertTo(Unit target) {
        return unit == target || (unit.isAbsolute() && target.isAbsolute());
    }

    /**
     * @throws IllegalArgumentException when {@link #canConvertTo(Unit)} is false
     */
    public HTMLSize convertTo(Unit target) {
        if (unit == target) {
            return this;
        }
        if (!canConvertTo(target)) {
            throw new IllegalArgumentException("Cannot convert " + unit + " to " + target);
        }
        return new HTMLSize((float) (size * unit.pixels / target.pixels), target);
    }

    /**
     * The number in this size's own unit.
     */
    public Float getSize() {
        return size;
    }

    /**
     * The number in its shortest form with a '.' separator, e.g. "11" or "10.5".
     */
    public String getSizeString() {
        return new BigDecimal(Float.toString(size)).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HTMLSize)) {
            return false;
        }
        HTMLSize other = (HTMLSize) obj;
        return unit == other.unit && Float.compare(size, other.size) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * unit.hashCode() + Float.hashCode(size);
    }
}
