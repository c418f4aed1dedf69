/*
 * Finds tables of figures in a WordprocessingML document, meaning TOC fields whose \c sequence
 * switch is not blank, and hands out and refills copies of their paragraphs. The constructor walks
 * a given node or the main document once. It maps each sequence value to the paragraph of its
 * first field, noting whether that field is a simple field and whether it runs past its paragraph.
 * getTofDataWithClonedData and getClonedTofData return deep copies; a missing sequence is served
 * by copying the first entry and rewriting its \c value. replaceTofValue empties a field's old
 * result and inserts a new run, and replaceTOCValue rewrites TOC field results in the helper's
 * scope.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.docx4j.XmlUtils;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * TOFHelper is a class that holds XML Table of Figures that supports helping methods to replace field value.
 */
public class TOFHelper {

    /**
     * Appears as \c in instruction text; TOCHelper also uses it to tell tables of figures from
     * tables of contents.
     */
    @NotNull
    public static final String SEQUENCE_SWITCH = "\\c";

    private WmlDocument wmlDocument;
    private Object node;
    @NotNull
    private Map<String, TofData> dataTof = new LinkedHashMap<>();

    /**
     * TOFHelper is a class that holds XML Table of Figures that supports helping methods to replace field value
     *
     * @param node        - node within we should look for table of content
     * @param wmlDocument - XML document with TOF
     */
    public TOFHelper(@Nullable Object node, @Nullable WmlDocument wmlDocument) {
        if (wmlDocument == null) {
            throw new IllegalArgumentException("wmlDocument is null");
        }
        this.wmlDocument = wmlDocument;
        this.node = node;
        init();
    }

    private void init() {
        TOFSearchingVisitor tofVisitor = new TOFSearchingVisitor();
        if (this.node != null) {
            wmlDocument.acceptVisitor(this.node, tofVisitor);
        } else {
            wmlDocument.acceptMainDocumentVisitor(tofVisitor);
        }
        dataTof = tofVisitor.data;
    }

    /**
     * Get the data of TOF with cloned data - P or R
     *
     * @param sequence TOF sequence
     */
    @Nullable
    public TofData getTofDataWithClonedData(@NotNull String sequence) {
        // With no table of figures found there is nothing to use as a template, so null is
        // returned for any sequence.
        if (dataTof.isEmpty()) {
            return null;
        }
        TofData tof = dataTof.get(sequence);
        if (tof == null) {
            // no TOF for this sequence: clone the first one and switch its sequence
            tof = dataTof.values().iterator().next().myClone();
            // The rewrite runs on the copy's paragraph, so the stored template keeps its own
            // sequence, and the copy keeps the template's flags. Example: with only a Figure entry
            // stored, asking for Table yields a copy whose \c "Figure" becomes \c "Table".
            wmlDocument.acceptVisitor(tof.paragraph, new TOFSequenceUpdateVisitor(sequence, tof.isFieldSimple));
        } else {
            // Known sequences are copied too, so changes made by the caller never reach the stored
            // paragraph.
            tof = tof.myClone();
        }
        return tof;
    }

    @NotNull
    public Map<String, TofData> getClonedTofData() {
        // Keeps the stored order; an empty result means no table of figures was found.
        Map<String, TofData> result = new LinkedHashMap<>();
        for (Map.Entry<String, TofData> entry : dataTof.entrySet()) {
            result.put(entry.getKey(), entry.getValue().myClone());
        }
        return result;
    }

    /**
     * This class holds the data of TOF
     * XML paragraph to hold TOF
     * <p>
     * * flag to check if TOF paragraph was ended by another paragraph
     * * flag to check if TOF is simple field
     */
    public static class TofData {

        public P paragraph;
        /**
         * Set when inField(TOC, true) still holds at the end of the paragraph that registered this
         * entry.
         */
        public boolean endInAnotherParagraph = false;
        /**
         * True for a fldSimple field and false for a field built from field characters and
         * instruction text. replaceTofValue and the sequence update both choose their path by it.
         */
        public boolean isFieldSimple = false;

        public TofData myClone() {
            TofData result = new TofData();
            result.endInAnotherParagraph = this.endInAnotherParagraph;
            result.isFieldSimple = this.isFieldSimple;
            // A deep copy, so edits to the copy leave the scanned document untouched.
            result.paragraph = XmlUtils.deepCopy(this.paragraph);
            return result;
        }
    }

