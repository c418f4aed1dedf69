/*
 * Supplies paragraph style ids for headings, title, normal, list and caption paragraphs, taken
 * from a template document. At construction a visitor maps each template paragraph's trimmed text
 * to its style id, and lookups use fixed labels such as "Heading 2" or "Caption" as keys. When a
 * label is missing, the StyleInspector's default id is used, except that heading levels above 9
 * and the caption get new styles built from XML resources and added to the document. It can also
 * build a multilevel decimal numbering and link it to the heading styles.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.PropertyResolver;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.Style;
import org.jetbrains.annotations.NotNull;

/**
 * Style provider that takes paragraph styles from a template document, keyed by paragraph text.
 */
public class TemplateStyleProvider implements IStyleProvider
{
    private WmlDocument wmlDocument;
    private StyleInspector styleInspector;
    /**
     * Paragraph text to style id, filled from the template and extended with the ids of heading
     * styles created above level 9.
     */
    private Map<String, String> stylesMap;
    /**
     * Highest level returned by getHeadingStyleReferences; it never drops below 9 and is raised by
     * init and by heading lookups.
     */
    private int maxHeadingLevel = 9;

    public TemplateStyleProvider(WmlDocument wmlDocument)
    {
        this.wmlDocument = wmlDocument;
        this.styleInspector = wmlDocument.getStyleInspector();
        init();
    }
    
    private void init()
    {
        // The visitor scans the template's main document once; later lookups only read or extend
        // the resulting map.
        TemplateVisitor templateVisitor = new TemplateVisitor(wmlDocument);
        wmlDocument.acceptMainDocumentVisitor(templateVisitor);
        stylesMap = templateVisitor.getStylesMap();
        
        // Grows only through consecutive labels above 9: with "Heading 10" and "Heading 12" in the
        // template but no "Heading 11", it stops at 10.
        while(stylesMap.containsKey(getHeadingParagraphText(maxHeadingLevel + 1)))
        {
            ++maxHeadingLevel;
        }

    }
    
    /**
     * Returns styleId for heading of specified level (starting from 1).
     * In case heading styles not exists, it would be created.
     */
    @Override
    public String getHeadingParagraphStyleId(int level)
    {
        // Levels below 1 throw IllegalArgumentException before any lookup.
        checkHeadingLevel(level);
        
        String text = getHeadingParagraphText(level);
        String styleId = stylesMap.get(text);
        if (styleId == null)
        {
            // Levels 1 to 9 fall back to the StyleInspector's heading id without caching it;
            // higher levels get a created style whose id is cached under the label, so the next
            // call finds it in the map.
            if (level <= 9)
            {
                styleId = styleInspector.getHeadingStyleId(level);
            }
            else
            {
                // new style should be created
                styleId = createHeadingStyle(level);
                stylesMap.put(text, styleId);
            }
        }
        
        // Raising the maximum makes getHeadingStyleReferences include every level requested so
        // far, for example 12 after a call with 12.
        maxHeadingLevel = Math.max(maxHeadingLevel, level);
        
        return styleId;
    }
    
    /**
     * Builds the id and name from the level, e.g. level 12 gives id "Heading12" and name "Heading
     * 12"; an existing style with that id is reused, not replaced.
     */
    private String createHeadingStyle(int level)
    {
        if (level <= 9)
        {
            throw new IllegalArgumentException("level is not greater than 9");
        }

        String styleId = "Heading" + level;
        if (styleInspector.getStyle(styleId) == null)
        {
            styleInspector.addNewStyle(
                    createHeadingStyle(styleId, "Heading " + level));
        }
        return styleId;
    }

    private static void checkHeadingLevel(int level)
    {
        if (level < 1)
        {
            throw new IllegalArgumentException(
                    "level must be greater than 0: " + level);
        }
    }
    
    @Override
    public String getTitleParagraphStyleId()
    {
        // A label found in the template wins; otherwise the StyleInspector's default is returned,
        // as in the normal and list lookups.
        String titleParText = getTitleParagraphText();
        String styleId = stylesMap.get(titleParText);
        if (styleId == null)
        {
            styleId = styleInspector.getTitleParagraphStyleId();
        }
        return styleId;
    }
    
    @Override
    public String getNormalParagraphStyleId()
    {
        String text = getNormalParagraphText();
        String styleId = stylesMap.get(text);
        if (styleId == null)
        {
            styleId = styleInspector.getNormalParagraphStyleId();
        }
        return styleId;
    }
    
    @Override
    public String getListParagraphStyleId()
    {
        String text = getListParagraphText();
        String styleId = stylesMap.get(text);
        if (styleId == null)
        {
            styleId = styleInspector.getListParagraphStyleId();
        }
        return styleId;
    }

