/*
 * Indexes the document's style definitions by id, by name, by basedOn parent and as the default
 * for each style type, and creates and registers new styles. The constructor loads each existing
 * style through addStyle. createStyle and addNewStyle use the same method and also activate the
 * style in docx4j's PropertyResolver. The lookups for heading, title, list and caption styles
 * check these maps first. When a style is missing, they fall back to the default paragraph style,
 * create a style, or activate one through the resolver.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.ooxml.html.wml.IWmlWriter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.model.PropertyResolver;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.jetbrains.annotations.Nullable;

/**
 * The responsibility of this class is to read styles information from styles.xml
 * and to register newly created styles.
 */
public final class StyleInspector {

    /**
     * Characters replaced by an underscore when an id is derived from a style name. A space is not
     * in the set, so "List Paragraph" keeps its space.
     */
    private static final String INVALID_CHARS_REGEX = "[\\/:*?\"<>|#';$^`%~&\t\n\r]";
    private static final String CHAR_REPLACEMENT = "_";
    /**
     * basedOn id used for a created list paragraph style when no default paragraph style is known.
     */
    private static final String NORMAL_STYLE_ID = "Normal";

    public static final String CAPTION_STYLE_ID = "Caption";
    private static final String HEADING_PREFIX = "Heading";
    private static final String LIST_PARAGRAPH_STYLE_NAME = "List Paragraph";

    public static final String TITLE_PARAGRAPH_STYLE_NAME = "Title";

    /**
     * Lower-case name looked up with getStyleByName; name lookups are case-sensitive.
     */
    public static final String CAPTION_PARAGRAPH_STYLE_NAME = "caption";

    private WmlDocument wmlDocument;
    private StyleDefinitionsPart stylesPart;
    private ObjectFactory factory;
    /**
     * Keyed by style id; a later style with the same id replaces the earlier one.
     */
    private Map<String, Style> stylesMap;
    /**
     * Keyed by the name value; when two styles share a name, the last one added wins.
     */
    private Map<String, Style> stylesNameMap;
    /**
     * Child id to basedOn id, used to walk inheritance chains.
     */
    private Map<String, String> parentsMap;
    /**
     * One style per type. It holds the last style added with isDefault set and a recognised type.
     */
    private Map<StyleType, Style> defaultStylesMap;

    public static enum StyleType {
        PARAGRAPH("paragraph"), CHARACTER("character"), TABLE("table"), NUMBERING("numbering");

        private String value;

