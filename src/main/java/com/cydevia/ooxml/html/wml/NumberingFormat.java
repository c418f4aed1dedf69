/*
 * Maps list kinds to WordprocessingML numbering formats and level texts. Ordered lists read a
 * per-level style character from the global configuration, while bullet and plain lists use fixed
 * values. getLevelText fills in the one-based level number that the level-text placeholder needs.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.config.Configuration;

import org.docx4j.wml.NumberFormat;

public enum NumberingFormat {

	/**
	 * ORDERED can name LVL_PATTERN here although it is declared further down, because it is a
	 * compile-time constant reached by its qualified name.
	 */
	ORDERED(NumberFormat.DECIMAL, "%" + NumberingFormat.LVL_PATTERN + "."), UNORDERED(NumberFormat.BULLET, "\u2022"), NONE(NumberFormat.NONE, "");

	/**
	 * For ORDERED the format depends on the configured style at that level: 'a' gives
	 * LOWER_LETTER, and '1' or any unlisted character gives DECIMAL. UNORDERED and NONE return
	 * their fixed format whatever the level.
	 */
	public NumberFormat getNumberFormat(int level) {
	    if (ORDERED.equals(this)) {
	        // The configuration singleton is read on each call, so a change to the list style
	        // takes effect for later calls.
	        char listType = Configuration.getInstance().ui().listStyle().getType(level);
	        switch (listType) {
	        case 'A':
	            return NumberFormat.UPPER_LETTER;
	        case 'a':
	            return NumberFormat.LOWER_LETTER;
	        case 'I':
	            return NumberFormat.UPPER_ROMAN;
	        case 'i':
	            return NumberFormat.LOWER_ROMAN;
	        case '1':
	        default:
	            return NumberFormat.DECIMAL;
	        }
	    }
		return numberFormat;
	}

	public String getLevelText(int level) {
		// The level is zero-based, so ORDERED gives "%1." for level 0 and "%3." for level 2. The
		// other two texts contain no pattern and come back unchanged.
		return lvlText.replace(LVL_PATTERN, "" + (level + 1));
	}

	// The following characters will be replaced with the appropriate level:
	private static final String LVL_PATTERN = "####LVL####";

	private NumberingFormat(NumberFormat format, String lvlTxt) {
		this.numberFormat = format;
		this.lvlText = lvlTxt;
	}

	private NumberFormat numberFormat;
	private String lvlText;

}
