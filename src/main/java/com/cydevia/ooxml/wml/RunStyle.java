/*
 * Resolves a run's effective character formatting by scanning an ordered list of run property sets
 * and taking the first explicit value found. The list runs from the run's own properties, through
 * its run-style chain, to the run properties supplied by the parent paragraph's style. It is built
 * lazily on first query and cached, so later queries reuse it and do not see changes made to the
 * run afterwards. Background color also falls back to the paragraph's own shading.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.Font;
import com.cydevia.ooxml.wml.html.HighlightColor;
import com.cydevia.ooxml.wml.html.Styler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTVerticalAlignRun;
import org.docx4j.wml.Highlight;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STVerticalAlignRun;
import org.docx4j.wml.Style;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

/**
 *  Provides style information about a run. Collects information from
 *  hierarchy of styles and from doc defaults.
 *
 */
public class RunStyle {

	private R run;
	private WmlDocument wmlDocument;
	private StyleInspector styleInspector;
	private List<RPr> rPrHierarchy;
	private P parentParagraph;
	private ParagraphStyle parentParagraphStyle;
	
	/**
	 * parentParagraph is required because both the tail of the property list and the background
	 * fallback are built from it; wmlDocument is used at once to get the style inspector.
	 */
	public RunStyle(R run, P parentParagraph, WmlDocument wmlDocument) {
		if (parentParagraph == null) {
			throw new IllegalArgumentException("parentParagraph is null");
		}
		
		this.run = run;
		this.wmlDocument = wmlDocument;
		this.styleInspector = wmlDocument.getStyleInspector();
		this.parentParagraph = parentParagraph;
	}
	
	/**
	 * First match wins, so an explicit false overrides an inherited true: a run with b val=false
	 * in a bold style returns false. When no level sets b, the result is false.
	 */
	public boolean isBold() {
		for (RPr rPr : getRPrHierarchy()) {
			BooleanDefaultTrue bold = rPr.getB();
			if (bold != null) {
				return bold.isVal();
			}
		}
		return false;
	}

	public boolean isItalics() {
		for (RPr rPr : getRPrHierarchy()) {
			BooleanDefaultTrue italic = rPr.getI();
			if (italic != null) {
				return italic.isVal();
			}
		}
		return false;
	}

	public boolean isStriked() {
		for (RPr rPr : getRPrHierarchy()) {
			BooleanDefaultTrue strike = rPr.getStrike();
			if (strike != null) {
				return strike.isVal();
			}
		}
		return false;
	}

	public boolean isDoubleStriked() {
		for (RPr rPr : getRPrHierarchy()) {
			BooleanDefaultTrue dstrike = rPr.getDstrike();
			if (dstrike != null) {
				return dstrike.isVal();
			}
		}
		return false;
	}
	
	/**
	 * Any underline value other than NONE counts as underlined, e.g. double. An explicit none at
	 * run level hides an underline set by its style.
	 */
	public boolean isUnderlined() {
		for (RPr rPr : getRPrHierarchy()) {
			U underline = rPr.getU();
			if (underline != null) {
				return underline.getVal() != UnderlineEnumeration.NONE;
			}
		}
		return false;
	}

	/**
	 * Superscript and subscript read the same vertAlign element, so the nearest level that sets it
	 * decides both. A run with baseline alignment in a superscript style returns false from each.
	 */
	public boolean isSuperscript() {
		for (RPr rPr : getRPrHierarchy()) {
			CTVerticalAlignRun vertAlign = rPr.getVertAlign();
			if (vertAlign != null) {
				return vertAlign.getVal() == STVerticalAlignRun.SUPERSCRIPT;
			}
		}
		return false;
	}
	
	public boolean isSubscript() {
		for (RPr rPr : getRPrHierarchy()) {
			CTVerticalAlignRun vertAlign = rPr.getVertAlign();
			if (vertAlign != null) {
				return vertAlign.getVal() == STVerticalAlignRun.SUBSCRIPT;
			}
		}
		return false;
	}
	
	public boolean isCapitals() {
		for (RPr rPr : getRPrHierarchy()) {
			BooleanDefaultTrue caps = rPr.getCaps();
			if (caps != null) {
				return caps.isVal();
			}
		}
		return false;
	}

	public Color getColor() {
		for (RPr rPr : getRPrHierarchy()) {
			org.docx4j.wml.Color color = rPr.getColor();
			if (color != null) {
				// Both the literal value and the theme color are handed to Styler.parseColor.
				return Styler.parseColor(color.getVal(), color.getThemeColor());
			}
		}
		return null;
	}
	
