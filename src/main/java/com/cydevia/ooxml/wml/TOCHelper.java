/*
 * Finds a table of contents in a WordprocessingML document, either under a given node or across
 * the main document, and rewrites its entries. The constructor runs one search pass. That pass
 * records a structured document tag block whose doc-part gallery marks it as a table of contents.
 * It also records a TOC field instruction that has no sequence switch. replaceTOCValue walks the
 * same scope again, removes the field's old result paragraphs, runs and hyperlinks, and appends
 * new runs to the paragraph that holds the instruction.
 */
package com.cydevia.ooxml.wml;

import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTSdtDocPart;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Text;

/**
 * TOCHelper is a class that holds XML Table of Content that supports helping methods to replace field value.
 */
public class TOCHelper {

    /**
     * Compared with equals, so the gallery value must match exactly, case and spacing included.
     */
    private static final String DOC_PART_GALLERY_TBL_OF_CONTENTS = "Table of Contents";
    private WmlDocument wmlDocument;
    /**
     * Null widens both the search in init and the removal pass in replaceTOCValue to the main
     * document.
     */
    private Object node;
    /**
     * Filled once by init and left null when nothing matched; replaceTOCValue does not refresh it
     * or tocInstruction.
     */
    private SdtBlock tocBlock;
    private String tocInstruction;

    /**
     * TOCHelper is a class that holds XML Table of Content that supports helping methods to replace field value.
     *
     * @param node - node within we should look for table of content
     */
    public TOCHelper(Object node, WmlDocument wmlDocument) {
        // Only the document is required; a null node is allowed and selects the main document as
        // scope.
        if (wmlDocument == null) {
            throw new IllegalArgumentException("wmlDocument is null");
        }
        this.wmlDocument = wmlDocument;
        this.node = node;
        // The search runs eagerly, so the getters hold their final values as soon as the
        // constructor returns.
        init();
    }

    private void init() {
        TOCSearchingVisitor tocVisitor = new TOCSearchingVisitor();
        if (node != null) {
            wmlDocument.acceptVisitor(node, tocVisitor);
        } else {
            wmlDocument.acceptMainDocumentVisitor(tocVisitor);
        }
        tocBlock = tocVisitor.tocBlock;
        tocInstruction = tocVisitor.tocInstruction;
    }

    public SdtBlock getTOCBlock() {
        return tocBlock;
    }

    public String getTOCInstruction() {
        return tocInstruction;
    }

