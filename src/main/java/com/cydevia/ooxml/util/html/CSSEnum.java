/*
 * Lists CSS property names, each paired with a flag that says whether the property is inherited by
 * default. Each constant keeps the property's name as written in a style declaration, in lowercase
 * with hyphens. Shorthand properties and their longhand parts are separate constants with no link
 * between them. UNKNOWN holds a placeholder name for anything not listed.
 */
package com.cydevia.ooxml.util.html;

public enum CSSEnum {

	/**
	 * A true flag means a value set on an ancestor applies to descendants unless they override it;
	 * false means it must be set on the element itself.
	 */
	AZIMUTH("azimuth", true),

	BACKGROUND_ATTACHMENT("background-attachment", false),

	BACKGROUND_COLOR("background-color", false),

	BACKGROUND_IMAGE("background-image", false),

	BACKGROUND_POSITION("background-position", false),

	BACKGROUND_REPEAT("background-repeat", false),

	/**
	 * Shorthand and longhand properties, such as background and background-color, are independent
	 * constants, and nothing here expands one into the other.
	 */
	BACKGROUND("background", false),

	BORDER_COLLAPSE("border-collapse", true),

	BORDER_COLOR("border-color", false),

	BORDER_SPACING("border-spacing", true),

	BORDER_STYLE("border-style", false),

	/**
	 * The per-side border properties each carry their own constant, all marked not inherited.
	 */
	BORDER_TOP("border-top", false),

	BORDER_RIGHT("border-right", false),

	BORDER_BOTTOM("border-bottom", false),

	BORDER_LEFT("border-left", false),

	BORDER_TOP_COLOR("border-top-color", false),

	BORDER_RIGHT_COLOR("border-right-color", false),

	BORDER_BOTTOM_COLOR("border-bottom-color", false),

	BORDER_LEFT_COLOR("border-left-color", false),

	BORDER_TOP_STYLE("border-top-style", false),

	BORDER_RIGHT_STYLE("border-right-style", false),

	BORDER_BOTTOM_STYLE("border-bottom-style", false),

	BORDER_LEFT_STYLE("border-left-style", false),

	BORDER_WIDTH("border-width", false),

	BORDER("border", false),

	BOTTOM("bottom", false),

	CAPTION_SIDE("caption-side", true),

	CLEAR("clear", false),

	CLIP("clip", false),

	/**
	 * Color is inherited but background-color is not, so a cell whose parent row sets both gets
	 * the row's text color but not its background from this table.
	 */
	COLOR("color", true),

	CONTENT("content", false),

	COUNTER_INCREMENT("counter-increment", false),

	COUNTER_RESET("counter-reset", false),

	CUE_AFTER("cue-after", false),

	CUE_BEFORE("cue-before", false),

	CUE("cue", false),

	CURSOR("cursor", true),

	DIRECTION("direction", true),

	DISPLAY("display", false),

	ELEVATION("elevation", true),

	EMPTY_CELLS("empty-cells", true),

	FLOAT("float", false),

	FONT_FAMILY("font-family", true),

	FONT_SIZE("font-size", true),

	FONT_STYLE("font-style", true),

	FONT_VARIANT("font-variant", true),

	FONT_WEIGHT("font-weight", true),

	/**
	 * The font shorthand is marked inherited, like each of its font-* parts.
	 */
	FONT("font", true),

	HEIGHT("height", false),

	LEFT("left", false),

	LETTER_SPACING("letter-spacing", true),

	LINE_HEIGHT("line-height", true),

	LIST_STYLE_IMAGE("list-style-image", true),

	LIST_STYLE_POSITION("list-style-position", true),

	LIST_STYLE_TYPE("list-style-type", true),

	LIST_STYLE("list-style", true),

	MARGIN_RIGHT("margin-right", false),

	MARGIN_LEFT("margin-left", false),

	MARGIN_TOP("margin-top", false),

	MARGIN_BOTTOM("margin-bottom", false),

	MARGIN("margin", false),

	MAX_HEIGHT("max-height", false),

	MAX_WIDTH("max-width", false),

	MIN_HEIGHT("min-height", false),

	MIN_WIDTH("min-width", false),

	ORPHANS("orphans", true),

	OUTLINE_COLOR("outline-color", false),

	OUTLINE_STYLE("outline-style", false),

	OUTLINE_WIDTH("outline-width", false),

	OUTLINE("outline", false),

	OVERFLOW("overflow", false),

	PADDING_TOP("padding-top", false),

	PADDING_RIGHT("padding-right", false),

	PADDING_BOTTOM("padding-bottom", false),

	PADDING_LEFT("padding-left", false),

	PADDING("padding", false),

	PAGE_BREAK_AFTER("page-break-after", false),

	PAGE_BREAK_BEFORE("page-break-before", false),

	PAGE_BREAK_INSIDE("page-break-inside", false),

	PAUSE_AFTER("pause-after", false),

	PAUSE_BEFORE("pause-before", false),

	PAUSE("pause", false),

	PITCH_RANGE("pitch-range", true),

	PITCH("pitch", true),

	PLAY_DURING("play-during", false),

	POSITION("position", false),

	QUOTES("quotes", true),

	RICHNESS("richness", true),

	RIGHT("right", false),

	SPEAK_HEADER("speak-header", true),

	SPEAK_NUMERAL("speak-numeral", true),

	SPEAK_PUNCTUATION("speak-punctuation", true),

	SPEAK("speak", true),

	SPEECH_RATE("speech-rate", true),

	STRESS("stress", true),

	TABLE_LAYOUT("table-layout", false),

	TEXT_ALIGN("text-align", true),

	TEXT_DECORATION("text-decoration", false),

	TEXT_INDENT("text-indent", true),

	TEXT_TRANSFORM("text-transform", true),

	TOP("top", false),

	UNICODE_BIDI("unicode-bidi", false),

	VERTICAL_ALIGN("vertical-align", false),

	VISIBILITY("visibility", true),

	VOICE_FAMILY("voice-family", true),

	VOLUME("volume", true),

	WHITE_SPACE("white-space", true),

	WIDOWS("widows", true),

	WIDTH("width", false),

	WORD_SPACING("word-spacing", true),

	Z_INDEX("z-index", false),

	/**
	 * The name "unknown" is not a real CSS property, and it is marked not inherited.
	 */
	UNKNOWN("unknown", false);

	/**
	 * This holds the exact property text that getProperty returns.
	 */
	private String property;
	/**
	 * This flag is fixed per constant and read through isInherited.
	 */
	private boolean inherited;
	
	CSSEnum(String property, boolean inherited) {
		this.property = property;
		this.inherited = inherited;
	}
	
	public String getProperty() {
		return property;
	}
	
	public boolean isInherited() {
		return inherited;
	}

}
