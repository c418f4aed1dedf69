/*
 * Base for CSS style symbols. It supplies neutral defaults (UNKNOWN property, null styled objects,
 * an empty paragraph writer, inheritable) and two style-building paths. writeStyle fills a fresh
 * RPr through writeRPr and sets it on an existing Style. writeGenericStyle creates a new Style,
 * numbering its id from the context's global counter and basing it on the paragraph's own style or
 * the document default.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.util.html.CSSEnum;
import com.cydevia.ooxml.wml.StyleInspector;

import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;

public abstract class AbstractStyleSymbol extends AbstractWmlWriter implements IStyleSymbol {
    private static final String CYDEVIA_STYLE_PREFIX = "CydeviaStyle";
    /**
     * Last-resort parent id, used when pPr has no pStyle and the inspector reports no default
     * paragraph style.
     */
    private static final String PARENT_STYLE_ID = "Normal";

    public AbstractStyleSymbol(@NotNull HtmlContext context){
        // A style symbol built this way has no parent symbol.
        super(null, context);
    }
    public AbstractStyleSymbol(IHtmlSymbol parent, @NotNull HtmlContext context){
        super(parent, context);
    }

    @Override
    public boolean canBeInherited(){return true;}
    @Override
    public CSSEnum getProperty() {
        return CSSEnum.UNKNOWN;
    }

    @Override
    public Object getStyledObject(CSSPrimitiveValue value) {
        return null;
    }
    @Override
    public Object getStyledObject(CSSPrimitiveValue... value) {
        return null;
    }

    /**
     * Left empty, so paragraph properties stay untouched unless a subclass overrides it.
     */
    @Override
    protected void writePPrImpl(PPr pPr) {
    }

    /**
     * Creates a new style with a unique id. If the counter yields 7, the id is "CydeviaStyle7".
     */
    protected final Style writeGenericStyle(PPr pPr, IWmlWriter writer) {
        HtmlContext context = getContext();
        HtmlContext.GlobalCounter counter = context.getGlobalCounter();
        StyleInspector styleInspector = context.getStyleInspector();
        String parentStyleId = getParentStyleId(styleInspector, pPr);
        String styleId =  new StringBuilder(CYDEVIA_STYLE_PREFIX).append(counter.getNewNumber()).toString();
        return styleInspector.createStyle(styleId, null, parentStyleId,  parentStyleId,
                9, writer);
    }

    private String getParentStyleId(StyleInspector styleInspector, PPr pPr) {
        // pPr must be non-null. Its own pStyle wins, so a pPr styled "Heading1" yields "Heading1"
        // whatever the document default is.
        PPrBase.PStyle pStyle = pPr.getPStyle();
        String styleId = null;
        if(pStyle != null){
            styleId =  pStyle.getVal();
        } else {
            Style defaultStyle = styleInspector.getDefaultStyle(StyleInspector.StyleType.PARAGRAPH);
            styleId = defaultStyle != null? defaultStyle.getStyleId() : PARENT_STYLE_ID;
        }
        return styleId;
    }

    @Override
    public void writeStyle(Style style) {
        // A new RPr replaces whatever run properties the style held before.
        RPr rPr = getFactory().createRPr();
        writeRPr(rPr);
        style.setRPr(rPr);
    }
}
