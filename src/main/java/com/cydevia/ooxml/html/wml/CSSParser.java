/*
 * Turns an inline CSS style attribute string into style property nodes attached to an HTML symbol.
 * parseInlineStyles has StyleUtils parse the string into a declaration, then walks the declared
 * properties in order and hands each one to parseProperty. parseProperty lowercases the name,
 * reads its value and sends it to one builder per supported property. Each builder wraps the value
 * as a single primitive, a value list or a set of primitive values in a node bound to the shared
 * context, and attaches it with addProperty. A property that matches no branch produces no node.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.ooxml.html.style.BackgroundColorNode;
import com.cydevia.ooxml.html.style.BorderNode;
import com.cydevia.ooxml.html.style.ColorNode;
import com.cydevia.ooxml.html.style.DisplayNode;
import com.cydevia.ooxml.html.style.FontFamilyNode;
import com.cydevia.ooxml.html.style.FontSizeNode;
import com.cydevia.ooxml.html.style.FontStyleNode;
import com.cydevia.ooxml.html.style.FontWeightNode;
import com.cydevia.ooxml.html.style.HeadingNode;
import com.cydevia.ooxml.html.style.HeightNode;
import com.cydevia.ooxml.html.style.MarginNode;
import com.cydevia.ooxml.html.style.PaddingNode;
import com.cydevia.ooxml.html.style.TextAlignNode;
import com.cydevia.ooxml.html.style.TextDecorationNode;
import com.cydevia.ooxml.html.style.TextTransformNode;
import com.cydevia.ooxml.html.style.WidthNode;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public final class CSSParser {

    /**
     * Set once by the constructor and handed to every style node and sub-parser this instance
     * creates, so all of them share the same html-to-ooxml context.
     */
    private HtmlContext context = null;

    /**
     * Parser constructor.
     * @param context html-to-ooxml context
     */
    public CSSParser(@NotNull HtmlContext context) {
        this.context = context;
    }

    /**
     * Nothing is parsed or added when ObjectUtils.emptyString reports the input as empty.
     * Otherwise properties are visited in the order the parsed declaration lists them, so the
     * symbol receives its nodes in that order.
     */
    public void parseInlineStyles(@Nullable String styles, @NotNull IHtmlSymbol htmlSymbol) {
        if (ObjectUtils.emptyString(styles)) {
            return;
        }
        CSSStyleDeclaration css = StyleUtils.parseStyleDeclaration(styles);
        int length = css.getLength();
        for (int i = 0; i < length; ++i) {
            String property = css.item(i);
            parseProperty(property, css, htmlSymbol);
        }

    }

    private void parseProperty(String property, CSSStyleDeclaration css, IHtmlSymbol symbol) {
        // Lowercasing lets a name such as "Font-Size" hit the same branch as "font-size". The
        // lowered name is also the one used to fetch the value on the next line.
        property = normalizeCSSPropertyName(property);
        CSSValue value = css.getPropertyCSSValue(property);
        if (CSSEnum.BACKGROUND_COLOR.getProperty().equals(property)) {
            parseBackgroundColor(value, symbol);
        } else if (CSSEnum.BORDER.getProperty().equals(property)) {
            parseBorder(value, symbol, CSSEnum.BORDER);
        } else if (CSSEnum.BORDER_BOTTOM.getProperty().equals(property)) {
            parseBorder(value, symbol, CSSEnum.BORDER_BOTTOM);
        } else if (CSSEnum.BORDER_TOP.getProperty().equals(property)) {
            parseBorder(value, symbol, CSSEnum.BORDER_TOP);
        } else if (CSSEnum.BORDER_LEFT.getProperty().equals(property)) {
            parseBorder(value, symbol, CSSEnum.BORDER_LEFT);
        } else if (CSSEnum.BORDER_RIGHT.getProperty().equals(property)) {
            parseBorder(value, symbol, CSSEnum.BORDER_RIGHT);
        } else if (CSSEnum.COLOR.getProperty().equals(property)) {
            parseColor(value, symbol);
        } else if (CSSEnum.DISPLAY.getProperty().equals(property)) {
            // Only the presence of display matters here: its value is not read and the DisplayNode
            // is added without any value set.
            parseDisplay(symbol);
        } else if (CSSEnum.FONT_FAMILY.getProperty().equals(property)) {
            parseFontFamily(value, symbol);
        } else if (CSSEnum.FONT_SIZE.getProperty().equals(property)) {
            parseFontSize(value, symbol);
        } else if (CSSEnum.FONT_STYLE.getProperty().equals(property)) {
            parseFontStyle(value, symbol);
        } else if (CSSEnum.FONT_WEIGHT.getProperty().equals(property)) {
            parseFontWeight(value, symbol);
        } else if ("heading".equals(property)) {
            parseHeading(value, symbol);
        } else if (CSSEnum.MARGIN.getProperty().equals(property)) {
            parseMargin(value, symbol);
        } else if (CSSEnum.TEXT_ALIGN.getProperty().equals(property)) {
            parseTextAlign(value, symbol);
        } else if (CSSEnum.TEXT_DECORATION.getProperty().equals(property)) {
            parseTextDecoration(value, symbol);
        } else if (CSSEnum.TEXT_TRANSFORM.getProperty().equals(property)) {
            parseTextTransform(value, symbol);
        } else if (CSSEnum.VERTICAL_ALIGN.getProperty().equals(property)) {
            parseVerticalAlign(value, symbol);
        } else if (CSSEnum.WIDTH.getProperty().equals(property)) {
            parseWidth(value, symbol);
        } else if (CSSEnum.HEIGHT.getProperty().equals(property)) {
            parseHeight(value, symbol);
        } else if (CSSEnum.PADDING.getProperty().equals(property)) {
            parsePadding(value, symbol, CSSEnum.PADDING);
        } else if (CSSEnum.PADDING_TOP.getProperty().equals(property)) {
            parsePadding(value, symbol, CSSEnum.PADDING_TOP);
        } else if (CSSEnum.PADDING_RIGHT.getProperty().equals(property)) {
            parsePadding(value, symbol, CSSEnum.PADDING_RIGHT);
        } else if (CSSEnum.PADDING_BOTTOM.getProperty().equals(property)) {
            parsePadding(value, symbol, CSSEnum.PADDING_BOTTOM);
        } else if (CSSEnum.PADDING_LEFT.getProperty().equals(property)) {
            // There is no final else, so a property outside this chain is skipped without a node
            // and without any log entry.
            parsePadding(value, symbol, CSSEnum.PADDING_LEFT);
        }
    }

    private static String normalizeCSSPropertyName(String property) {
        return property.toLowerCase();
    }

    /**
     * The padding shorthand and the four per-side properties all share this builder. The CSSEnum
     * argument is the only thing that tells the node which side or sides the values apply to, and
     * the raw value is passed as primitive values from StyleUtils.getPrimitiveValues.
     */
    private void parsePadding(CSSValue value, IHtmlSymbol symbol, CSSEnum property) {
        PaddingNode paddingNode = new PaddingNode(property, context);
        paddingNode.setValue(StyleUtils.getPrimitiveValues(value));
        symbol.addProperty(paddingNode);
    }

    private void parseBackgroundColor(CSSValue value, IHtmlSymbol symbol) {
        BackgroundColorNode bgNode = new BackgroundColorNode(context);
        bgNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(bgNode);
    }

    /**
     * As with padding, the border shorthand and each side share one builder distinguished by the
     * CSSEnum argument. The value goes to the node as a CSSValueList from StyleUtils.
     */
    private void parseBorder(CSSValue value, IHtmlSymbol symbol, CSSEnum property) {
        BorderNode borderNode = new BorderNode(property, context);
        borderNode.setValue(StyleUtils.getCSSValueList(value));
        symbol.addProperty(borderNode);
    }

    private void parseColor(CSSValue value, IHtmlSymbol symbol) {
        ColorNode colorNode = new ColorNode(context);
        colorNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(colorNode);
    }

    private void parseDisplay(IHtmlSymbol symbol) {
        DisplayNode displayNode = new DisplayNode(context);
        symbol.addProperty(displayNode);
    }

    /**
     * font-family may hold one name or a comma-separated list. When getCSSValueList yields null,
     * the value is treated as a single primitive instead: "Arial" follows the primitive path,
     * while "Arial, serif" is stored as a list.
     */
    private void parseFontFamily(CSSValue value, IHtmlSymbol symbol) {
        FontFamilyNode fontFamilyNode = new FontFamilyNode(context);
        CSSValueList list = StyleUtils.getCSSValueList(value);
        if (list == null) {
            fontFamilyNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        } else {
            fontFamilyNode.setValue(list);
        }
        symbol.addProperty(fontFamilyNode);
    }

    private void parseFontSize(CSSValue value, IHtmlSymbol symbol) {
        FontSizeNode fontSizeNode = new FontSizeNode(context);
        fontSizeNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(fontSizeNode);
    }

    private void parseFontStyle(CSSValue value, IHtmlSymbol symbol) {
        FontStyleNode fontStyleNode = new FontStyleNode(context);
        fontStyleNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(fontStyleNode);
    }

    private void parseFontWeight(CSSValue value, IHtmlSymbol symbol) {
        FontWeightNode fontWeightNode = new FontWeightNode(context);
        fontWeightNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(fontWeightNode);
    }

    private void parseHeading(CSSValue value, IHtmlSymbol symbol) {
        HeadingNode headingNode = new HeadingNode(context);
        headingNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(headingNode);
    }

    private void parseMargin(CSSValue value, IHtmlSymbol symbol) {
        MarginNode marginNode = new MarginNode(context);
        // A single value, as in "margin: 40px", is not a list; it is repeated for all four sides.
        if (StyleUtils.isPrimitiveValue(value)) {
            // Worked example: for "margin: 40px", side is "40px", and the string "margin:40px 40px
            // 40px 40px" is parsed again. Its value then replaces the original, so getCSSValueList
            // below receives a four-item list, just as for an author-written four-value margin.
            String side = value.getCssText();
            String margin = CSSEnum.MARGIN.getProperty();
            value = StyleUtils.parseStyleDeclaration(margin + ":" + side + " " + side + " " + side + " " + side)
                    .getPropertyCSSValue(margin);
        }
        // A multi-value margin skips the rewrite above and reaches this line as originally parsed.
        marginNode.setValue(StyleUtils.getCSSValueList(value));
        symbol.addProperty(marginNode);
    }

    private void parseTextAlign(CSSValue value, IHtmlSymbol symbol) {
        TextAlignNode textAlignNode = new TextAlignNode(context);
        textAlignNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(textAlignNode);
    }

    private void parseTextDecoration(CSSValue value, IHtmlSymbol symbol) {
        TextDecorationNode textDecorationNode = new TextDecorationNode(context);
        textDecorationNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(textDecorationNode);
    }

    private void parseTextTransform(CSSValue value, IHtmlSymbol symbol) {
        TextTransformNode textTransformNode = new TextTransformNode(context);
        textTransformNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(textTransformNode);
    }

    private void parseVerticalAlign(CSSValue value, IHtmlSymbol symbol) {
        // vertical-align is the only property whose node is built by a separate parser,
        // CSSVerticalAlignParser. A null result means no node is added, so the symbol stays
        // unchanged for values that parser does not map.
        IStyleSymbol verticalAlignNode = new CSSVerticalAlignParser(context, value).parse();
        if (verticalAlignNode != null) {
            symbol.addProperty(verticalAlignNode);
        }
    }

    /**
     * width and height are each taken as one primitive value; the unit is left for the node to
     * interpret.
     */
    private void parseWidth(CSSValue value, IHtmlSymbol symbol) {
        WidthNode widthNode = new WidthNode(context);
        widthNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(widthNode);
    }

    private void parseHeight(CSSValue value, IHtmlSymbol symbol) {
        HeightNode heightNode = new HeightNode(context);
        heightNode.setValue(StyleUtils.getCSSPrimitiveValue(value));
        symbol.addProperty(heightNode);
    }

    // internal style sheets are not supported
    public IStyleSymbol parseInternalStyleSheet() {
        return null;
    }

    // external style sheets are not supported
    public IStyleSymbol parseExternalStyleSheet() {
        // Like parseInternalStyleSheet, this always returns null, so callers must handle a null
        // style symbol.
        return null;
    }

}