        private StyleType(String value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown or null value, because the comparison is made on the
         * constant's value.
         */
        public static StyleType fromValue(String value) {
            for (StyleType e : StyleType.values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }

        public String getValue() {
            return value;
        }
    }

    public static class StyleRef {

        private String id;
        private String name;

        public StyleRef(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Without a styles part, every map stays empty, so lookups return null or fall back.
     */
    public StyleInspector(WmlDocument wmlDocument) {
        this.wmlDocument = wmlDocument;
        factory = new ObjectFactory();
        MainDocumentPart mainDocumentPart = wmlDocument.getMainDocumentPart();
        stylesPart = mainDocumentPart.getStyleDefinitionsPart();
        stylesMap = new HashMap<String, Style>();
        stylesNameMap = new HashMap<String, Style>();
        parentsMap = new HashMap<String, String>();
        defaultStylesMap = new HashMap<StyleType, Style>();
        if (stylesPart == null) {
            return;
        }
        Styles styles = stylesPart.getJaxbElement();
        for (Style style : styles.getStyle()) {
            addStyle(style, false);
        }
    }

    public ParagraphStyle getParagraphStyle(P p) {
        return new ParagraphStyle(p, wmlDocument);
    }

    public RunStyle getRunStyle(R r, P parentP) {
        return new RunStyle(r, parentP, wmlDocument);
    }

    public String getStyleId(P p) {
        PPr pPr = p.getPPr();
        if (pPr != null) {
            PPrBase.PStyle pStyle = pPr.getPStyle();
            if (pStyle != null) {
                return pStyle.getVal();
            }
        }
        return null;
    }

    public String getStyleId(R r) {
        RPr rPr = r.getRPr();
        if (rPr != null) {
            RStyle rStyle = rPr.getRStyle();
            if (rStyle != null) {
                return rStyle.getVal();
            }
        }
        return null;
    }

    /**
     * Walks from the style itself up its basedOn chain and stops at an unknown id or a repeated
     * id. For example, A basedOn B basedOn A gives [A, B] instead of looping.
     */
    public List<Style> getStylesHierarchy(String styleId) {
        List<Style> styles = new ArrayList<Style>();
        Set<String> visitedIds = new HashSet<String>();
        Style style;
        while (visitedIds.add(styleId) && (style = stylesMap.get(styleId)) != null) {
            styles.add(style);
            styleId = parentsMap.get(styleId);
        }
        return styles;
    }

    /**
     * The nearest style in the chain that has numPr decides. If that numPr has no numId, the
     * result is null even when an ancestor defines one.
     */
    public BigInteger getNumIdForNumberingStyle(String styleId) {
        for (Style style : getStylesHierarchy(styleId)) {
            PPr pPr = style.getPPr();
            if (pPr != null) {
                PPrBase.NumPr numPr = pPr.getNumPr();
                if (numPr != null) {
                    PPrBase.NumPr.NumId numId = numPr.getNumId();
                    return numId != null ? numId.getVal() : null;
                }
            }
        }
        return null;
    }

    public Style getDefaultStyle(StyleType type) {
        return defaultStylesMap.get(type);
    }

    /**
     * The style name is set to the id, and unhideWhenUsed is always set. A null type leaves the
     * type attribute unset. A given writer receives the style before it is indexed and activated.
     */
    public Style createStyle(String styleId, StyleType type, String basedOn, String nextStyleId, int uiPriority, IWmlWriter writer) {
        Style style = factory.createStyle();
        style.setStyleId(styleId);
        if (type != null) {
            style.setType(type.value);
        }
        Style.Name styleName = factory.createStyleName();
        styleName.setVal(styleId);
        style.setName(styleName);

        if (basedOn != null) {
            Style.BasedOn basedOnEl = factory.createStyleBasedOn();
            basedOnEl.setVal(basedOn);
            style.setBasedOn(basedOnEl);
        }
        if (nextStyleId != null) {
            Style.Next nextStyle = factory.createStyleNext();
            nextStyle.setVal(nextStyleId);
            style.setNext(nextStyle);
        }

        Style.UiPriority uiPriorityEl = factory.createStyleUiPriority();
        uiPriorityEl.setVal(BigInteger.valueOf(uiPriority));
        style.setUiPriority(uiPriorityEl);

        BooleanDefaultTrue bdt = factory.createBooleanDefaultTrue();
        style.setUnhideWhenUsed(bdt);

        if (writer != null) {
            writer.writeStyle(style);
        }
        addNewStyle(style);
        return style;
    }

    public void addNewStyle(Style style) {
        addStyle(style, true);
    }

    /**
     * Shared by the constructor (newStyle false) and by additions made after construction
     * (newStyle true).
     */
    private void addStyle(Style style, boolean newStyle) {
        String styleId = style.getStyleId();
        stylesMap.put(styleId, style);
        Style.BasedOn basedOn = style.getBasedOn();
        if (basedOn != null) {
            parentsMap.put(styleId, basedOn.getVal());
        }
        Style.Name styleName = style.getName();
        if (styleName != null) {
            stylesNameMap.put(styleName.getVal(), style);
        }
        if (style.isDefault()) {
            StyleType type = StyleType.fromValue(style.getType());
            if (type != null) {
                defaultStylesMap.put(type, style);
            }
        }
        // Only styles added after construction are activated in the PropertyResolver; styles
        // loaded from the styles part are not.
        if (newStyle) {
            wmlDocument.getMainDocumentPart().getPropertyResolver().activateStyle(style);
        }
    }

    /**
     * Creates the style only when the id is unknown. It has no type, is based on the default
     * paragraph style or "Normal", and gets uiPriority 34.
     */
    private String getListParagraphStyle(String styleId) {
        Style style = stylesMap.get(styleId);
        if (style == null) {
            Style defaultStyle = getDefaultStyle(StyleType.PARAGRAPH);
            String defaultStyleId = defaultStyle != null ? defaultStyle.getStyleId() : NORMAL_STYLE_ID;
            style = createStyle(styleId, null, defaultStyleId, null, 34, null);
        }
        return style.getStyleId();
    }

    private String getStyleIdFromName(String styleName) {
        return styleName.replaceAll(INVALID_CHARS_REGEX, CHAR_REPLACEMENT);
    }

    /**
     * The name "heading N" is looked up first. If it is absent, id "HeadingN" is activated in the
     * PropertyResolver, and any style the resolver then returns is indexed without a second
     * activation. For example, level 2 looks up "heading 2" and otherwise yields "Heading2" even
     * when no style was found.
     */
    public String getHeadingStyleId(int level) {
        if (level < 1 || level > 9) {
            throw new IllegalArgumentException("level is not from interval [1,9]: " + level);
        }
        Style style = getStyleByName(getDefaultHeadingStyleName(level));
        if (style == null) {
            String styleId = HEADING_PREFIX + String.valueOf(level);
            PropertyResolver propertyResolver = wmlDocument.getMainDocumentPart().getPropertyResolver();
            propertyResolver.activateStyle(styleId);
            style = propertyResolver.getStyle(styleId);
            if (style != null) {
                addStyle(style, false);
            }
        }
        return style != null ? style.getStyleId() : HEADING_PREFIX + String.valueOf(level);
    }

    /**
     * Falls back to the default paragraph style id, which is null when no default paragraph style
     * exists.
     */
    public String getTitleParagraphStyleId() {
        Style style = stylesNameMap.get(TITLE_PARAGRAPH_STYLE_NAME);
        return style != null ? style.getStyleId() : getNormalParagraphStyleId();
    }

    public String getNormalParagraphStyleId() {
        Style defaultParagraphStyle = getDefaultStyle(StyleType.PARAGRAPH);
        return defaultParagraphStyle != null ? defaultParagraphStyle.getStyleId() : null;
    }

    public String getListParagraphStyleId() {
        Style style = stylesNameMap.get(LIST_PARAGRAPH_STYLE_NAME);
        // No invalid characters appear in this name, so the derived id is "List Paragraph".
        String listParagraphStyleId = getStyleIdFromName(LIST_PARAGRAPH_STYLE_NAME);
        return style != null ? style.getStyleId() : getListParagraphStyle(listParagraphStyleId);
    }

    @Nullable
    public String getCaptionParagraphStyleId() {
        Style style = getStyleByName(CAPTION_PARAGRAPH_STYLE_NAME);
        return style != null ? style.getStyleId() : getNormalParagraphStyleId();
    }

    public TableStyle getTableStyle(Tbl table) {
        return new TableStyle(table, wmlDocument);
    }

    public Style getStyle(String styleId) {
        return stylesMap.get(styleId);
    }

    public Collection<Style> getStyles() {
        // A view of the map values in no defined order; styles added later also appear in it.
        return stylesMap.values();
    }

    public StyleRef getStyleRef(Style style) {
        String id = style.getStyleId();
        // The name is null when the style has no name element.
        String name = style.getName() != null ? style.getName().getVal() : null;
        return new StyleRef(id, name);
    }

    public static String getDefaultHeadingStyleName(int level) {
        return "heading " + level;
    }

    public Style getStyleByName(String name) {
        return stylesNameMap.get(name);
    }
}
