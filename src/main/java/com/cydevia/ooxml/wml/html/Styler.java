/*
 * Turns WordprocessingML color and font attributes into Color and Font values. parseColor treats a
 * missing or "auto" value as no color and otherwise reads six hex digits, while parseFont converts
 * a half-point size before delegating to Font.parseFont.
 */
package com.cydevia.ooxml.wml.html;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.Font;
import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.wml.RunStyle;

import java.math.BigInteger;

import org.docx4j.wml.STHexColorAuto;
import org.docx4j.wml.STThemeColor;

public class Styler {
	public static Color parseColor(String colorVal, STThemeColor themeColor) {
		// TODO themeColor
		if (colorVal == null || colorVal.equals(STHexColorAuto.AUTO.value())) {
			return null;
		} else {
			return parseHexColor(colorVal);
		}
	}

	public static Font parseFont(String asciiFont, BigInteger size) {
		// With no size given, 0 is passed to Font.parseFont; otherwise the half-point value goes
		// through UnitConverter.halfPt2Pt.
		float sizeFloat = 0;
		if (size != null) {
			sizeFloat = UnitConverter.halfPt2Pt(size.intValue());
		}
		// TODO check fonts with 'san serif',... naming.
		return Font.parseFont(asciiFont, sizeFloat);
	}

	private static Color parseHexColor(String s) {
		// Any value not exactly six characters long, such as one with a leading '#', yields null
		// without a warning.
		if (s.length() != 6) {
			return null;
		}
		try {
			// Each pair of characters is one channel, e.g. "A1B2C3" gives r=161, g=178, b=195.
			int r = Integer.parseInt(s.substring(0, 2), 16);
			int g = Integer.parseInt(s.substring(2, 4), 16);
			int b = Integer.parseInt(s.substring(4, 6), 16);
			return Color.getColor(r, g, b);
		} catch (NumberFormatException e) {
			// Non-hex characters are logged and yield null instead of propagating the exception.
			Logger.getLogger(RunStyle.class).warn("Unparseable color value found: " + s, e);
			return null;
		}
	}

}
