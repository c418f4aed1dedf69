/*
 * Turns a heading name such as "h2" or "heading-3" into a Word paragraph style reference. setValue
 * parses the name into a zero-based level. writePPrImpl asks the context's style provider for the
 * title style at level 0, or for the heading style at any other level, and sets it as the
 * paragraph's pStyle.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.wml.IStyleProvider;

import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public class HeadingNode extends AbstractStyleSymbol {

    private static class Heading {
        private static final String HEADING_PREFIX = "h";
        private int level;

        private Heading(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }

        public boolean isTitle() {
            if (level == 0) {
                return true;
            }
            return false;
        }

        public static Heading fromValue(String value) {
            String prefix = null;
            // The longer "heading-" prefix is tested first because such names also start with "h",
            // and cutting off only the "h" would leave "eading-3", which is not a number.
            if (value.startsWith("heading-")) {
                prefix = "heading-";
            } else if (value.startsWith(HEADING_PREFIX)) {
                prefix = HEADING_PREFIX;
            }
            if (prefix != null) {
                String levelStr = value.substring(prefix.length());
                // The level is one less than the number in the name: "h1" gives 0, the title, and
                // "h3" gives 2. A suffix that is not an integer makes parseInt throw
                // NumberFormatException.
                return new Heading(Integer.parseInt(levelStr) - 1);
            }
            return null;
        }
    }

    /**
     * Starts at level 0, so before setValue is called the node writes the title style.
     */
    private Heading heading = new Heading(0);

    public HeadingNode(@NotNull HtmlContext context) {
        super(context);
    }

    public static final String CSS_PROPERTY = "heading";

    public int getSize() {
        return heading.getLevel();
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.UNKNOWN;
    }

    public void setValue(CSSPrimitiveValue value) {
        String valueStr = value.getStringValue();
        // A name with neither prefix leaves heading null, and writePPrImpl then writes no style.
        heading = Heading.fromValue(valueStr);
    }

    @Override
    protected void writePPrImpl(PPr pPr) {
        if (heading != null) {
            PPrBase.PStyle pStyle = getFactory().createPPrBasePStyle();
            IStyleProvider styleProvider = getContext().getStyleProvider();
            String styleId;
            if (heading.isTitle()) {
                styleId = styleProvider.getTitleParagraphStyleId();
            } else {
                styleId = styleProvider.getHeadingParagraphStyleId(getSize());
            }
            pStyle.setVal(styleId);
            pPr.setPStyle(pStyle);
        }
    }

}
