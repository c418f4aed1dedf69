/*
 * Turns an HTML span into a docx4j run (R). Its property writers fill a run properties element,
 * and its content writers, such as text nodes, fill the run. A top-level span adds a new run to a
 * paragraph, content control block or hyperlink. A span nested in another span writes into the
 * parent's existing run instead of creating a new one.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.util.List;

import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtContentBlock;
import org.jetbrains.annotations.NotNull;

public class SpanNode extends AbstractHtmlSymbol {
    public SpanNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.SPAN;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        // Traversal goes on only when visitSpan returns true.
        if (visitor.visitSpan(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writePImpl(P paragraph) {
        // A null run means the span has no content, and nothing is added.
        R run = writeRunInternal();
        if (run != null) {
            paragraph.getParagraphContent().add(run);
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        R run = writeRunInternal();
        if (run != null) {
            sdtContentBlock.getEGContentBlockContent().add(run);
        }
    }

    @Override
    protected void writeHyperlinkImpl(P.Hyperlink hyperlink) {
        R run = writeRunInternal();
        if (run != null) {
            hyperlink.getParagraphContent().add(run);
        }
    }

    /**
     * Returns null for an empty span. Otherwise it returns a run whose rPr is attached only if at
     * least one checked property was set, so writers that write nothing leave no empty rPr behind.
     */
    R writeRunInternal() {
        List<IWmlWriter> content = getContent();
        if (content.size() != 0) {
            List<IWmlWriter> properties = getProperties();
            R run = getFactory().createR();
            if (properties.size() != 0) {
                RPr runProp = getFactory().createRPr();
                for (IWmlWriter writer : properties) {
                    writer.writeRPr(runProp);
                }
                if (!isRPrEmpty(runProp)) {
                    run.setRPr(runProp);
                }
            }
            // Content writers go into this same run, so nested spans extend it rather than adding
            // runs.
            for (IWmlWriter writer : content) {
                writer.writeR(run);
            }
            return run;
        }
        return null;
    }

    @Override
    protected void writeRImpl(R run) {
        // Used when this span is content of another span. Its properties merge into the run's
        // existing rPr, later settings replacing earlier ones, or go into a new rPr that is
        // attached only if not empty.
        List<IWmlWriter> content = getContent();
        // A span with no content changes nothing, even if it has properties.
        if (content.size() != 0) {
            RPr rPr = run.getRPr();
            List<IWmlWriter> properties = getProperties();
            if (rPr != null && properties.size() != 0) {
                for (IWmlWriter writer : properties) {
                    writer.writeRPr(rPr);
                }
            } else if (properties.size() != 0) {
                rPr = getFactory().createRPr();
                for (IWmlWriter writer : properties) {
                    writer.writeRPr(rPr);
                }
                if (!isRPrEmpty(rPr)) {
                    run.setRPr(rPr);
                }
            }
            for (IWmlWriter writer : content) {
                writer.writeR(run);
            }
        }
    }

    /**
     * True only when every run property listed below is null.
     */
    private boolean isRPrEmpty(RPr rPr) {
        if (
                rPr.getB() == null &&
                rPr.getBCs() == null &&
                rPr.getBdr() == null &&
                rPr.getCaps() == null &&
                rPr.getColor() == null &&
                rPr.getCs() == null &&
                rPr.getDstrike() == null &&
                rPr.getEastAsianLayout() == null &&
                rPr.getEffect() == null &&
                rPr.getEm() == null &&
                rPr.getEmboss() == null &&
                rPr.getFitText() == null &&
                rPr.getHighlight() == null &&
                rPr.getI() == null &&
                rPr.getICs() == null &&
                rPr.getImprint() == null &&
                rPr.getKern() == null &&
                rPr.getLang() == null &&
                rPr.getNoProof() == null &&
                rPr.getOMath() == null &&
                rPr.getOutline() == null &&
                rPr.getPosition() == null &&
                rPr.getRFonts() == null &&
                rPr.getRPrChange() == null &&
                rPr.getRStyle() == null &&
                rPr.getRtl() == null &&
                rPr.getShadow() == null &&
                rPr.getShd() == null &&
                rPr.getSmallCaps() == null &&
                rPr.getSnapToGrid() == null &&
                rPr.getSpacing() == null &&
                rPr.getSpecVanish() == null &&
                rPr.getStrike() == null &&
                rPr.getSz() == null &&
                rPr.getSzCs() == null &&
                rPr.getU() == null &&
                rPr.getVanish() == null &&
                rPr.getVertAlign() == null &&
                rPr.getW() == null &&
                rPr.getWebHidden() == null
        ) {
            return true;
        } else {
            return false;
        }
    }
}
