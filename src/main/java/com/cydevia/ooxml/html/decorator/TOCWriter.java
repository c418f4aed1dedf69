/*
 * Emits a table-of-contents block content control into the main document part. The block comes
 * from TOCHelper when the context has a template and the helper yields one; otherwise it is parsed
 * from the XML string stored under "toc.default" in the toc resource bundle. When the context is
 * locked, the block sits between a permission-start and a permission-end marker that share one id
 * and name the editing group, so that region stays editable.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.writer.PermWriter;
import com.cydevia.ooxml.wml.TOCHelper;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.ResourceBundle;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtBlock;
import org.jetbrains.annotations.NotNull;

public class TOCWriter extends AbstractHtmlSymbol {

    private static final String PROP_TOC_DEFAULT = "toc.default";
    private ResourceBundle properties;

    public TOCWriter(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
        // The bundle is loaded per instance; if it cannot be found, ResourceBundle.getBundle
        // throws MissingResourceException and construction fails.
        properties = ResourceBundle.getBundle("com.cydevia.ooxml.html.decorator.toc");
    }

    @Override
    public void accept(INodeVisitor visitor) {
        if (visitor.visitTOC(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        boolean locked = getContext().isLocked();
        String permId = null;
        if (locked) {
            // One new number from the global counter is the id for both the start and the end
            // marker, which is how the two are paired.
            permId = String.valueOf(getContext().getGlobalCounter().getNewNumber());
            RangePermissionStart permStart = getFactory().createRangePermissionStart();
            permStart.setId(permId);
            permStart.setEdGrp(PermWriter.EDITING_GROUP);
            mdp.addObject(getFactory().createBodyPermStart(permStart));
        }
        // The block goes between the markers because the end marker is only added after it.
        mdp.addObject(getTOCBlock());
        if (locked) {
            CTPerm permEnd = getFactory().createCTPerm();
            permEnd.setId(permId);
            mdp.addObject(getFactory().createBodyPermEnd(permEnd));
        }
    }

    private SdtBlock getTOCBlock() {
        SdtBlock tocBlock = null;
        WmlDocument template = getContext().getTemplate();
        if (template != null) {
            tocBlock = new TOCHelper(null, template).getTOCBlock();
        }
        // A null result covers both a missing template and a template whose helper found no block.
        if (tocBlock == null) {
            tocBlock = createDefaultTOCBlock();
        }
        return tocBlock;
    }

    private SdtBlock createDefaultTOCBlock() {
        // getString throws MissingResourceException if the key is absent from the bundle.
        String tocTemplate = properties.getString(PROP_TOC_DEFAULT);
        return (SdtBlock) unmarshallString(tocTemplate, SdtBlock.class);
    }

    private Object unmarshallString(String tocTemplate, Class<?> clazz) {
        try {
            return XmlUtils.unmarshalString(tocTemplate, Context.jc, clazz);
        } catch (JAXBException e) {
            // JAXB failures are rethrown unchecked, with the original exception kept as the cause.
            throw new RuntimeException(e);
        }
    }


}