	/**
	 * Built on first use and cached for later background lookups.
	 */
	private ParagraphStyle getParentParagraphStyle() {
		if (parentParagraphStyle == null) {
			parentParagraphStyle = new ParagraphStyle(parentParagraph, wmlDocument);
		}
		return parentParagraphStyle;
	}
	
	public Color getBackgroundColor() {
		// first, try to get from run itself
		Color color = getRunBackgroundColor();
		
		// if not present in the run, try the parent paragraph style
		if (color == null) {
			color = getParentParagraphStyle().getBackgroundColor();
		}
		
		return color;
	}
	
	/**
	 * Unlike the color lookup, an shd element without a fill does not stop the scan; lower levels
	 * are still searched. No theme color is passed.
	 */
	private Color getRunBackgroundColor() {
		for (RPr rPr : getRPrHierarchy()) {
			CTShd shd = rPr.getShd();
			if (shd != null) {
				String fill = shd.getFill();
				if (fill != null) {
					return Styler.parseColor(fill, null);
				}
			}
		}
		return null;
	}
	
	public Color getHighlightColor() {
		for (RPr rPr : getRPrHierarchy()) {
			Highlight highlight = rPr.getHighlight();
			if (highlight != null) {
				String val = highlight.getVal();
				if (val != null) {
					// A highlight name that HighlightColor does not recognise returns null and
					// ends the search instead of falling through to lower levels.
					HighlightColor fromName = HighlightColor.fromName(val);
					return fromName != null ? fromName.getColor() : null;
				}
			}
		}
		return null;
	}
	
	public Font getFont() {
		// Family and size are resolved separately, so the family may come from the run style and
		// the size from the paragraph.
		return Styler.parseFont(getFontFamilyString(), getFontSizeInt());
	}
	
	private String getFontFamilyString() {
		for (RPr rPr : getRPrHierarchy()) {
			RFonts rFonts = rPr.getRFonts();
			if (rFonts != null) {
				String asciiFont = rFonts.getAscii();
				if (asciiFont != null) {
					return asciiFont;
				}
			}
		}
		return null;
	}
	
	private BigInteger getFontSizeInt() {
		for (RPr rPr : getRPrHierarchy()) {
			HpsMeasure sizeHps = rPr.getSz();
			if (sizeHps != null) {
				// Sz is in half-points as in WML, e.g. 24 for 12pt, and is passed to
				// Styler.parseFont unconverted.
				return sizeHps.getVal();
			}
		}
		return null;
	}

	/**
	 * Reads only the given rPr with no inheritance; either the family or the size may be null when
	 * absent.
	 */
	public static Font extractDefaultFont(RPr rPr) {
		if (rPr == null) {
			return null;
		}

		String asciiFont = null;
		BigInteger size = null;

		RFonts rFonts = rPr.getRFonts();
		if (rFonts != null) {
			asciiFont = rFonts.getAscii();
		}

		HpsMeasure sizeHps = rPr.getSz();
		if (sizeHps != null) {
			size = sizeHps.getVal();
		}

		return Styler.parseFont(asciiFont, size);
	}

	private List<RPr> getRPrHierarchy() {
		if (rPrHierarchy == null) {
			rPrHierarchy = new ArrayList<RPr>();

			// add styles from run itself, then from hierarchy of styles, followed by paragraph and defaults
			RPr rPr = run.getRPr();
			if (rPr != null) {
				rPrHierarchy.add(rPr);
				
				RStyle rStyle = rPr.getRStyle();
				if (rStyle != null) {
					String styleId = rStyle.getVal();
					// Styles are appended in the order getStylesHierarchy returns them; the style
					// chain is consulted only when the run has its own rPr carrying an rStyle.
					List<Style> styles = styleInspector.getStylesHierarchy(styleId);
					for (Style style : styles) {
						RPr nextRPr = style.getRPr();
						if (nextRPr != null) {
							rPrHierarchy.add(nextRPr);
						}
					}
				}
			}
			// Appended in every case, so a run without rPr inherits entirely from the paragraph's
			// list.
			ParagraphStyle parStyle = new ParagraphStyle(parentParagraph, wmlDocument);
			rPrHierarchy.addAll(parStyle.getRPrHierarchy());
		}
		
		return rPrHierarchy;
	}
}
