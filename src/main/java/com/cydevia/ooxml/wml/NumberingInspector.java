/*
 * Reads and builds the numbering definitions of a WordprocessingML document through docx4j.
 * getNumbering creates the numbering part and its root element on first use and caches the root,
 * and the numbering-creating and lookup methods all go through it. The create methods add abstract
 * numberings, numberings and decimal levels. Lookups resolve a numbering id to its abstract
 * numbering and follow a numbering style link through the style inspector when one is present.
 * They then pick a level either by level index or by paragraph style id. Two style helpers set or
 * read the numbering id stored in a style's paragraph properties.
 */
package com.cydevia.ooxml.wml;

import java.math.BigInteger;
import java.util.List;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;

public class NumberingInspector {
	private WmlDocument wmlDocument;
	private StyleInspector styleInspector;
	private ObjectFactory factory;
	private Numbering numbering;
	public int lastAbsoluteNumbering = -1;

	public NumberingInspector(WmlDocument wmlDocument) {
		this.wmlDocument = wmlDocument;
		this.factory = wmlDocument.getFactory();
		this.styleInspector = wmlDocument.getStyleInspector();
	}

	/**
	 * Adds an empty numbering part to the main document part when none exists, and an empty root
	 * when the part has none, so callers never get null. The root is cached after the first call.
	 */
	public Numbering getNumbering() {
		if (numbering == null) {
			MainDocumentPart mdp = wmlDocument.getMainDocumentPart();
			NumberingDefinitionsPart ndp = mdp.getNumberingDefinitionsPart();
			if (ndp == null) {
				try {
					ndp = new NumberingDefinitionsPart();
					mdp.addTargetPart(ndp);
				} catch (InvalidFormatException ex) {
					throw new RuntimeException(ex);
				}
			}
			numbering = ndp.getJaxbElement();
			if (numbering == null) {
				numbering = factory.createNumbering();
				ndp.setJaxbElement(numbering);
			}
		}
		return numbering;
	}

	/**
	 * The new id is one above the largest existing id, and null ids are ignored: ids 0 and 3 give
	 * 4, and an empty list gives 1. The new abstract numbering has no levels yet and is appended
	 * to the root.
	 */
	public Numbering.AbstractNum createMultilevelAbstractNumbering(String numberingType) {
		List<Numbering.AbstractNum> abstractNums = getNumbering().getAbstractNum();
		BigInteger maxId = BigInteger.ZERO;
		for (Numbering.AbstractNum abstractNum : abstractNums) {
			BigInteger numId = abstractNum.getAbstractNumId();
			if (numId != null && numId.compareTo(maxId) > 0) {
				maxId = numId;
			}
		}
		BigInteger numId = maxId.add(BigInteger.ONE);
		Numbering.AbstractNum abstractNum = factory.createNumberingAbstractNum();
		abstractNum.setAbstractNumId(numId);
		Numbering.AbstractNum.MultiLevelType numberingTypeObj = factory.createNumberingAbstractNumMultiLevelType();
		numberingTypeObj.setVal(numberingType);
		abstractNum.setMultiLevelType(numberingTypeObj);
		getNumbering().getAbstractNum().add(abstractNum);
		return abstractNum;
	}

	/**
	 * Picks the next numbering id the same way as abstract ids, starting at 1, and points the new
	 * numbering at the given abstract id without checking that it exists.
	 */
	public Numbering.Num createNumbering(BigInteger abstractNumId) {
		List<Numbering.Num> nums = getNumbering().getNum();
		BigInteger maxId = BigInteger.ZERO;
		for (Numbering.Num num : nums) {
			BigInteger numId = num.getNumId();
			if (numId != null && numId.compareTo(maxId) > 0) {
				maxId = numId;
			}
		}
		BigInteger numId = maxId.add(BigInteger.ONE);
		Numbering.Num num = factory.createNumberingNum();
		num.setNumId(numId);
		Numbering.Num.AbstractNumId abstractNumIdObj = factory.createNumberingNumAbstractNumId();
		abstractNumIdObj.setVal(abstractNumId);
		num.setAbstractNumId(abstractNumIdObj);
		getNumbering().getNum().add(num);
		return num;
	}

	/**
	 * Counting starts at 1 and the number is followed by a space suffix. levelText is stored as
	 * given, and the level is returned unattached, so the caller must add it to an abstract
	 * numbering.
	 */
	public Lvl createDecimalNumberingLevel(BigInteger level, String levelText, String paragraphStyle) {
		Lvl lvl = factory.createLvl();
		lvl.setIlvl(level);
		Lvl.Start lvlStart = factory.createLvlStart();
		lvlStart.setVal(BigInteger.ONE);
		lvl.setStart(lvlStart);
		NumFmt numFmt = factory.createNumFmt();
		numFmt.setVal(NumberFormat.DECIMAL);
		lvl.setNumFmt(numFmt);
		Lvl.PStyle pStyle = factory.createLvlPStyle();
		pStyle.setVal(paragraphStyle);
		lvl.setPStyle(pStyle);
		Lvl.LvlText lvlText = factory.createLvlLvlText();
		lvlText.setVal(levelText);
		lvl.setLvlText(lvlText);
		Lvl.Suff suff = factory.createLvlSuff();
		suff.setVal(WmlConstants.NUMBERING_LVL_SUFF_SPACE);
		lvl.setSuff(suff);
		return lvl;
	}

