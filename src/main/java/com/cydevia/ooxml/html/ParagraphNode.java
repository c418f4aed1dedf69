/*
 * Turns an HTML p element into a docx4j paragraph (P) and appends it to the container being
 * written: the main document, a content control block, a table cell or a comment. Before the
 * paragraph is built, style writers are added to the property list. A caption gets the caption
 * style. Any other paragraph gets the normal style, unless a HeadingNode already supplies one, and
 * a div id for round-tripping. Property writers then fill the pPr, the setters' flags add
 * keep-next, keep-lines and spacing, and content writers, usually SpanNodes wrapping text, fill
 * the paragraph with runs.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.html.style.HeadingNode;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class ParagraphNode extends AbstractHtmlSymbol {
    public static final String CAPTION_PARAGRAPH_STYLE = "cydevia-rte-caption-paragraph";
    /**
     * When set, a div id is written for this paragraph, unless the id contains the work-item macro
     * marker and the paragraph is not a heading.
     */
    private String topLevelId;
    /**
     * Makes addDivId pass "h" instead of the p tag name, and lets work-item ids still get a div
     * id.
     */
    private boolean heading;
    /**
     * noSpacing zeroes both the before and after spacing; noSpacingAfter zeroes only the after
     * spacing.
     */
    private boolean noSpacing;
    private boolean noSpacingAfter;

    /**
     * If no heading style is present the paragraph is considered normal, hence normal style is applied.
     *
     * @return Writer which assigns Normal style to the paragraph.
     */
    private IWmlWriter getPStyleWriter() {
        // The normal style id is asked of the style provider when pPr is written, not when this
        // writer is created.
        return new AbstractWmlWriter(null, context) {
            @Override
            protected void writePPrImpl(PPr pPr) {
                PPrBase.PStyle pStyle = getFactory().createPPrBasePStyle();
                pStyle.setVal(context.getStyleProvider().getNormalParagraphStyleId());
                pPr.setPStyle(pStyle);
            }
        };
    }

    /**
     * Assign default caption paragraph style.
     *
     * @return Writer which assigns caption style to the element.
     */
    @NotNull
    private IWmlWriter getPCaptionStyleWriterForSequence() {
        return new AbstractWmlWriter(null, context) {
            @Override
            protected void writePPrImpl(PPr pPr) {
                PPrBase.PStyle pStyle = getFactory().createPPrBasePStyle();
                pStyle.setVal(context.getStyleProvider().getCaptionParagraphStyleId());
                pPr.setPStyle(pStyle);
            }
        };
    }

    private float lineHeight = -1;
    /**
     * Negative means unset; when set it wins over lineHeight, because its rule and line are
     * written after.
     */
    private int lineHeightPoints = -1;
    /**
     * When true the paragraph gets only the caption style: no normal style and no div id.
     */
    private boolean caption;
    /**
     * appendKeepNext can also turn this on from a leading image; nothing in this class turns it
     * back off.
     */
    private boolean keepNext = false;
    private boolean keepLines = false;

    public ParagraphNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public void addProperty(final IWmlWriter writer) {
        super.addProperty(writer);
    }

    @Override
    public List<IWmlWriter> getProperties() {
        return super.getProperties();
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.P;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        // Traversal goes on to the next node only when visitParagraph returns true.
        if (visitor.visitParagraph(this)) {
            acceptNext(visitor);
        }
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        // Each write target builds a fresh P the same way; the targets differ only in which list
        // receives it.
        P paragraph = writeParagraphInternal();
        mdp.addObject(paragraph);
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        P paragraph = writeParagraphInternal();
        sdtContentBlock.getEGContentBlockContent().add(paragraph);
    }

    @Override
    protected void writeTcImpl(Tc tc) {
        P paragraph = writeParagraphInternal();
        tc.getEGBlockLevelElts().add(paragraph);
    }

    @Override
    protected void writeCommentImpl(Comments.Comment comment) {
        P paragraph = writeParagraphInternal();
        comment.getEGBlockLevelElts().add(paragraph);
    }

    private P writeParagraphInternal() {
        P paragraph = getFactory().createP();
        // Must run before the properties are read, so that the style and div id writers are in the
        // list.
        initialize();
        List<IWmlWriter> properties = getProperties();
        // Runs before the check below, so that keep-next taken from a leading image still causes a
        // pPr to be created.
        appendKeepNext();
        // A pPr is created only when there is something to write into it.
        if (properties.size() != 0 || keepNext || keepLines) {
            PPr paraProp = getFactory().createPPr();

            if (keepNext) {
                paraProp.setKeepNext(getFactory().createBooleanDefaultTrue());
            }
            if (keepLines) {
                paraProp.setKeepLines(getFactory().createBooleanDefaultTrue());
            }

            // Writers run in list order, so a later writer that sets the same pPr element, such as
            // pStyle, replaces an earlier one.
            for (IWmlWriter property : properties) {
                property.writePPr(paraProp);
            }
            paragraph.setPPr(paraProp);
        }
        // Spacing is built separately and replaces any spacing a property writer put into the pPr
        // above.
        if (noSpacing || noSpacingAfter || lineHeight >= 0.0f || lineHeightPoints >= 0) {
            PPrBase.Spacing spacing = getFactory().createPPrBaseSpacing();
            if (noSpacing || noSpacingAfter) {
                spacing.setAfter(BigInteger.valueOf(0));
            }
            if (noSpacing) {
                spacing.setBefore(BigInteger.valueOf(0));
            }
            if (lineHeight >= 0.0f) {
                spacing.setLineRule(STLineSpacingRule.AUTO);
                // The auto line rule counts in 240ths of a line: 1.0 gives 240 and 1.15 gives 276.
                int lineHeightMultiple = Math.round(lineHeight * 240.0f);
                spacing.setLine(new BigInteger(String.valueOf(lineHeightMultiple)));
            }
            // Runs after the auto branch, so an exact point height overrides a multiple when both
            // are set; UnitConverter converts the points to dxa.
            if (lineHeightPoints >= 0) {
                spacing.setLineRule(STLineSpacingRule.EXACT);
                spacing.setLine(new BigInteger(String.valueOf(UnitConverter.pt2dxa(lineHeightPoints))));
            }

            // re-use the PPr created above, if any
            PPr paraProp = paragraph.getPPr();
            if (paraProp == null) {
                paraProp = getFactory().createPPr();
                paragraph.setPPr(paraProp);
            }
            paraProp.setSpacing(spacing);
        }
        // Content writers add runs to the paragraph; a paragraph with no content is still returned
        // and appended.
        List<IWmlWriter> content = getContent();
        if (content.size() != 0) {
            for (IWmlWriter writer : content) {
                writer.writeP(paragraph);
            }
        }

        return paragraph;
    }

    private void initialize() {
        // The caption writer is appended at the end, so it replaces any earlier pStyle.
        if (caption) {
            getProperties().add(getPCaptionStyleWriterForSequence());
        } else {
            addNormalParagraphStyle();
            // A work-item id gets a div id only on a heading; any other non-null id always gets
            // one.
            if (topLevelId != null && (!isWorkItemId(topLevelId) || heading)) {
                addDivId();
            }
        }
    }

    private void appendKeepNext() {
        List<IWmlWriter> pContent = getContent();
        // Only the first child is checked, and only when it is a SpanNode whose first child is an
        // ImageNode asking for keep-next.
        if (pContent.size() > 0) {
            IWmlWriter spanNode = pContent.get(0);
            if (spanNode instanceof SpanNode) {
                List<IWmlWriter> spanContent = spanNode.getContent();
                if (spanContent.size() > 0) {
                    IWmlWriter imgNode = spanContent.get(0);
                    if (imgNode instanceof ImageNode && ((ImageNode) imgNode).hasKeepNext()) {
                        keepNext = true;
                    }
                }
            }
        }
    }

    private boolean isWorkItemId(String id) {
        // Plain substring search for the work-item macro marker; null counts as not a work item.
        if (id != null && id.indexOf("cydevia_wiki macro name=module-workitem;params=") > -1) {
            return true;
        }
        return false;
    }

    private void addDivId() {
        getProperties().add(new AbstractWmlWriter(this, context) {
            @Override
            protected void writePPrImpl(PPr pPr) {
                PPrBase.DivId divId = getFactory().createPPrBaseDivId();
                String tagName = !ParagraphNode.this.heading ? ParagraphNode.this.getTag().getTagName() : "h";
                // The id is requested from the round-trip data manager when pPr is written, keyed
                // by topLevelId and by "h" for headings or the p tag name otherwise.
                divId.setVal(getContext().getRoundTripDataManager().assignWmlId(ParagraphNode.this.topLevelId, tagName));
                pPr.setDivId(divId);
            }
        });
    }

    private void addNormalParagraphStyle() {
        List<IWmlWriter> properties = getProperties();
        boolean normalParagraph = true;
        for (IWmlWriter writer : properties) {
            // a heading node supplies the paragraph style itself
            if (writer instanceof HeadingNode) {
                normalParagraph = false;
                break;
            }
        }
        if (normalParagraph) {
            // Inserted at index 0 so that it is written first and any later writer can still
            // replace pStyle.
            properties.add(0, getPStyleWriter());
        }
    }

    @Override
    public void addText(TextNode node) {
        // Bare text is wrapped in a new SpanNode with this paragraph as parent, since paragraph
        // content is written as runs.
        SpanNode spanNode = new SpanNode(this, context);
        node.setParent(spanNode);
        spanNode.addText(node);
        addContent(spanNode);
    }

    @Override
    public void addLi(ListItemNode node) {
        // A list item is kept as a property writer, so it writes into this paragraph's pPr rather
        // than into its content.
        addProperty(node);
    }

    public void setTopLevelId(String topLevelId) {
        this.topLevelId = topLevelId;
    }

    public void setKeepNext(boolean keepNext) {
        this.keepNext = keepNext;
    }

    public void setKeepLines(boolean keepLines) {
        this.keepLines = keepLines;
    }

    public void setHeading(final boolean heading) {
        this.heading = heading;
    }

    public void setCaption(boolean caption) {
        this.caption = caption;
    }

    public void setNoSpacing() {
        this.noSpacing = true;
    }

    public void setNoSpacingAfter() {
        this.noSpacingAfter = true;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLineHeightInPoints(int lineHeightPoints) {
        this.lineHeightPoints = lineHeightPoints;
    }
}
