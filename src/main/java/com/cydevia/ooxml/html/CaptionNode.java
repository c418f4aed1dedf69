/*
 * Writes a caption number into a paragraph as a Word SEQ field, which numbers the caption within
 * the named sequence using arabic digits. Five runs are appended in order: begin fldChar,
 * instruction text, separate fldChar, a result run filled by the first child, and end fldChar. The
 * sequence name comes from setSequence, so it has to be set before writing.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.api.ICaptionNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CaptionNode extends AbstractHtmlSymbol implements ICaptionNode {
    
    /**
     * Name inserted after SEQ in the instruction. For example, "Figure" gives the instruction "
     * SEQ Figure \* ARABIC ".
     */
    private String sequence;

    public CaptionNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.SPAN;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        visitor.visitCaption(this);
    }
    @Override
    protected void writePImpl(P paragraph) {
        R run = getFactory().createR();
        
        FldChar fldChar = getFactory().createFldChar();
        run.getRunContent().add(AnchorNode.getWrappedFldChar(fldChar));
        fldChar.setFldCharType(STFldCharType.BEGIN);
        
        paragraph.getParagraphContent().add(run);
        
        run = getFactory().createR();        
        Text text = getFactory().createText();
        // Preserve keeps the spaces around the keyword and the switch inside the instruction.
        text.setSpace("preserve");
        text.setValue(" SEQ " + sequence + " \\* ARABIC ");
        JAXBElement<Text> instrText = getFactory().createRInstrText(text);
        run.getRunContent().add(instrText);
        paragraph.getParagraphContent().add(run);
        
        
        run = getFactory().createR();
        fldChar = getFactory().createFldChar();
        run.getRunContent().add(AnchorNode.getWrappedFldChar(fldChar));
        fldChar.setFldCharType(STFldCharType.SEPARATE);        
        paragraph.getParagraphContent().add(run);
        
        run = getFactory().createR();
        List<IWmlWriter> content = getContent();
        // Only the first child writes the displayed result. Any further children are not written
        // here, and with no children the result run stays empty.
        IWmlWriter number = content.size() > 0 ? content.get(0) : null;
        if (number != null) {
            number.writeR(run);
        }
        // The result run is appended even when it is empty, so the separate and end markers always
        // enclose a result.
        paragraph.getParagraphContent().add(run);
        
        run = getFactory().createR();    
        fldChar = getFactory().createFldChar();
        run.getRunContent().add(AnchorNode.getWrappedFldChar(fldChar));
        fldChar.setFldCharType(STFldCharType.END); 
        paragraph.getParagraphContent().add(run);               
    }

    @Override
    public void setSequence(@Nullable String sequence) {
        this.sequence = sequence;
    }

}
