/*
 * Turns an HTML anchor into a Word HYPERLINK field inside a paragraph or a content-control block.
 * The field is a sequence of runs: a begin fldChar, an instruction run reading "HYPERLINK <url>",
 * a separate fldChar, the child content styled by rPrWriter, and an end fldChar. Before the URL is
 * used, a work-item link or a relative HTML link is made absolute against the server URL. The
 * result is kept only if java.net.URI can parse it. processUrl reads url and type when the node is
 * written, so both setters must run before writing.
 */
package com.cydevia.ooxml.html;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.HtmlUtils;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.html.HTMLEnum;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.Color;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.STThemeColor;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AnchorNode extends AbstractHtmlSymbol {
    public static enum LinkType {
        HTML,
        WORK_ITEM;

        /**
         * Maps an href to WORK_ITEM only when isWorkItemLink accepts it, so null or any other
         * string gives HTML.
         */
        public static LinkType fromValue(String href) {
            return isWorkItemLink(href)
                    ? WORK_ITEM
                    : HTML;
        }

        /**
         * The href must start with "/cydevia/#" and contain "/workitem?id=" strictly after that
         * 11-character prefix. For example, "/cydevia/#/workitem?id=1" has the marker at index
         * 11, which is not greater than 11, so it counts as HTML. A null href is also HTML.
         */
        private static boolean isWorkItemLink(String href) {
            String cydeviaPrefix = "/cydevia/#";
            if (href != null && href.startsWith(cydeviaPrefix) && href.indexOf("/workitem?id=") > cydeviaPrefix.length()) {
                return true;
            }

            return false;
        }
    }
    private final String BLUE = "0000FF";

    /**
     * Template for one run holding a field instruction. The {0} placeholder becomes the
     * XML-escaped instruction, and preserve keeps the space between HYPERLINK and the URL.
     */
    private static final String INSTR_TEXT = ""
            + "<w:r xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
            +     "<w:instrText xml:space=\"preserve\">{0}</w:instrText>"
            + "</w:r>";

    /**
     * Property writer added to each child so that its runs get hyperlink styling: the explicit
     * blue value, the HYPERLINK theme color and a single underline. It has no parent symbol.
     */
    private final IWmlWriter rPrWriter = new AbstractWmlWriter(null, context) {

        @Override
        protected void writeRPrImpl(RPr rPr) {
            Color color = getFactory().createColor();
            color.setVal(BLUE);
            color.setThemeColor(STThemeColor.HYPERLINK);

            U underline = getFactory().createU();
            underline.setVal(UnderlineEnumeration.SINGLE);

            rPr.setColor(color);
            rPr.setU(underline);
        }
    };

    private String url;

    /**
     * Defaults to HTML, so a relative URL is still made absolute when setLinkType is never called.
     */
    private LinkType type = LinkType.HTML;

    public AnchorNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    @Override
    public HTMLEnum getTag() {
        return HTMLEnum.A;
    }

    @Override
    public void accept(INodeVisitor visitor) {
        // Child nodes are visited only when visitAnchor returns true.
        if (visitor.visitAnchor(this)) {
            acceptNext(visitor);
        }
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @param type
     *            the {@link LinkType} to set
     */
    public void setLinkType(LinkType type) {
        this.type = type;
    }

    /**
     * @return the url
     */
    @Nullable
    public String getUrl() {
        return url;
    }

    @Override
    protected void writePImpl(P paragraph) {
        writeHyperlink(paragraph.getParagraphContent(), paragraph);
    }

    /**
     * The instruction is escaped for XML, and quoteReplacement stops any $ or backslash in it from
     * being read as a group reference by replaceAll. The filled template is then unmarshalled into
     * an R.
     */
    private R createFieldInstructionRun(String instr) {
        String instrText = INSTR_TEXT
                .replaceAll("\\{0\\}", Matcher.quoteReplacement(EscapeChars.forXML(instr)));

        return (R) unmarshallString(instrText, R.class);
    }

    /**
     * Builds a run holding one fldChar of the given type. Setting the type after wrapping still
     * works because the JAXBElement holds the same FldChar object.
     */
    private R createFieldRun(STFldCharType type) {
        R run = getFactory().createR();

        FldChar fldChar = getFactory().createFldChar();
        run.getRunContent().add(getWrappedFldChar(fldChar));
        fldChar.setFldCharType(type);
        return run;
    }

    /**
     * Wraps a FldChar as a w:fldChar JAXB element so that it can be added to run content.
     * CaptionNode uses it as well.
     */
    public static JAXBElement<FldChar> getWrappedFldChar(FldChar fldchar) {
        return new JAXBElement<FldChar>(new QName("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "fldChar"),
                FldChar.class, fldchar);
    }

    /**
     * Any JAXB failure is rethrown unchecked, with the WML text that failed in the message.
     */
    private static Object unmarshallString(String wml, Class<?> clazz) {
        try {
            return XmlUtils.unmarshalString(wml, Context.jc, clazz);
        } catch (JAXBException e) {
            throw new RuntimeException("Failed to unmarshall: " + wml);
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        writeHyperlink(sdtContentBlock.getEGContentBlockContent(), sdtContentBlock);
    }

    /**
     * Writes nothing when the anchor has no children, so an empty link leaves no field behind.
     * Otherwise the begin, instruction and separate runs are appended first, each child writes
     * into the same parent, and the end run is appended last. This order puts the child runs
     * between separate and end.
     */
    private void writeHyperlink(List<Object> paragraphContent, Object parent) {
        if (getContent().isEmpty()) {
            return;
        }

        paragraphContent.add(createFieldRun(STFldCharType.BEGIN));
        // If processUrl returns an empty string, the instruction is just "HYPERLINK ".
        paragraphContent.add(createFieldInstructionRun("HYPERLINK " + processUrl(url)));
        paragraphContent.add(createFieldRun(STFldCharType.SEPARATE));

        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            // Styling is attached as a property of each child, so its runs pick up the blue
            // underline when the child writes.
            writer.addProperty(rPrWriter);
            if (parent instanceof P) {
                writer.writeP((P) parent);
            } else if (parent instanceof SdtContentBlock) {
                writer.writeSdtContentBlock((SdtContentBlock) parent);
            } else {
                // Only P and SdtContentBlock parents are handled. writePImpl and
                // writeSdtContentBlockImpl pass exactly these types.
                throw new IllegalArgumentException("parent is not P nor SdtContentBlock: " + parent);
            }
        }

        paragraphContent.add(createFieldRun(STFldCharType.END));
    }

    /**
     * A WORK_ITEM url is always joined to HtmlUtils.getServerUrl(). An HTML url is joined only
     * when isRelativeUrl accepts it. A null url, or one that URI rejects after joining, yields an
     * empty string.
     */
    public String processUrl(String url) {
        if (url != null) {
            if (type == LinkType.WORK_ITEM || (type == LinkType.HTML && HtmlUtils.isRelativeUrl(url))) {
                String host = HtmlUtils.getServerUrl();
                url = HtmlUtils.getAbsolutePath(host, url);
            }

            if (isValidUrl(url)) {
                return url;
            }
        }

        return "";
    }

    /**
     * Valid here means only that java.net.URI can parse the string, so a relative URI also passes.
     */
    private static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            new URI(url);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