    @Override
    public String getCaptionParagraphStyleId()
    {
        String text = getCaptionParagraphText();
        String styleId = stylesMap.get(text);
        if (styleId == null)
        {
            // Without a template caption the fixed caption id is used, and its style is added from
            // caption_style.xml only when the document lacks it, so repeated calls add it at most
            // once.
            styleId = StyleInspector.CAPTION_STYLE_ID;
            if (styleInspector.getStyle(styleId) == null)
            {
                styleInspector.addNewStyle(createCaptionStyle());
            }

        }
        return styleId;
    }

    private static final class TemplateVisitor extends AbstractWmlVisitor
    {
        private WmlDocument wmlDocument;
        private StyleInspector styleInspector;
        private Map<String, String> stylesMap =
                new HashMap<String, String>();
        
        public TemplateVisitor(WmlDocument wmlDocument)
        {
            this.wmlDocument = wmlDocument;
            this.styleInspector = wmlDocument.getStyleInspector();
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph)
        {
            ParagraphStyle paragraphStyle =
                    styleInspector.getParagraphStyle(paragraph.getNode());

            TextExtractingVisitor textVisitor = new TextExtractingVisitor();
            wmlDocument.acceptVisitor(paragraph, textVisitor);
            // If several template paragraphs share the same trimmed text, the last one visited
            // decides the style id stored for it.
            stylesMap.put(textVisitor.getText().trim(), paragraphStyle.getStyleId());
            
            return false;
        }
        
        /**
         * Returns map that uses paragraph text as the key and paragraph style id as
         * the value.
         */
        public Map<String, String> getStylesMap()
        {
            return stylesMap;
        }
    }

    /**
     * Throws for levels below 1, so labels exist only from "Heading 1" upward.
     */
    public static String getHeadingParagraphText(int level)
    {
        checkHeadingLevel(level);
        
        return "Heading " + level;
    }
    
    public static String getNormalParagraphText()
    {
        return "Normal paragraph";
    }
    
    public static String getListParagraphText()
    {
        return "List paragraph";
    }
    
    public static String getTitleParagraphText()
    {
        return "Title";
    }
    
    public static String getCaptionParagraphText()
    {
        return "Caption";
    }
    
    @Override
    public void addDefaultNumberingToHeadingStyles()
    {
        // Goes through getHeadingParagraphStyleId so template styles are preferred and fallbacks
        // are resolved as for any heading lookup.
        List<String> headingStyleIds = new ArrayList<>();
        for (int i = 1; i <= 9; i++)
        {
            headingStyleIds.add(getHeadingParagraphStyleId(i));
        }
        
        addDefaultNumberingToHeadings(wmlDocument, headingStyleIds);
    }
    
    /**
     * Adds numbering to heading styles specified by provided list of style ids.
     * Index in the list is heading level starting with 1.
     * 
     * @param headingStyleIds
     */
    public static void addDefaultNumberingToHeadings(WmlDocument wmlDocument,
            List<String> headingStyleIds)
    {
        // List index is heading level minus one and maps to zero-based numbering levels, so more
        // than 9 entries are rejected.
        if (headingStyleIds.size() > 9)
        {
            throw new IllegalArgumentException(
                    "size of headingStyleIds must not be greater than 9: " +
                            headingStyleIds.size());
        }

        MainDocumentPart mainDocPart = wmlDocument.getMainDocumentPart();
        PropertyResolver propertyResolver = mainDocPart.getPropertyResolver();
        
        NumberingInspector numberingInspector = wmlDocument.getNumberingInspector();
        
        // One numbering instance is shared by all heading styles; each style is linked to it at
        // level index level - 1, e.g. the third entry gets 2.
        Numbering.Num numbering = createDefaultHeadingNumbering(wmlDocument, headingStyleIds);
        
        mainDocPart.getNumberingDefinitionsPart();
        
        for (int level = 1; level <= headingStyleIds.size(); ++level)
        {
            String headingStyleId = headingStyleIds.get(level - 1);
            
            propertyResolver.activateStyle(headingStyleId);
            Style style = propertyResolver.getStyle(headingStyleId);

            // link heading style with one of default numbering heading level
            numberingInspector.setStyleNumbering(style,
                    numbering.getNumId(),
                    BigInteger.valueOf(level - 1));
        }

    }

