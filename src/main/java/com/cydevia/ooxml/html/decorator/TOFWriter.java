/*
 * Emits a table of figures into the main document part as a paragraph that opens a field. The
 * paragraph comes from TOFHelper when the context holds a template and the helper returns data for
 * the current sequence; otherwise it is parsed from the "tof.default" string in the tof bundle
 * after every "{tof_sequence}" is replaced by the sequence. If the field ends in another paragraph
 * and is not a simple field, a separate paragraph holding only the end character follows. In a
 * locked context all of this sits between permission markers that share one id.
 */
package com.cydevia.ooxml.html.decorator;

import com.cydevia.ooxml.html.AnchorNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.writer.PermWriter;
import com.cydevia.ooxml.wml.TOFHelper;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.ResourceBundle;

import javax.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.STFldCharType;
import org.jetbrains.annotations.NotNull;

public class TOFWriter extends AbstractHtmlSymbol
{
    private static final String PROP_TOF_DEFAULT = "tof.default";
    private static final String SEQUENCE_PLACEHOLDER = "{tof_sequence}";
    @NotNull
    private ResourceBundle properties;
    @NotNull
    private String sequence = "";

    public TOFWriter(IHtmlSymbol parent, @NotNull HtmlContext context)
    {
        super(parent, context);
        properties = ResourceBundle.getBundle("com.cydevia.ooxml.html.decorator.tof");
    }

    public void setSequence(@NotNull String sequence)
    {
        this.sequence = sequence;
    }

    @Override
    public void accept(INodeVisitor visitor)
    {
        if (visitor.visitTOF(this))
        {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp)
    {
        boolean locked = getContext().isLocked();
        String permId = null;
        if (locked)
        {
            // One counter value identifies both permission markers so that they pair up around the
            // paragraphs.
            permId = String.valueOf(getContext().getGlobalCounter().getNewNumber());
            RangePermissionStart permStart = getFactory().createRangePermissionStart();
            permStart.setId(permId);
            permStart.setEdGrp(PermWriter.EDITING_GROUP);
            mdp.addObject(getFactory().createBodyPermStart(permStart));
        }
        TOFHelper.TofData tofData = getTOFData();
        mdp.addObject(tofData.paragraph);

        // Without this closing paragraph the field opened in the first paragraph would have no end
        // character; a simple field is self-contained, so it gets none.
        if (tofData.endInAnotherParagraph && !tofData.isFieldSimple)
        {
            mdp.addObject(createParagraphWithFieldCharEnd());
        }

        if (locked)
        {
            CTPerm permEnd = getFactory().createCTPerm();
            permEnd.setId(permId);
            mdp.addObject(getFactory().createBodyPermEnd(permEnd));
        }
    }

    @NotNull
    private P createParagraphWithFieldCharEnd()
    {
        // Builds a paragraph with one run whose only content is a field character of type END,
        // closing the field opened by the preceding paragraph.
        P paragraph = getFactory().createP();
        R run = getFactory().createR();
        FldChar fldChar = getFactory().createFldChar();
        run.getRunContent().add(AnchorNode.getWrappedFldChar(fldChar));
        fldChar.setFldCharType(STFldCharType.END);
        paragraph.getParagraphContent().add(run);
        return paragraph;
    }

    @NotNull
    private TOFHelper.TofData getTOFData()
    {
        TOFHelper.TofData tofData = null;
        WmlDocument template = getContext().getTemplate();
        if (template != null)
        {
            tofData = new TOFHelper(null, template).getTofDataWithClonedData(sequence);
        }
        // Reached both when there is no template and when the helper returns null for this
        // sequence.
        if (tofData == null)
        {
            tofData = createDefaultTOFData();
        }
        return tofData;
    }

    @NotNull
    private TOFHelper.TofData createDefaultTOFData()
    {
        String tofTemplate = properties.getString(PROP_TOF_DEFAULT);
        // String.replace swaps every occurrence of the placeholder, not only the first.
        tofTemplate = tofTemplate.replace(SEQUENCE_PLACEHOLDER, sequence);
        P p = (P) unmarshallString(tofTemplate, P.class);
        TOFHelper.TofData tofData = new TOFHelper.TofData();
        tofData.paragraph = p;
        // Marked true so writeMainDocumentPartImpl appends the END paragraph after the parsed one,
        // provided isFieldSimple is false.
        tofData.endInAnotherParagraph = true;
        return tofData;
    }

    @NotNull
    private Object unmarshallString(String tofTemplate, Class<?> clazz)
    {
        try
        {
            return XmlUtils.unmarshalString(tofTemplate, Context.jc, clazz);
        }
        catch (JAXBException e)
        {
            // JAXB failures are rethrown unchecked, with the original exception kept as the cause.
            throw new RuntimeException(e);
        }
    }



}
