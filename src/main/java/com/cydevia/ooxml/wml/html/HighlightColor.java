/*
 * Maps each WordprocessingML highlight name to a preparsed Color (none for NONE); fromName finds a
 * constant by that name.
 */
package com.cydevia.ooxml.wml.html;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.HTMLColorParser;

/**
 * The highlight colors defined by ST_HighlightColor.
 */
public enum HighlightColor {
	BLACK("black", "#000000"),
	BLUE("blue", "#0000FF"),
	CYAN("cyan", "#00FFFF"),
	DARK_BLUE("darkBlue", "#00008B"),
	DARK_CYAN("darkCyan", "#008B8B"),
	DARK_GRAY("darkGray", "#A9A9A9"),
	DARK_GREEN("darkGreen", "#006400"),
	DARK_MAGENTA("darkMagenta", "#800080"),
	DARK_RED("darkRed", "#8B0000"),
	DARK_YELLOW("darkYellow", "#808000"),
	GREEN("green", "#00FF00"),
	LIGHT_GRAY("lightGray", "#D3D3D3"),
	MAGENTA("magenta", "#FF00FF"),
	NONE("none", null),
	RED("red", "#FF0000"),
	WHITE("white", "#FFFFFF"),
	YELLOW("yellow", "#FFFF00");

	private String name;
	private Color color;

	private HighlightColor(String name, String hexColor) {
		this.name = name;
		// Each hex string is parsed once when the enum is initialized, and NONE keeps a null
		// color.
		this.color = hexColor != null ? HTMLColorParser.parse(hexColor) : null;
	}

	public String getName() {
		return name;
	}

	public Color getColor() {
		return color;
	}

	/**
	 * Does a case-sensitive linear scan and returns null if no name matches; a null argument
	 * throws NullPointerException because equals is called on it.
	 */
	public static HighlightColor fromName(String name) {
		for (HighlightColor highlightColor : values()) {
			if (name.equals(highlightColor.getName())) {
				return highlightColor;
			}
		}

		return null;
	}
}