    /**
     * Visitor to find TOF data and fill the map of TOF sequences to TOF data
     **/
    private static class TOFSearchingVisitor extends DelegatingWmlVisitor<IWmlVisitor> {

        public Map<String, TofData> data = new LinkedHashMap<>();
        @NotNull
        public Map<String, P> tofSequenceToParagraph = new LinkedHashMap<>();
        @Nullable
        private P potentialTofParagraph;
        private ComplexFieldVisitor complexFieldVisitor = new ComplexFieldVisitor();
        /**
         * Set only while the paragraph that produced it is open; endParagraph reads it and then
         * clears it.
         */
        private TofData currentTofData;

        public TOFSearchingVisitor() {
            this.setDelegate(complexFieldVisitor);
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            super.startParagraph(paragraph);
            this.potentialTofParagraph = paragraph.getNode();
            return true;
        }

        @Override
        public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
            super.startSimpleField(simpleFieldNode);
            if (potentialTofParagraph != null) {
                FieldInstruction fieldInstruction = FieldInstruction.parse(simpleFieldNode.getNode().getInstr());
                String fieldCode = fieldInstruction != null ? fieldInstruction.getCode() : null;
                String templateSequence = fieldInstruction != null ? fieldInstruction.getSwitch(SEQUENCE_SWITCH) : null;
                // A blank or missing \c value marks a plain table of contents and is skipped. For
                // a repeated sequence the first field found wins. Unlike the instruction-text
                // path, the open paragraph is not cleared here.
                if (fieldInstruction != null && FieldInstruction.FIELD_CODE_TOC.equals(fieldCode) && StringUtils.getNullIfEmptyTrimmed(templateSequence) != null && !this.data.containsKey(templateSequence)) {
                    currentTofData = new TofData();
                    currentTofData.paragraph = potentialTofParagraph;
                    currentTofData.isFieldSimple = true;
                    this.data.put(templateSequence, currentTofData);
                }
            }
            return true;
        }

