/*
 * Works out, for each visited paragraph, whether it is a heading and at which 0-based outline
 * level. Heading style ids are either taken from round-trip data, where the list index is the
 * level, or guessed, where the first style seen at each style-derived outline level claims that
 * level. startParagraph sets the current level and emptiness, and endParagraph clears the level.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.collection.CollectionsUtil;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.Style;

public class OutlineVisitor extends AbstractWmlVisitor {

	private StyleInspector styleInspector;
	private List<String> headingStyleIds;
	private Integer currentLevel;
	private boolean currentEmpty;
	private boolean guessHeadingStyleIds;
	
	public OutlineVisitor(WmlDocument wmlDocument) {
		styleInspector = wmlDocument.getStyleInspector();
		
		// A stored ref's id is replaced by the id of the style found under its name, when such a
		// style is found.
		List<StyleInspector.StyleRef> roundTripHeadingStyleIds = wmlDocument.getRoundTripDataManager().getHeadingStyleIds();
		if (!CollectionsUtil.isEmptyOrNull(roundTripHeadingStyleIds)) {
			guessHeadingStyleIds = false;
			headingStyleIds = new ArrayList<String>();
			for (int i = 0; i < roundTripHeadingStyleIds.size(); ++i) {
				StyleInspector.StyleRef headingStyleRef = roundTripHeadingStyleIds.get(i);
				String styleId = headingStyleRef.getId();
				Style style = styleInspector.getStyleByName(headingStyleRef.getName());
				if (style != null) {
					styleId = style.getStyleId();
				}
				headingStyleIds.add(styleId);
			}
		} else {
			guessHeadingStyleIds = true;
			headingStyleIds = new ArrayList<String>();
			// Nine slots, one for each level from 0 to 8, filled lazily by getOutlineLevel.
			for (int i = 0; i < 9; ++i) {
				headingStyleIds.add(null);
			}
		}
	}
	
	public Integer getCurrentParagraphLevel() {
		return currentLevel;
	}
	
	/**
	 * A paragraph without text is never reported as a heading, even when its style gives it a
	 * level.
	 */
	public boolean isCurrentParagraphHeading() {
		if (!currentEmpty && currentLevel != null) {
			return true;
		}	
		return false;
	}
	
	@Override
	public boolean startParagraph(WmlNode<P> paragraph) {
		currentLevel = getOutlineLevel(paragraph);
		currentEmpty = !WmlDocument.containsText(paragraph.getNode());
		return false;
	}
	
	@Override
	public void endParagraph(WmlNode<P> paragraph) {
		currentLevel = null;
	}
	
	private Integer getOutlineLevel(WmlNode<P> paragraph) {
		ParagraphStyle pStyle = styleInspector.getParagraphStyle(paragraph.getNode());
		String styleId = pStyle.getStyleId();
		if (guessHeadingStyleIds) {
			int level = 9;
			if (styleId != null) {
				// Only the style's outline level counts here. For example, the first paragraph of
				// style A at level 0 claims slot 0, so a later paragraph of style B at level 0 is
				// set to 9 and yields null.
				level = pStyle.getOutlineLevel(true);
				if (level < 9) {
					String levelHeadingStyleId = headingStyleIds.get(level);
					if (levelHeadingStyleId != null) {
						if (!levelHeadingStyleId.equals(styleId)) {
							level = 9;
						}
					} else {
						headingStyleIds.set(level, styleId);
					}
				}
			}
			return level < 9 ? level : null;
		} else {
			int idx = headingStyleIds.indexOf(styleId);
			return idx >= 0 ? idx : null;
		}
	}
}