    /**
     * Creates one abstract numbering, adds a decimal level per heading style tied to that style
     * id, then creates a concrete numbering that references the abstract id. An empty list yields
     * a numbering with no levels.
     */
    private static Numbering.Num createDefaultHeadingNumbering(WmlDocument wmlDocument,
            List<String> headingStyleIds)
    {
        NumberingInspector numberingInspector = wmlDocument.getNumberingInspector();
        Numbering.AbstractNum abstractNumbering = numberingInspector
                .createMultilevelAbstractNumbering(WmlConstants.NUMBERING_TYPE_MULTILEVEL);
        
        for (int level = 1; level <= headingStyleIds.size(); ++level)
        {
            String headingStyleId = headingStyleIds.get(level - 1);
            
            StringBuilder levelText = new StringBuilder();
            // Joins placeholders for every level up to the current one with dots: level 3 gives
            // "%1.%2.%3", level 1 gives "%1".
            for (int i = 1; i <= level; ++i)
            {
                if (i > 1)
                {
                    levelText.append(".");
                }
                levelText.append("%").append(i);
            }

            Lvl lvl = numberingInspector.createDecimalNumberingLevel(
                    BigInteger.valueOf(level - 1),
                    levelText.toString(),
                    headingStyleId);
            abstractNumbering.getLvl().add(lvl);
        }
        
        return numberingInspector.createNumbering(abstractNumbering.getAbstractNumId());
    }
    
    /**
     * Heading style template provided in <code>heading_style.xml</code> should be
     * the new style to be created:
     * 
     * @param styleId new style id
     * @param styleName new style name
     */
    private Style createHeadingStyle(String styleId, String styleName)
    {
        String styleStr;
        try
        {
            // The resource name is resolved relative to this class's package; an IOException while
            // reading it is rethrown unchecked.
            InputStream input = getClass().getResourceAsStream("heading_style.xml");
            styleStr = StringUtils.readToString(input);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        
        // Placeholders are replaced by plain string substitution; the based-on and next-style
        // placeholders both get the default paragraph style id, so a new heading inherits from and
        // is followed by that style.
        styleStr = styleStr.replace("STYLE_ID", styleId);
        styleStr = styleStr.replace("STYLE_NAME", styleName);
        
        String defaultStyleId = styleInspector
                .getDefaultStyle(StyleInspector.StyleType.PARAGRAPH)
                .getStyleId();
        
        styleStr = styleStr.replace("STYLE_BASED_ON", defaultStyleId);
        styleStr = styleStr.replace("STYLE_NEXT", defaultStyleId);
        
        return (Style) unmarshallString(styleStr, Style.class);
    }
    
    /**
     * Caption style template provided in <code>caption_style.xml</code> should be
     * the new style to be created:
     */
    @NotNull
    private Style createCaptionStyle()
    {
        String styleStr;
        try
        {
            InputStream input = getClass().getResourceAsStream("caption_style.xml");
            styleStr = StringUtils.readToString(input);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        
        return (Style) unmarshallString(styleStr, Style.class);
    }
    
    /**
     * Parses with docx4j's shared JAXB context; a JAXBException becomes a RuntimeException, so a
     * malformed resource fails at the call that needed the style.
     */
    private Object unmarshallString(String xml, Class<?> clazz)
    {
        try
        {
            return XmlUtils.unmarshalString(
                    xml,
                    Context.jc,
                    clazz);
        }
        catch (JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<StyleInspector.StyleRef> getHeadingStyleReferences()
    {
        // One reference per level from 1 to maxHeadingLevel, in level order; resolving levels
        // above 9 this way can create their styles as a side effect.
        List<StyleInspector.StyleRef> styleIds = new ArrayList<>();
        for (int level = 1; level <= maxHeadingLevel; level++)
        {
            String styleId = getHeadingParagraphStyleId(level);
            Style style = styleInspector.getStyle(styleId);
            styleIds.add(styleInspector.getStyleRef(style));
        }
        return styleIds;
    }
    
    /**
     * Returns indentation of normal text in twips.
     * 
     * @return normal text indent
     */
    @Override
    public int getNormalTextIndent()
    {
        // Reads only the left indent set directly on the normal style's own pPr, without following
        // basedOn; if the style, pPr, ind or left value is missing, the result is 0.
        int indInt = 0;
        
        String normalParagraphStyleId = getNormalParagraphStyleId();
        Style style = wmlDocument.getStyleInspector().getStyle(normalParagraphStyleId);
        if (style != null)
        {
            PPr pPr = style.getPPr();
            if (pPr != null)
            {
                PPrBase.Ind ind = pPr.getInd();
                if (ind != null)
                {
                    BigInteger left = ind.getLeft();
                    if (left != null)
                    {
                        indInt = left.intValue();
                    }
                }
            }

        }
        
        return indInt;
    }
}
