package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

import org.apache.fop.fo.expr.PropertyException;
import org.apache.fop.util.ColorUtil;

public final class HTMLColorParser {

    private HTMLColorParser() {
    }

    /**
     * Accepts #RRGGBB, #RGB, rgb(r,g,b) with numbers or percentages, and CSS color keywords in
     * any case.
     *
     * @return null for null, unparseable or fully transparent values; never throws
     */
    public static Color parse(String value) {
        try {
            java.awt.Color c = ColorUtil.parseColorString(null, value);
            if (c == null || c.getAlpha() == 0) {
                return null;
            }
            return Color.getColor(c.getRed(), c.getGreen(), c.getBlue());
        } catch (PropertyException e) {
            return null;
        }
    }

    /**
     * @return "#rrggbb"
     */
    public static String toHex(Color color) {
        return "#" + toHex(color.getR()) + toHex(color.getG()) + toHex(color.getB());
    }

    /**
     * @return two lower-case hex digits, without "#"
     */
    public static String toHex(int channel) {
        return String.format("%02x", channel);
    }

    /**
     * @return "rgb(r, g, b)", which {@link #parse(String)} reads back
     */
    public static String toRGB(Color color) {
        return "rgb(" + color.getR() + ", " + color.getG() + ", " + color.getB() + ")";
    }
}
