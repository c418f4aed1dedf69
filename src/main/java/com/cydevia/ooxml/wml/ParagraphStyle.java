/*
 * Resolves the effective paragraph properties of one docx4j paragraph by walking a cached list of
 * property sets. The list holds the paragraph's own properties first, then those of each style
 * that the style inspector returns for its style, or for the default paragraph style. The
 * alignment, indentation, outline and shading getters take the first set that defines a value.
 * getNumbering adds NumberingInspector lookups to find the paragraph's list level, either from
 * direct numbering properties or from numbering inherited through styles.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.graphics.Color;
import com.cydevia.ooxml.wml.html.Styler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.CTShd;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;

public class ParagraphStyle {

	private P p;
	private StyleInspector styleInspector;
	private NumberingInspector numberingInspector;
	private List<PPr> pPrHierarchy;
	private List<RPr> rPrHierarchy;

	public static class ParagraphNumbering {

		private int numberingId;
		private int level;
		private NumberFormat format;

		public ParagraphNumbering(int numberingId, int level, NumberFormat format) {
			this.numberingId = numberingId;
			this.level = level;
			this.format = format;
		}

		public int getNumberingId() {
			return numberingId;
		}

		public int getLevel() {
			return level;
		}

		public NumberFormat getFormat() {
			return format;
		}

	}

	public ParagraphStyle(P paragraph, WmlDocument wmlDocument) {
		this.p = paragraph;
		styleInspector = wmlDocument.getStyleInspector();
		numberingInspector = wmlDocument.getNumberingInspector();
	}

	/**
	 * 0-based outline level, 9 if none is set
	 *
	 * @param ignoreInstanceOutlineLevel Instance outline shall be ignored
	 */
	public int getOutlineLevel(boolean ignoreInstanceOutlineLevel) {
		// The first property set with an outline element decides, even when that element's value
		// is null, in which case the result is 9.
		PPrBase.OutlineLvl outlineLevel = null;
		for (PPr pPr : getPPrHierarchy(ignoreInstanceOutlineLevel)) {
			outlineLevel = pPr.getOutlineLvl();
			if (outlineLevel != null) {
				break;
			}
		}
		if (outlineLevel != null) {
			BigInteger val = outlineLevel.getVal();
			if (val != null) {
				return val.intValue();
			}
		}
		return 9;
	}

	public ParagraphNumbering getNumbering() {
		PPrBase.NumPr numPr;
		int numberingId = -1;
		// A paragraph with no properties of its own is treated as unnumbered, even if its style
		// defines numbering.
		PPr pPr = p.getPPr();
		if (pPr != null) {
			numPr = pPr.getNumPr();
		} else {
			return null;
		}

		Lvl lvl = null;
		if (numPr == null) {
			// For inherited numbering, the first style with numbering properties ends the search.
			// The chosen level is the one whose paragraph style equals this paragraph's style id.
			// A missing or non-positive id leaves lvl null.
			for (PPr hierarchyPPr : getPPrHierarchy(true)) {
				numPr = hierarchyPPr.getNumPr();
				if (numPr != null) {
					PPrBase.NumPr.NumId numId = numPr.getNumId();
					if (numId != null) {
						BigInteger val = numId.getVal();
						if (val != null) {
							numberingId = val.intValue();
						}
					}
					if (numberingId > 0) {
						lvl = numberingInspector.getLvlByStyleId(numberingId, getStyleId());
					}
					break;
				}
			}
		} else {
			int level = -1;
			PPrBase.NumPr.NumId numId = numPr.getNumId();
			if (numId != null) {
				BigInteger val = numId.getVal();
				if (val != null) {
					numberingId = val.intValue();
				}
			}
			PPrBase.NumPr.Ilvl ilvl = numPr.getIlvl();
			if (ilvl != null) {
				BigInteger val = ilvl.getVal();
				if (val != null) {
					level = val.intValue();
				}
			}
			// Both an ilvl and a positive numId are needed. Otherwise lvl stays null and the
			// method returns null.
			if (level >= 0 && numberingId > 0) {
				lvl = numberingInspector.getLvlByLevel(numberingId, level);
			}
		}

		if (lvl != null) {
			// The level is read from the matched definition, and the format stays null when that
			// definition has no numFmt.
			int level = -1;
			BigInteger ilvl = lvl.getIlvl();
			if (ilvl != null) {
				level = ilvl.intValue();
			}
			NumberFormat numberFormat = null;
			NumFmt numFmt = lvl.getNumFmt();
			if (numFmt != null) {
				numberFormat = numFmt.getVal();
			}
			// WordprocessingML defines list levels 0 to 8
			if (level >= 0 && level < 9) {
				return new ParagraphNumbering(numberingId, level, numberFormat);
			}
		}

		return null;
	}

	public JcEnumeration getAlignment() {
		for (PPr pPr : getPPrHierarchy(false)) {
			Jc jc = pPr.getJc();
			if (jc != null) {
				return jc.getVal();
			}
		}
		return null;
	}

	/**
	 * Only the first indentation element counts. If it has no left value the result is 0, and
	 * later styles are not consulted.
	 */
	public int getIndentation() {
		for (PPr pPr : getPPrHierarchy(false)) {
			PPrBase.Ind ind = pPr.getInd();
			if (ind != null) {
				BigInteger left = ind.getLeft();
				return left != null ? left.intValue() : 0;
			}
		}
		return 0;
	}

	/**
	 * Returns only the style set directly on the paragraph, with no fallback to the default style,
	 * unlike the private overload.
	 */
	public String getStyleId() {
		PPr pPr = p.getPPr();
		if (pPr != null) {
			PPrBase.PStyle pStyle = pPr.getPStyle();
			if (pStyle != null) {
				return pStyle.getVal();
			}
		}
		return null;
	}
	
	public boolean isNonEmptyTitle() {
		return isTitle() && WmlDocument.containsText(p);
	}

	private boolean isTitle() {
		return StyleInspector.TITLE_PARAGRAPH_STYLE_NAME.equals(getStyleName());
	}

	public String getStyleName() {
		String styleId = getStyleId();
		if (styleId != null) {
			Style style = styleInspector.getStyle(styleId);
			if (style != null) {
				Style.Name name = style.getName();
				if (name != null) {
					return name.getVal();
				}
			}
		}
		return null;
	}

	/**
	 * Collects the run properties of the style chain only, without the paragraph's own properties.
	 * The list is built once and cached.
	 */
	public List<RPr> getRPrHierarchy() {
		if (rPrHierarchy == null) {
			rPrHierarchy = new ArrayList<RPr>();
			String styleId = getStyleId(p.getPPr());
			List<Style> styles = styleInspector.getStylesHierarchy(styleId);

			for (Style style : styles) {
				RPr nextRPr = style.getRPr();
				if (nextRPr != null) {
					rPrHierarchy.add(nextRPr);
				}
			}
		}

		return rPrHierarchy;
	}

	/**
	 * Falls back to the default paragraph style's id when the paragraph names no style. Both may
	 * be null.
	 */
	private String getStyleId(PPr pPr) {
		String styleId = null;

		if (pPr != null && pPr.getPStyle() != null) {
			styleId = pPr.getPStyle().getVal();
		}

		if (styleId == null) {
			Style defaultStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.PARAGRAPH);
			styleId = defaultStyle != null ? defaultStyle.getStyleId() : null;
		}

		return styleId;
	}

	/**
	 * Built once per instance, so later changes to the paragraph or its styles are not reflected.
	 */
	private List<PPr> getPPrHierarchy(boolean excludeParagraphPPr) {
		if (pPrHierarchy == null) {
			pPrHierarchy = new ArrayList<PPr>();
			if (p.getPPr() != null) {
				pPrHierarchy.add(p.getPPr());
			}
			String styleId = getStyleId(p.getPPr());
			List<Style> styles = styleInspector.getStylesHierarchy(styleId);

			for (Style style : styles) {
				PPr nextPPr = style.getPPr();
				if (nextPPr != null) {
					pPrHierarchy.add(nextPPr);
				}
			}
		}

		// the cached hierarchy always starts with the paragraph's own PPr, if present
		if (excludeParagraphPPr && !pPrHierarchy.isEmpty() && pPrHierarchy.get(0) == p.getPPr()) {
			// The result is a view backed by the cache, as is the full list returned below, so
			// callers should only read it.
			return pPrHierarchy.subList(1, pPrHierarchy.size());
		}
		return pPrHierarchy;
	}

	/**
	 * A shading element without a fill is skipped and the search moves on to the next style. The
	 * first fill found is parsed by Styler.parseColor.
	 */
	public Color getBackgroundColor() {
		Color backgroundColor = null;
		for (PPr pPr : getPPrHierarchy(false)) {
			CTShd shd = pPr.getShd();
			if (shd != null) {
				String fill = shd.getFill();
				if (fill != null) {
					backgroundColor = Styler.parseColor(fill, null);
					break;
				}
			}
		}
		return backgroundColor;
	}
}
