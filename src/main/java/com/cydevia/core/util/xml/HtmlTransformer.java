/*
 * Turns an HTML string into calls on an IFormattedTextBuilder. HtmlCleaner parses the string, and
 * the children of body are walked recursively; if there is no body, the children of the root are
 * walked. Text nodes are decoded and passed to text. Each element first reports start calls for
 * its tag, then for its inline style, and queues the matching end calls in a list local to that
 * element. That list is run backwards after the children, so the calls nest. Only static methods
 * with no shared state, so calls to transformHtml are independent.
 */
package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

/**
 * Walks HTML in document order and reports its structure and formatting to an
 * {@link IFormattedTextBuilder}. Text is passed on with entities decoded and whitespace kept.
 */
public final class HtmlTransformer {

    private HtmlTransformer() {
    }

    public static void transformHtml(IFormattedTextBuilder builder, String html) {
        TagNode root = new HtmlCleaner().clean(html);
        TagNode body = root.findElementByName("body", false);
        // Falling back to the root keeps the content when the cleaned tree has no body element.
        transformChildren(builder, body != null ? body : root);
    }

    private static void transformChildren(IFormattedTextBuilder builder, TagNode node) {
        for (Object child : node.getChildren()) {
            // Children that are neither ContentNode nor TagNode, such as comments, are skipped.
            if (child instanceof ContentNode) {
                builder.text(StringEscapeUtils.unescapeHtml(((ContentNode) child).getContent().toString()));
            } else if (child instanceof TagNode) {
                transformElement(builder, (TagNode) child);
            }
        }
    }

    /**
     * Reports the element's own meaning first, then its inline style, then its content. The ends
     * are reported in reverse order, so every start gets exactly one end.
     */
    private static void transformElement(IFormattedTextBuilder builder, TagNode element) {
        String name = element.getName().toLowerCase(Locale.ROOT);
        // br returns before style and children, so it gives one newLine and no start/end pair.
        if (name.equals("br")) {
            builder.newLine();
            return;
        }

        // Holds the closing calls in the order their starts were made; the loop after the children
        // runs them last-first.
        List<Runnable> ends = new ArrayList<>();
        switch (name) {
        case "p":
        case "div":
        case "h1":
        case "h2":
        case "h3":
        case "h4":
        case "h5":
        case "h6":
            builder.paragraph(true);
            ends.add(() -> builder.paragraph(false));
            break;
        case "ul":
        case "ol":
            builder.list(true);
            ends.add(() -> builder.list(false));
            break;
        case "li":
            builder.listItem(true);
            ends.add(() -> builder.listItem(false));
            break;
        case "table":
            builder.table(true);
            ends.add(() -> builder.table(false));
            break;
        case "tr":
            builder.tableRow(true);
            ends.add(() -> builder.tableRow(false));
            break;
        case "td":
        case "th":
            // Computed once and captured by the lambda, so the start and end calls carry the same
            // flag.
            boolean last = isLastCell(element);
            builder.tableCell(true, last);
            ends.add(() -> builder.tableCell(false, last));
            break;
        case "a":
            String href = getAttribute(element, "href");
            // An a without href reports no anchor, only its style and content.
            if (href != null) {
                builder.anchor(true, href);
                ends.add(() -> builder.anchor(false, href));
            }
            break;
        case "b":
        case "strong":
            builder.fontWeight(true, true);
            ends.add(() -> builder.fontWeight(false, true));
            break;
        case "i":
        case "em":
            builder.fontStyle(true, true);
            ends.add(() -> builder.fontStyle(false, true));
            break;
        case "u":
            builder.textDecoration(true, true);
            ends.add(() -> builder.textDecoration(false, true));
            break;
        // Other tags, such as span, add no call of their own; only their style is reported.
        default:
            break;
        }

        // Style calls come after the tag's, e.g. <b style="font-weight:normal"> gives
        // fontWeight(true,true), then fontWeight(true,false), and ends with
        // fontWeight(false,false), then fontWeight(false,true).
        transformStyle(builder, CSSStyle.parse(getAttribute(element, "style")), ends);
        transformChildren(builder, element);
        for (int i = ends.size() - 1; i >= 0; i--) {
            ends.get(i).run();
        }
    }