    /**
     * Scans the SDT properties list for a doc-part entry whose gallery value equals the
     * table-of-contents constant. Missing properties, a missing gallery or any other value gives
     * false. The block itself must not be null, since its properties are read without a check.
     */
    public static boolean isTOC(SdtBlock sdtBlock) {
        SdtPr sdtPr = sdtBlock.getSdtPr();
        if (sdtPr != null) {
            List<Object> content = sdtPr.getRPrOrAliasOrLock();
            for (Object child : content) {
                if (child instanceof JAXBElement) {
                    // Property children may come wrapped in JAXBElement, so the value is unwrapped
                    // before the type test.
                    child = ((JAXBElement<?>) child).getValue();
                }
                if (child instanceof CTSdtDocPart) {
                    CTSdtDocPart.DocPartGallery partGallery = ((CTSdtDocPart) child).getDocPartGallery();
                    String partGalleryVal = partGallery != null ? partGallery.getVal() : null;
                    if (DOC_PART_GALLERY_TBL_OF_CONTENTS.equals(partGalleryVal)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Visitor to find table of Content.
     */
    private class TOCSearchingVisitor extends AbstractWmlVisitor {
        public SdtBlock tocBlock;
        public String tocInstruction;

        @Override
        public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
            // tocBlock is not checked for null here, so when several TOC blocks are visited the
            // last one overwrites earlier ones.
            if (isTOC(sdtBlock.getNode())) {
                tocBlock = sdtBlock.getNode();
            }
            return false;
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            // Once either result is recorded, every later paragraph start answers false; until
            // then each answers true.
            if (tocBlock != null || tocInstruction != null) {
                return false;
            }
            return true;
        }

        public void visitInstrText(WmlNode<Text> text) {
            String instruction = text.getNode().getValue();
            FieldInstruction fieldInstruction = FieldInstruction.parse(instruction);
            // A parse failure yields a null code, which never equals the TOC code, so unparsable
            // instruction text is ignored.
            String fieldCode = fieldInstruction != null ? fieldInstruction.getCode() : null;
            // TOC fields with a sequence switch are tables of figures, not tables of content
            if (FieldInstruction.FIELD_CODE_TOC.equals(fieldCode) && (fieldInstruction == null || !fieldInstruction.getSwitchNames().contains(TOFHelper.SEQUENCE_SWITCH))) {
                // Each qualifying instruction overwrites the previous one, so the last TOC
                // instruction visited is the one kept.
                tocInstruction = instruction;
            }
        }
    }

    /**
     * Removes the old table of content entries and appends the given runs to the paragraph holding the TOC instruction.
     *
     * @param runs - runs forming the new content of the table of content field
     */
    public void replaceTOCValue(Set<R> runs) {
        // A fresh visitor covers the same scope as the search in init. It removes old entries
        // during the walk and reports the paragraph holding the instruction. If no such paragraph
        // is found, the runs are dropped, although old entries may already be gone. An empty set
        // leaves the instruction with no entries. Runs are appended in the set's iteration order.
        TOCReplacingVisitor tocReplacingVisitor = new TOCReplacingVisitor();
        if (node != null) {
            wmlDocument.acceptVisitor(node, tocReplacingVisitor);
        } else {
            wmlDocument.acceptMainDocumentVisitor(tocReplacingVisitor);
        }
        P tocParagraph = tocReplacingVisitor.getTocParagraph();
        if (tocParagraph != null) {
            tocParagraph.getParagraphContent().addAll(runs);
        }
    }

    /**
     * Removes old TOC values and remembers the paragraph holding the TOC instruction.
     **/
    private class TOCReplacingVisitor extends DelegatingWmlVisitor<IWmlVisitor> {

        /**
         * Every callback reaches this delegate first through the super calls, so its field state
         * is current before each inField query below.
         */
        private ComplexFieldVisitor complexFieldVisitor;
        private P tocParagraph;
        private P currentParagraph;
        /**
         * Field state at paragraph start. A paragraph is removed only when inField(TOC, true)
         * holds at both its start and its end, so the paragraphs holding the field begin and the
         * field end survive.
         */
        private boolean lastParagraphInToc = false;
        /**
         * Same start-and-end rule as for paragraphs, applied to single runs.
         */
        private boolean lastRunInToc = false;

        public TOCReplacingVisitor() {
            // the complex field visitor tracks which field the visit is currently in
            complexFieldVisitor = new ComplexFieldVisitor();
            this.setDelegate(complexFieldVisitor);
        }

        public P getTocParagraph() {
            return tocParagraph;
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            // Must run before the inField query so the delegate has already processed this
            // paragraph start.
            super.startParagraph(paragraph);

            lastParagraphInToc = complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true);
            currentParagraph = paragraph.getNode();
            return true;
        }

        @Override
        public void endParagraph(WmlNode<P> paragraph) {
            super.endParagraph(paragraph);
            if (complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true)) {
                if (lastParagraphInToc) {
                    WmlDocument.removeNode(paragraph);
                }
            }
        }

        @Override
        public void visitInstrText(WmlNode<Text> instrText) {
            super.visitInstrText(instrText);

            if (complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, false)) {
                if (tocParagraph == null) {
                    // Only the first paragraph carrying TOC instruction text is kept; instruction
                    // text in later runs or paragraphs does not move it.
                    tocParagraph = currentParagraph;
                }
            }
        }

        @Override
        public boolean startRun(WmlNode<R> run) {
            super.startRun(run);

            lastRunInToc = complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true);
            return true;
        }

        @Override
        public void endRun(WmlNode<R> run) {
            super.endRun(run);

            if (complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true)) {
                if (lastRunInToc) {
                    WmlDocument.removeNode(run);
                }
            }
        }

        @Override
        public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
            super.startHyperlink(hyperlink);

            if (complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true)) {
                // A hyperlink inside the TOC field is removed whole together with its runs, and
                // false is returned for it.
                WmlDocument.removeNode(hyperlink);
                return false;
            }
            return true;
        }
    }
}
