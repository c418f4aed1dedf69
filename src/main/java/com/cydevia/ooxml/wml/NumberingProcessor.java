/*
 * Tracks the running list item number of each numbering id while paragraphs are fed in document
 * order. processParagraph starts or advances the counter for the paragraph's numbering. It reports
 * the level, the id and whether the level format is a bullet, and returns null for unnumbered
 * paragraphs.
 */
package com.cydevia.ooxml.wml;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.wml.NumberFormat;
import org.docx4j.wml.P;

public class NumberingProcessor {

	private StyleInspector styleInspector;
	/**
	 * Keeps the last number issued per numbering id. This state builds up across calls, so the
	 * order of processParagraph calls shapes later numbers.
	 */
	private Map<Integer, ListItemNumber> listItemNumbers;

	public static class ListItemData {

		private int level;
		private int numberingId;
		private boolean bullet;

		public ListItemData(int level, int numberingId, boolean bullet) {
			this.level = level;
			this.numberingId = numberingId;
			this.bullet = bullet;
		}

		public int getLevel() {
			return level;
		}
		
		public int getNumberingId() {
			return numberingId;
		}
		
		public boolean isBullet() {
			return bullet;
		}

	}

	public NumberingProcessor(WmlDocument wmlDocument) {
		styleInspector = wmlDocument.getStyleInspector();
		listItemNumbers = new HashMap<Integer, ListItemNumber>();
	}
	
	public ListItemData processParagraph(P paragraph) {
		ParagraphStyle pStyle = styleInspector.getParagraphStyle(paragraph);
		ParagraphStyle.ParagraphNumbering numbering = pStyle.getNumbering();
		if (numbering == null) {
			return null;
		}
		
		int numberingId = numbering.getNumberingId();
		int level = numbering.getLevel();
		ListItemNumber listItemNumber = listItemNumbers.get(numberingId);
		// The first item of a numbering at level 1 starts at 1.1, and later items are derived from
		// the previous one.
		if (listItemNumber == null) {
			listItemNumber = ListItemNumber.fromStartingLevel(level);
		} else {
			listItemNumber = listItemNumber.createNext(level);
		}
		listItemNumbers.put(numberingId, listItemNumber);
		return new ListItemData(level, numberingId, numbering.getFormat() == NumberFormat.BULLET);
	}
	
}