    private static void transformStyle(IFormattedTextBuilder builder, CSSStyle style, List<Runnable> ends) {
        String weight = getValue(style, "font-weight");
        if (weight != null) {
            Boolean bold = isBold(weight);
            if (bold != null) {
                builder.fontWeight(true, bold);
                ends.add(() -> builder.fontWeight(false, bold));
            }
        }
        String fontStyle = getValue(style, "font-style");
        if (fontStyle != null) {
            // The value is already lower-cased, so "Italic" matches; values like "inherit" report
            // nothing.
            Boolean italic = fontStyle.equals("italic") || fontStyle.equals("oblique") ? Boolean.TRUE
                    : fontStyle.equals("normal") ? Boolean.FALSE : null;
            if (italic != null) {
                builder.fontStyle(true, italic);
                ends.add(() -> builder.fontStyle(false, italic));
            }
        }
        String decoration = getValue(style, "text-decoration");
        if (decoration != null) {
            // contains also matches lists such as "underline overline"; only the exact value
            // "none" gives false.
            Boolean underlined = decoration.contains("underline") ? Boolean.TRUE
                    : decoration.equals("none") ? Boolean.FALSE : null;
            if (underlined != null) {
                builder.textDecoration(true, underlined);
                ends.add(() -> builder.textDecoration(false, underlined));
            }
        }
        // Unlike the rules above, color and font-size are always reported, with null when the
        // value does not parse, and their values are not lower-cased.
        CSSStyle.Rule color = style.getRule("color");
        if (color != null) {
            Color parsed = HTMLColorParser.parse(color.getValue());
            builder.fontColor(true, parsed);
            ends.add(() -> builder.fontColor(false, parsed));
        }
        CSSStyle.Rule family = style.getRule("font-family");
        if (family != null) {
            // Only the first family of a list is handed on, without its quotes.
            String value = family.getValue().split(",")[0].trim().replace("'", "").replace("\"", "");
            builder.fontFamily(true, value);
            ends.add(() -> builder.fontFamily(false, value));
        }
        CSSStyle.Rule size = style.getRule("font-size");
        if (size != null) {
            HTMLSize parsed = HTMLSize.fromString(size.getValue());
            builder.fontSize(true, parsed);
            ends.add(() -> builder.fontSize(false, parsed));
        }
    }

    /**
     * @return true for bold, bolder and weights from 600, false for normal, lighter and lower
     *         weights, null for anything else
     */
    private static Boolean isBold(String weight) {
        if (weight.equals("bold") || weight.equals("bolder")) {
            return Boolean.TRUE;
        }
        if (weight.equals("normal") || weight.equals("lighter")) {
            return Boolean.FALSE;
        }
        try {
            // e.g. "700" gives true, "400" false, and "550px" fails to parse and gives null.
            return Integer.parseInt(weight) >= 600;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the lower-case value of the property, or null if the style does not set it
     */
    private static String getValue(CSSStyle style, String property) {
        CSSStyle.Rule rule = style.getRule(property);
        // Lower-casing lets the keyword checks compare with equals.
        return rule != null ? rule.getValue().toLowerCase(Locale.ROOT) : null;
    }

    private static boolean isLastCell(TagNode cell) {
        // Scans from the end, and the first td or th found decides, so trailing tags that are not
        // cells are skipped. In a row of td, td, script, the second td counts as last.
        TagNode[] siblings = cell.getParent().getChildTags();
        for (int i = siblings.length - 1; i >= 0; i--) {
            String name = siblings[i].getName().toLowerCase(Locale.ROOT);
            if (name.equals("td") || name.equals("th")) {
                return siblings[i] == cell;
            }
        }
        return true;
    }

    private static String getAttribute(TagNode element, String name) {
        String value = element.getAttributeByName(name);
        // Attribute values are decoded as well, so href="a?x=1&amp;y=2" yields a?x=1&y=2.
        return value != null ? StringEscapeUtils.unescapeHtml(value) : null;
    }
}
