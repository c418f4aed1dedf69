/*
 * Reads and edits one content control (a block, run or table-cell sdt) of a WML document. Each
 * reader is built by one of the three factory methods, and every accessor reaches the control's
 * properties through getSdtPr. getValue returns a typed value from the first drop-down list, combo
 * box, date or text property it finds. With none of these, it renders the content to HTML through
 * the document's visitor traversal. removePlaceholder changes both the property list and the runs
 * inside the control in place.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.HTMLHelper;
import com.cydevia.ooxml.RichText;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.ParserConfigurationException;

import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.CTSdtComboBox;
import org.docx4j.wml.CTSdtDate;
import org.docx4j.wml.CTSdtDropDownList;
import org.docx4j.wml.CTSdtListItem;
import org.docx4j.wml.CTSdtText;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Tag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SdtReader {

    /**
     * Always an SdtBlock, SdtRun or CTSdtCell, because the constructor is private and the
     * factories accept only these types.
     */
    private Object sdt;
    /**
     * Set only by the run-level factory; getRichTextValue hands it to the HTML visitor as its
     * current paragraph. It is null for block and cell controls.
     */
    private P parentP;
    private WmlDocument wmlDocument;

    /**
     * The sdt and document are required, but parentP may be null.
     */
    private SdtReader(Object sdt, P parentP, WmlDocument wmlDocument) {
        if (sdt == null) {
            throw new IllegalArgumentException("sdt is null");
        }
        if (wmlDocument == null) {
            throw new IllegalArgumentException("wmlDocument is null");
        }
        this.sdt = sdt;
        this.parentP = parentP;
        this.wmlDocument = wmlDocument;
    }

    public static SdtReader createReader(SdtBlock sdtBlock, WmlDocument wmlDocument) {
        return new SdtReader(sdtBlock, null, wmlDocument);
    }

    public static SdtReader createReader(SdtRun sdtRun, P parentP, WmlDocument wmlDocument) {
        return new SdtReader(sdtRun, parentP, wmlDocument);
    }

    public static SdtReader createReader(CTSdtCell sdtCell, WmlDocument wmlDocument) {
        return new SdtReader(sdtCell, null, wmlDocument);
    }

    public Object getSdt() {
        return sdt;
    }

    /**
     * Returns SdtPr/Tag/@val of <code>sdt</code>.
     * 
     * @return {@link String}
     */
    public String getTag() {
        SdtPr sdtPr = getSdtPr();
        if (sdtPr != null) {
            Tag tag = sdtPr.getTag();
            if (tag != null) {
                return tag.getVal();
            }
        }
        return null;
    }

    /**
     * May return null when the control has no properties. Callers then report no tag, no
     * placeholder and no date format, and getValue falls through to rich text.
     */
    private SdtPr getSdtPr() {
        if (sdt instanceof SdtBlock) {
            return ((SdtBlock)sdt).getSdtPr();
        } else if (sdt instanceof SdtRun) {
            return ((SdtRun)sdt).getSdtPr();
        } else if (sdt instanceof CTSdtCell) {
            return ((CTSdtCell)sdt).getSdtPr();
        }
        throw new IllegalArgumentException("sdt is not SdtBlock nor SdtRun nor CTSdtCell");
    }

    /**
     * Removes placeholder marker, sdtPr/showingPlcHdr, of <code>sdt</code> if exists and then clears the run styles
     * of the runs inside <code>sdt</code>, keeps everything else.
     * 
     * @return true if the placeholder marker was found.
     */
    public boolean removePlaceholder() {
        SdtPr sdtPr = getSdtPr();
        if (sdtPr != null) {
            boolean placeholder = false;
            // An explicit iterator lets matching entries be removed during the scan without a
            // ConcurrentModificationException. The loop keeps going after a match, so every
            // showingPlcHdr entry is removed.
            Iterator<Object> iter = sdtPr.getRPrOrAliasOrLock().iterator();
            while (iter.hasNext()) {
                Object pr = iter.next();
                if (pr instanceof JAXBElement) {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    JAXBElement<?> jaxb = (JAXBElement)pr;
                    // Both the BooleanDefaultTrue value type and the local name must match, so
                    // other boolean flags in the list are kept.
                    if (jaxb.getValue() instanceof BooleanDefaultTrue && WmlConstants.LOCAL_QNAME_SHOWING_PLACEHOLDER.equals(jaxb.getName().getLocalPart())) {
                        placeholder = true;
                        iter.remove();
                    }
                }
            }
            if (placeholder) {
                // Runs are restyled only when a marker was removed. Only rStyle is cleared; every
                // other run property is kept.
                wmlDocument.acceptVisitor(getSdt(), new AbstractWmlVisitor() {
                    @Override
                    public boolean startRun(WmlNode<R> run) {
                        RPr rPr = run.getNode().getRPr();
                        if (rPr != null) {
                            rPr.setRStyle(null);
                        }
                        return false;
                    }
                });
            }
            return placeholder;
        }
        return false;
    }

    /**
     * The first property element of a known type decides the result, in list order. A date control
     * gives a Date, or null without fullDate. A multi-line text control gives plain Text, and a
     * single-line one gives a trimmed String. A list or combo box gives the stored item value.
     * Anything else gives RichText.
     */
    public Object getValue() {
        SdtPr sdtPr = getSdtPr();
        if (sdtPr != null) {
            for (Object child : sdtPr.getRPrOrAliasOrLock()) {
                if (child instanceof JAXBElement) {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    JAXBElement<?> jaxbEl = (JAXBElement)child;
                    Object value = jaxbEl.getValue();
                    if (value instanceof CTSdtDropDownList) {
                        return getDropDownListValue((CTSdtDropDownList)value);
                    } else if (value instanceof CTSdtComboBox) {
                        return getComboBoxValue((CTSdtComboBox)value);
                    } else if (value instanceof CTSdtDate) {
                        return getDateValue((CTSdtDate)value);
                    } else if (value instanceof CTSdtText) {
                        if (isMultiLine((CTSdtText)value)) {
                            return getTextValue();
                        }
                        return getStringValue();
                    }
                }
            }
        }
        return getRichTextValue();
    }

    /**
     * Returns null both when there are no properties and when no date property is present.
     */
    public CTSdtDate.DateFormat getDateFormat() {
        SdtPr sdtPr = getSdtPr();
        if (sdtPr != null) {
            for (Object child : sdtPr.getRPrOrAliasOrLock()) {
                if (child instanceof JAXBElement) {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    JAXBElement<?> jaxbEl = (JAXBElement)child;
                    Object value = jaxbEl.getValue();
                    if (value instanceof CTSdtDate) {
                        CTSdtDate sdtDate = (CTSdtDate)value;
                        return sdtDate.getDateFormat();
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Docx4j does not give access to the "multiLine" field, so it is read via Java reflection.
     */
    private boolean isMultiLine(CTSdtText sdtText) {
        try {
            Field multiLineField = sdtText.getClass().getDeclaredField("multiLine");
            multiLineField.setAccessible(true);
            Boolean multiLine = (Boolean)multiLineField.get(sdtText);
            if (multiLine == null) {
                return false;
            }
            return multiLine;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps the shown text back to its stored value. For example, shown text "Yes" and an item with
     * displayText "Yes" and value "1" give "1". If no item matches exactly, the shown text itself
     * is returned.
     */
    private String getDropDownListValue(CTSdtDropDownList list) {
        String displayedText = getStringValue();
        for (CTSdtListItem item : list.getListItem()) {
            if (displayedText.equals(item.getDisplayText())) {
                return item.getValue();
            }
        }
        return displayedText;
    }

    /**
     * Same lookup as for drop-down lists: the first item whose display text equals the trimmed
     * shown text supplies the value, and otherwise the shown text is returned.
     */
    private String getComboBoxValue(CTSdtComboBox list) {
        String displayedText = getStringValue();
        for (CTSdtListItem item : list.getListItem()) {
            if (displayedText.equals(item.getDisplayText())) {
                return item.getValue();
            }
        }
        return displayedText;
    }

    /**
     * Uses the fullDate attribute rather than the displayed text, and returns null when the
     * attribute is absent.
     */
    private Date getDateValue(CTSdtDate sdtDate) {
        XMLGregorianCalendar fullDate = sdtDate.getFullDate();
        if (fullDate != null) {
            return fullDate.toGregorianCalendar().getTime();
        }
        return null;
    }

    private Text getTextValue() {
        return Text.plain(getStringValue());
    }

    /**
     * Collects the text of everything inside the control and trims leading and trailing
     * whitespace, so list lookups compare trimmed text.
     */
    private String getStringValue() {
        TextExtractingVisitor textVisitor = new TextExtractingVisitor();
        wmlDocument.acceptVisitor(sdt, textVisitor);
        return textVisitor.getText().trim();
    }

    /**
     * Renders into a fresh DOM under a temporary root element, serializes it, and strips the
     * wrapper tags. For example, "<root><p>x</p></root>" becomes "<p>x</p>". Any other serialized
     * form raises a RuntimeException. Images collected by the visitor and its tracked-change flag
     * are attached to the result.
     */
    private RichText getRichTextValue() {
        Document doc;
        try {
            doc = DOMHelper.createDocument();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        Element rootEl = doc.createElement("root");
        doc.appendChild(rootEl);
        Wml2HtmlVisitor visitor = new Wml2HtmlVisitor(wmlDocument, rootEl);
        if (parentP != null) {
            visitor.setCurrentParagraph(parentP);
        }
        // The wrapper passes only the outermost control's start event through as true; later sdt
        // start events get false.
        NestedSdtSkippingVisitor sdtSkippingVisitor = new NestedSdtSkippingVisitor(visitor);
        wmlDocument.acceptVisitor(sdt, sdtSkippingVisitor);
        Text text = HTMLHelper.writeNodeToText(rootEl);
        String html = text.getContent();
        final String startTag = "<root>";
        final String endTag = "</root>";
        if (html.startsWith(startTag) && html.endsWith(endTag)) {
            html = html.substring(startTag.length(), html.length() - endTag.length());
            RichText richText = new RichText(Text.html(html), visitor.getImageProvider());
            richText.setHasTrackedChange(visitor.isTrackedChangeFound());
            return richText;
        }
        throw new RuntimeException("Unexpected serialized html value: " + html);
    }

    /**
     * All three overrides share one flag. The first sdt start event of any kind returns true,
     * which is the reader's own control because the traversal starts there. Every later one
     * returns false, whatever its kind. The flag is never reset, so an instance serves a single
     * traversal.
     */
    private static class NestedSdtSkippingVisitor extends DelegatingWmlVisitor<Wml2HtmlVisitor> {

        private boolean firstSdt = true;

        public NestedSdtSkippingVisitor(Wml2HtmlVisitor delegate) {
            super(delegate);
        }

        @Override
        public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
            if (firstSdt) {
                firstSdt = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
            if (firstSdt) {
                firstSdt = false;
                return true;
            }
            return false;
        }

        @Override
        public boolean startSdtCell(WmlNode<CTSdtCell> sdtCell) {
            if (firstSdt) {
                firstSdt = false;
                return true;
            }
            return false;
        }
    }
}
