/*
 * Lists HTML tag names in lowercase, plus a "#PCDATA" entry for character data and an UNKNOWN
 * placeholder. is(Node) checks whether a DOM node is an element whose tag name exactly matches the
 * constant's name.
 */
package com.cydevia.ooxml.util.html;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum HTMLEnum {

	HTML("html"),
	HEAD("head"),
	BODY("body"),
	TITLE("title"),
	BASE("base"),
	
	STYLE("style"),
	META("meta"),
	LINK("link"),
	
	P("p"),
	DL("dl"),
	DIV("div"),
	CENTER("center"),
	NOSCRIPT("noscript"),
	NOFRAMES("noframes"),
	BLOCKQUOTE("blockquote"),
	FORM("form"),
	ISINDEX("isindex"),
	HR("hr"),
	TABLE("table"),
	FIELDSET("fieldset"),
	ADDRESS("address"),
	
	INS("ins"),
	DEL("del"),

	TT("tt"),
	I("i"),
	B("b"),
	U("u"),
	S("s"),
	STRIKE("strike"),
	BIG("big"),
	SMALL("small"),

	EM("em"),
	STRONG("strong"),
	DFN("dfn"),
	CODE("code"),
	SAMP("samp"),
	KBD("kbd"),
	VAR("var"),
	CITE("cite"),
	ABBR("abbr"),
	ACRONYM("acronym"),

	BR("br"),
	SPAN("span"),
	SUB("sub"),
	SUP("sup"),
	A("a"),
	IMG("img"),
	APPLET("applet"),
	OBJECT("object"),
	FONT("font"),
	BASEFONT("basefont"),
	SCRIPT("script"),
	MAP("map"),
	Q("q"),
	BDO("bdo"),
	IFRAME("iframe"),
	INPUT("input"),
	SELECT("select"),
	TEXTAREA("textarea"),
	LABEL("label"),
	BUTTON("button"),
	
	UL("ul"),
	OL("ol"),
	DIR("dir"),
	MENU("menu"),
	LI("li"),

	H1("h1"),
	H2("h2"),
	H3("h3"),
	H4("h4"),
	H5("h5"),
	H6("h6"),
	PRE("pre"),

	/**
	 * "#PCDATA" is not a tag, and is() only matches Element nodes, so text nodes never match this
	 * constant.
	 */
	PCDATA("#PCDATA"),
	
	CAPTION("caption"),
	COL("col"),
	COLGROUP("colgroup"),
	THEAD("thead"),
	TFOOT("tfoot"),
	TBODY("tbody"),
	TR("tr"),
	TH("th"),
	TD("td"),

	/**
	 * UNKNOWN's tag name "unknown" only matches an element literally named that.
	 */
	UNKNOWN("unknown");
	
	private String tagName;
	
	HTMLEnum(String tagName) {
		this.tagName = tagName;
	}
	
	public String getTagName() {
		return this.tagName;
	}
	
	/**
	 * Null and non-element nodes return false. The comparison is case-sensitive, so an element
	 * named "DIV" does not match DIV, whose tag name is "div".
	 */
	public boolean is(@Nullable Node node) {
		if (!(node instanceof Element)) {
			return false;
		}
		return this.tagName.equals(((Element) node).getTagName());
	}

}