	public Lvl getLvlByLevel(int numberingId, int level) {
		return getLvl(numberingId, level, null);
	}

	public Lvl getLvlByStyleId(int numberingId, String styleId) {
		return getLvl(numberingId, -1, styleId);
	}


	/**
	 * Only one of level and styleId is used. A level of 0 or more is matched against each level's
	 * ilvl, and a negative level is matched against its paragraph style id. An unknown numbering
	 * id, a missing abstract numbering or no matching level gives null.
	 */
	private Lvl getLvl(int numberingId, int level, String styleId) {
		Numbering.Num num = getNum(numberingId);
		if (num == null) {
			return null;
		}
		Numbering.Num.AbstractNumId abstractNumId = num.getAbstractNumId();
		if (abstractNumId != null) {
			Numbering.AbstractNum abstractNum = getAbstractNum(abstractNumId.getVal());
			if (abstractNum != null) {
				// A linked numbering style replaces the abstract numbering's own levels. The
				// lookup restarts with the id that getNumIdForNumberingStyle returns for the
				// linked style, and gives null if it returns none.
				Numbering.AbstractNum.NumStyleLink numStyleLink = abstractNum.getNumStyleLink();
				if (numStyleLink != null) {
					String numStyleId = numStyleLink.getVal();
					if (numStyleId != null) {
						BigInteger numId = styleInspector.getNumIdForNumberingStyle(numStyleId);
						if (numId != null) {
							return getLvl(numId.intValue(), level, styleId);
						}
					}
				} else {
					List<Lvl> lvls = abstractNum.getLvl();
					if (lvls != null) {
						for (Lvl lvl : lvls) {
							if (level >= 0) {
								if (level == getILvl(lvl)) {
									return lvl;
								}
							} else {
								if (styleId.equals(getPStyleId(lvl))) {
									return lvl;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	private Numbering.Num getNum(int numberingId) {
		for (Numbering.Num num : getNumbering().getNum()) {
			if (num.getNumId().intValue() == numberingId) {
				return num;
			}
		}
		return null;
	}

	private Numbering.AbstractNum getAbstractNum(BigInteger abstractNumId) {
		for (Numbering.AbstractNum abstractNum : getNumbering().getAbstractNum()) {
			BigInteger id = abstractNum.getAbstractNumId();
			if (abstractNumId.equals(id)) {
				return abstractNum;
			}
		}
		return null;
	}

	private String getPStyleId(Lvl lvl) {
		Lvl.PStyle pStyle = lvl.getPStyle();
		if (pStyle != null) {
			return pStyle.getVal();
		}
		return null;
	}

	/**
	 * A level without ilvl gives -1, so it never matches a level lookup.
	 */
	private int getILvl(Lvl lvl) {
		BigInteger ilvlObj = lvl.getIlvl();
		if (ilvlObj != null) {
			return ilvlObj.intValue();
		}
		return -1;
	}

	/**
	 * Creates the paragraph properties and numbering properties if they are absent, then replaces
	 * both numId and ilvl with fresh elements.
	 */
	public void setStyleNumbering(Style style, BigInteger numId, BigInteger level) {
		PPr pPr = style.getPPr();
		if (pPr == null) {
			pPr = factory.createPPr();
			style.setPPr(pPr);
		}
		PPrBase.NumPr numPr = pPr.getNumPr();
		if (numPr == null) {
			numPr = factory.createPPrBaseNumPr();
			pPr.setNumPr(numPr);
		}
		PPrBase.NumPr.NumId numIdObj = factory.createPPrBaseNumPrNumId();
		numIdObj.setVal(numId);
		numPr.setNumId(numIdObj);
		PPrBase.NumPr.Ilvl levelObj = factory.createPPrBaseNumPrIlvl();
		levelObj.setVal(level);
		numPr.setIlvl(levelObj);
	}

	/**
	 * Reads only the style's own properties, and gives null when any element on the path is
	 * missing.
	 */
	public BigInteger getStyleNumberingId(Style style) {
		PPr pPr = style.getPPr();
		if (pPr != null) {
			PPrBase.NumPr numPr = pPr.getNumPr();
			if (numPr != null) {
				PPrBase.NumPr.NumId numId = numPr.getNumId();
				if (numId != null) {
					return numId.getVal();
				}
			}
		}
		return null;
	}
}