        @Override
        public void endParagraph(WmlNode<P> paragraph) {
            super.endParagraph(paragraph);
            // If the TOC check still holds at paragraph end, the field's result continues into
            // later paragraphs.
            if (currentTofData != null && complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true)) {
                currentTofData.endInAnotherParagraph = true;
            }
            currentTofData = null;
            potentialTofParagraph = null;
        }

        public void visitInstrText(WmlNode<Text> text) {
            super.visitInstrText(text);
            // Instruction text outside any paragraph, or after a table of figures was already
            // registered in this paragraph, is ignored.
            if (this.potentialTofParagraph == null) {
                return;
            }
            String instruction = text.getNode().getValue();
            FieldInstruction fieldInstruction = FieldInstruction.parse(instruction);
            String fieldCode = fieldInstruction != null ? fieldInstruction.getCode() : null;
            if (fieldInstruction != null && FieldInstruction.FIELD_CODE_TOC.equals(fieldCode)) {
                String templateSequence = fieldInstruction.getSwitch(SEQUENCE_SWITCH);
                // The blank test uses the trimmed value, but the map key is the value exactly as
                // getSwitch returns it.
                if ((StringUtils.getNullIfEmptyTrimmed(templateSequence) != null) && (!this.data.containsKey(templateSequence))) {
                    currentTofData = new TofData();
                    currentTofData.paragraph = potentialTofParagraph;
                    this.data.put(templateSequence, currentTofData);
                    this.potentialTofParagraph = null;
                }
            }
        }
    }

    public void replaceTofValue(@NotNull TofData tof, @NotNull R run) {
        // For a simple field, the run replaces the whole content of each simple field visited in
        // the paragraph. For a complex field, old result runs, hyperlinks and field-end characters
        // are removed first, and the run is then appended at the end of the paragraph's content.
        if (tof.isFieldSimple) {
            TOFSimpleFieldReplacingVisitor tofReplaceVisitor = new TOFSimpleFieldReplacingVisitor(run);
            wmlDocument.acceptVisitor(tof.paragraph, tofReplaceVisitor);
        } else {
            TOFComplexFieldReplacingVisitor tofReplaceVisitor = new TOFComplexFieldReplacingVisitor();
            wmlDocument.acceptVisitor(tof.paragraph, tofReplaceVisitor);
            tof.paragraph.getParagraphContent().add(run);
        }
    }


    /**
     * Removes the old table of content entries and appends the given runs to the paragraph holding the TOC instruction.
     *
     * @param runs - runs forming the new content of the table of content field
     */
    public void replaceTOCValue(Set<R> runs) {
        // Old TOC result paragraphs, runs and hyperlinks are removed over the helper's scope. The
        // runs are appended, in the set's order, to the first paragraph holding TOC instruction
        // text; if there is no such paragraph they are dropped.
        TOCReplacingVisitor tocReplacingVisitor = new TOCReplacingVisitor();
        if (node != null) {
            wmlDocument.acceptVisitor(this.node, tocReplacingVisitor);
        } else {
            wmlDocument.acceptMainDocumentVisitor(tocReplacingVisitor);
        }
        P tocParagraph = tocReplacingVisitor.getTocParagraph();
        if (tocParagraph != null) {
            tocParagraph.getParagraphContent().addAll(runs);
        }
    }

    /**
     * Visitor to change the sequence in the TOF paragraph
     */
    private static class TOFSequenceUpdateVisitor extends AbstractWmlVisitor {

        @NotNull
        private String sequence;
        /**
         * Set after the first TOC instruction is rewritten, so later TOC instructions in the same
         * paragraph keep their sequence.
         */
        private boolean replaced = false;
        /**
         * Selects the source to rewrite: the fldSimple instr attribute when true, instruction text
         * when false.
         */
        private boolean simpleField = false;

        public TOFSequenceUpdateVisitor(@NotNull String sequence, boolean isSimpleField) {
            this.sequence = sequence;
            this.simpleField = isSimpleField;
        }

        @Override
        public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
            if (!replaced && simpleField) {
                String instrValue = getInstrValue(simpleFieldNode.getNode().getInstr());
                if (instrValue != null) {
                    simpleFieldNode.getNode().setInstr(instrValue);
                    replaced = true;
                }
                return false;
            }
            return false;
        }

        @Nullable
        private String getInstrValue(@Nullable String instruction) {
            FieldInstruction fieldInstruction = FieldInstruction.parse(instruction);
            String fieldCode = fieldInstruction != null ? fieldInstruction.getCode() : null;
            // Non-TOC or unparsable instructions give null, which leaves replaced unset so the
            // search goes on.
            if (FieldInstruction.FIELD_CODE_TOC.equals(fieldCode) && instruction != null) {
                return replaceSequence(instruction, fieldInstruction);
            }
            return null;
        }

        @Override
        public void visitInstrText(WmlNode<Text> text) {
            if (!replaced && !simpleField) {
                String instrValue = getInstrValue(text.getNode().getValue());
                if (instrValue != null) {
                    text.getNode().setValue(instrValue);
                    replaced = true;
                }
            }
        }

        @NotNull
        private String replaceSequence(@NotNull String instruction, @Nullable FieldInstruction fieldInstruction) {
            String result = instruction;
            String seq = fieldInstruction != null ? fieldInstruction.getSwitch(SEQUENCE_SWITCH) : null;
            // Nothing changes when the instruction has no \c switch or already names the target
            // sequence.
            if (seq != null && !ObjectUtils.equalsWithNull(seq, this.sequence)) {
                // replaces the quoted value following the \c switch
                String regex = "^(.*\\\\c\\s*)(\"" + Pattern.quote(seq) + "\")(.*)$";
                // The old value is matched literally via Pattern.quote, and the new one is
                // inserted via quoteReplacement, so $ or \ are not read as regex syntax. Example:
                // seq Figure, target Table turns TOC \h \c "Figure" into TOC \h \c "Table".
                // Without DOTALL, an instruction containing a line break does not match and comes
                // back unchanged.
                result = result.replaceAll(regex, "$1\"" + Matcher.quoteReplacement(this.sequence) + "\"$3");
            }
            return result;
        }
    }

    /**
     * Visitor to change runs within simple TOF field
     **/
    private class TOFSimpleFieldReplacingVisitor extends AbstractWmlVisitor {

        private R run;

        public TOFSimpleFieldReplacingVisitor(R run) {
            this.run = run;
        }

        @Override
        public boolean startSimpleField(WmlNode<CTSimpleField> simpleFieldNode) {
            CTSimpleField simpleField = simpleFieldNode.getNode();
            // Only the field's displayed content is swapped; its instr attribute stays as it was.
            simpleField.getParagraphContent().clear();
            simpleField.getParagraphContent().add(run);
            return false;
        }
    }

    /**
     * Removes the old content and the field end characters of a complex TOF field.
     **/
    private class TOFComplexFieldReplacingVisitor extends DelegatingWmlVisitor<IWmlVisitor> {

        private ComplexFieldVisitor complexFieldVisitor;
        private boolean lastRunInTof = false;

        public TOFComplexFieldReplacingVisitor() {
            // the complex field visitor tracks which field the visit is currently in
            complexFieldVisitor = new ComplexFieldVisitor();
            this.setDelegate(complexFieldVisitor);
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            super.startParagraph(paragraph);
            return true;
        }

        @Override
        public void visitFieldChar(WmlNode<FldChar> fieldChar) {
            super.visitFieldChar(fieldChar);
            // Runs after the delegate has seen the character, so field tracking registers the end
            // before the character is removed.
            if (fieldChar.getNode().getFldCharType() == STFldCharType.END) {
                WmlDocument.removeNode(fieldChar);
            }
        }

        @Override
        public void endParagraph(WmlNode<P> paragraph) {
            super.endParagraph(paragraph);
        }

        @Override
        public boolean startRun(WmlNode<R> run) {
            super.startRun(run);

            // Field state at run start, combined in endRun with the state at run end.
            lastRunInTof = complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true);
            return true;
        }

        private boolean isInComplexField() {
            return complexFieldVisitor.isInComplexField();
        }

        @Override
        public void endRun(WmlNode<R> run) {
            super.endRun(run);
            // A run is removed if the TOC check holds at both its start and its end, or if no
            // complex field is open at its end. The second case also drops runs before the field
            // begin, the run holding the field end, and runs after it in this paragraph.
            if ((complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true) && lastRunInTof) || !isInComplexField()) {
                WmlDocument.removeNode(run);
            }
        }

        @Override
        public boolean startHyperlink(WmlNode<P.Hyperlink> hyperlink) {
            super.startHyperlink(hyperlink);

            // Hyperlinks are kept and entered only inside a complex field where the TOC check is
            // false. All others, including those outside any field, are removed, and false is
            // returned for them.
            if (!complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true) && isInComplexField()) {
                return true;
            } else {
                WmlDocument.removeNode(hyperlink);
                return false;
            }
        }
    }

    /**
     * Removes old TOC values and remembers the paragraph holding the TOC instruction.
     **/
    private class TOCReplacingVisitor extends DelegatingWmlVisitor<IWmlVisitor> {

        private ComplexFieldVisitor complexFieldVisitor;
        /**
         * Set once, to the first paragraph where TOC instruction text is visited.
         */
        private P tocParagraph;
        private P currentParagraph;
        private boolean lastParagraphInToc = false;
        private boolean lastRunInToc = false;

        public TOCReplacingVisitor() {
            // the complex field visitor tracks which field the visit is currently in
            complexFieldVisitor = new ComplexFieldVisitor();
            this.setDelegate(complexFieldVisitor);
        }

        public P getTocParagraph() {
            return this.tocParagraph;
        }

        @Override
        public boolean startParagraph(WmlNode<P> paragraph) {
            super.startParagraph(paragraph);

            // A paragraph is removed only when the TOC check holds at both its start and its end,
            // so the paragraphs holding the field begin and the field end survive.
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
                    tocParagraph = currentParagraph;
                }
            }
        }

        @Override
        public boolean startRun(WmlNode<R> run) {
            super.startRun(run);

            // As with paragraphs, a run is removed only when the TOC check holds at both its start
            // and its end.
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

            // A hyperlink inside the TOC field is removed whole, and false is returned for it.
            if (complexFieldVisitor.inField(FieldInstruction.FIELD_CODE_TOC, true)) {
                WmlDocument.removeNode(hyperlink);
                return false;
            } else {
                return true;
            }
        }
    }
}
