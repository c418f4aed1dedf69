/*
 * Turns a CSS font-family into run fonts, using the same name for ASCII, high-ANSI and
 * complex-script text. Either a value list or a single primitive is stored; when a list is
 * present, its first entry replaces the primitive at write time. Family names pass through the
 * font configuration relay, which may map a name to a configured style value with its single
 * quotes removed.
 */
package com.cydevia.ooxml.html.style;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.Font;
import com.cydevia.core.util.xml.FontsConfigurationRelay;
import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.StyleUtils;
import com.cydevia.ooxml.util.html.CSSEnum;

import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValueList;

public class FontFamilyNode extends AbstractStyleSymbol {

    private CSSValueList value;
    private CSSPrimitiveValue pValue;

    public FontFamilyNode(@NotNull HtmlContext context) {
        super(context);
    }

    @Override
    public CSSEnum getProperty() {
        return CSSEnum.FONT_FAMILY;
    }

    public void setValue(CSSValueList value) {
        this.value = value;
    }

    public void setValue(CSSPrimitiveValue value) {
        this.pValue = value;
    }

    @Override
    protected void writeRPrImpl(RPr rPr) {
        // Fonts already present on the run are kept, and this node then writes nothing.
        if(rPr.getRFonts() != null) {
            return;
        }
        if(value != null) {
            // Only the first list entry is used, and a list overrides any primitive set earlier
            // through the other setValue.
            pValue = getFirstFamily();
        }
        if(pValue != null) {
            RFonts fonts = getStyledObject(pValue);
            if(fonts != null) {
                rPr.setRFonts(fonts);
            }
        }
    }

    @Override
    public RFonts getStyledObject(CSSPrimitiveValue value) {
        return getStyledObject(value.getStringValue());
    }

    private RFonts getStyledObject(String value) {
        // Input rejected by emptyString yields null, and writeRPrImpl then leaves the run without
        // fonts.
        if (!ObjectUtils.emptyString(value)) {
            value = value.trim();
            value = checkGenericFamily(value);
            RFonts fonts = this.getFactory().createRFonts();
            fonts.setAscii(value);
            fonts.setHAnsi(value);
            fonts.setCs(value);
            return fonts;
        }
        return null;
    }

    private CSSPrimitiveValue getFirstFamily() {
        if(value != null) {
            for(int i = 0, length = value.getLength(); i < length; i++) {
                CSSPrimitiveValue familyValue = StyleUtils.getCSSPrimitiveValue(value.item(i));
                String family = checkGenericFamily(familyValue.getStringValue());
                family = checkGenericFamily(family);
                // When mapping changes the name, the mapped name is written back into familyValue
                // as a CSS_STRING.
                if(!familyValue.getStringValue().equals(family)) {
                    familyValue.setStringValue(CSSPrimitiveValue.CSS_STRING, family);
                }
                return familyValue;
            }
        }
        return null;
    }

    private String checkGenericFamily(String family) {
        FontsConfigurationRelay fontsRelay = Font.getFontConfigurationRelay();
        String genericTransform = fontsRelay.getFirstStyleValue(family);
        if(genericTransform != null) {
            // Strips every single quote; for example, a configured "'Times New Roman'" becomes
            // "Times New Roman".
            genericTransform = genericTransform.replaceAll("'", "");
            return genericTransform;
        }
        return family;
    }
}
