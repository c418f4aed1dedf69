/*
 * Turns an HTML list into WordprocessingML numbered paragraphs and writes the numbering
 * definitions they need. The first list for an outer level registers one abstract definition per
 * NumberingFormat. Each list then gets its own Num pointing at its format's definition, or reuses
 * the Num of an enclosing list of the same format and adds a restart override at its own level. A
 * root list (level 0) first walks its children to set nesting levels and the list paragraph style.
 * It then publishes its format-to-numId mapping in the shared context for nested lists written
 * inside it, and clears that mapping afterwards.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.ICallback;
import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.AbstractNodeVisitor;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.NumberingFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.Lvl;
import org.docx4j.wml.NumFmt;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Numbering.AbstractNum;
import org.docx4j.wml.Numbering.Num;
import org.docx4j.wml.Numbering.Num.LvlOverride;
import org.docx4j.wml.Numbering.Num.LvlOverride.StartOverride;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.PPrBase.Ind;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractListNode extends AbstractHtmlSymbol {

    private static final String multiLevelType = "hybridMultiLevel";
    private static final String tplc = "00BE2C6C";
    /**
     * Every level definition and every restart override begins counting at this number.
     */
    private static final int STARTING_NUMBER = 1;
    /**
     * Per-level indentation step, also used as the hanging indent, in twentieths of a point as
     * w:ind values are.
     */
    private static final int BASE_SPACING = 360;
    /**
     * Deepest ilvl: definitions get levels 0 through 8, and lists nested deeper than that are
     * clamped to 8.
     */
    private static final int MAX_DEPTH = 8;
    /**
     * Left indent of the list paragraph style written by writeStyle; 720 twentieths of a point is
     * half an inch.
     */
    private static final int PARAGRAPH_INDENTATION = 720;

    /**
     * Nesting depth set by acceptLevel; it stays 0 for a list no enclosing list has visited, which
     * makes that list a root.
     */
    private int level = 0;

    /**
     * Filled by addLi; it stays null for a list without items, which writeNumberedParagraphs
     * tolerates.
     */
    private List<ListItemNode> listItems = null;
    /**
     * When set, this list takes that ordered list's numId instead of creating numbering. The
     * referenced list must be written first, since until then its numberingId is still 0.
     */
    private OrderedListNode numberingReferenceNode;
    /**
     * numId of the Num this list obtained, or 0 when none was found. It is only assigned when no
     * reference node is set.
     */
    private int numberingId;
    private String topLevelId;
    /**
     * Selects which set of assigned abstract definition ids the context returns, and widens every
     * level's indent; 0 by default.
     */
    private int outerLevel;

    /**
     * These comparators sort levels, abstract definitions and Nums by id, so the last element
     * holds the highest id. getNextAbstractNumId and getNextNumId rely on that order.
     */
    private final Comparator<Lvl> lvlComp = new Comparator<Lvl>() {

        @Override
        public int compare(Lvl obj1, Lvl obj2) {
            return obj1.getIlvl().compareTo(obj2.getIlvl());
        }
    };

    private final Comparator<AbstractNum> abstractNumComp = new Comparator<AbstractNum>() {

        @Override
        public int compare(AbstractNum obj1, AbstractNum obj2) {
            return obj1.getAbstractNumId().compareTo(obj2.getAbstractNumId());
        }
    };

    private final Comparator<Num> numComp = new Comparator<Num>() {

        @Override
        public int compare(Num obj1, Num obj2) {
            return obj1.getNumId().compareTo(obj2.getNumId());
        }
    };

    /**
     * Added by acceptLevel to each paragraph of this list, setting pStyle to the list paragraph
     * style id from the context's style provider.
     */
    private final IWmlWriter pStyleWriter = new AbstractWmlWriter(null, this.context) {
        @Override
        public void writePPrImpl(PPr pPr) {
            PPrBase.PStyle pStyle = getFactory().createPPrBasePStyle();
            pStyle.setVal(getContext().getStyleProvider().getListParagraphStyleId());
            pPr.setPStyle(pStyle);
        }
    };

    public AbstractListNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
        super(parent, context);
    }

    int getLevel() {
        return this.level;
    }

    private boolean isRoot() {
        if (this.level == 0) {
            return true;
        }
        return false;
    }

    public void setNumberingReferenceNode(@NotNull OrderedListNode referenceNode) {
        this.numberingReferenceNode = referenceNode;
    }

    public int getNumberingId() {
        return numberingId;
    }

    abstract NumberingFormat getNumberingFormat();

    /**
     * Visits the content writers only, never the property writers.
     */
    @Override
    public void acceptChildren(INodeVisitor visitor) {
        List<IWmlWriter> content = getContent();
        for (IWmlWriter writer : content) {
            writer.accept(visitor);
        }
    }

    /**
     * Records the level and adds the list paragraph style to this list's paragraphs. Each nested
     * ol or ul receives level + 1, capped at MAX_DEPTH, and repeats the process over its own
     * children, so one root call assigns levels to the whole tree. For example, a list at level 8
     * gives its nested list 8 again, not 9.
     */
    void acceptLevel(int level) {
        // Holds the level for the anonymous visitor below.
        final int[] lvlCounter = {level};
        this.level = lvlCounter[0];
        INodeVisitor visitor = new AbstractNodeVisitor() {
            @Override
            public boolean visitParagraph(ParagraphNode node) {
                node.addProperty(pStyleWriter);
                return true;
            }

            @Override
            public boolean visitOl(OrderedListNode node) {
                node.acceptLevel((lvlCounter[0] + 1) < MAX_DEPTH ? lvlCounter[0] + 1 : MAX_DEPTH);
                return false;
            }

            @Override
            public boolean visitUl(UnorderedListNode node) {
                node.acceptLevel((lvlCounter[0] + 1) < MAX_DEPTH ? lvlCounter[0] + 1 : MAX_DEPTH);
                return false;
            }
        };
        acceptChildren(visitor);
    }

    /**
     * Each write target wraps its container in a callback and goes through
     * writeNumberedParagraphs; the content-control and table-cell variants below differ only in
     * the writer method they call.
     */
    @Override
    protected void writeMainDocumentPartImpl(final MainDocumentPart mdp) {
        ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
            @Override
            public void perform(IWmlWriter writer) {
                writer.writeMainDocumentPart(mdp);
            }
        };
        writeNumberedParagraphs(action);
    }

    @Override
    protected void writeSdtContentBlockImpl(final SdtContentBlock sdtContentBlock) {
        ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
            @Override
            public void perform(IWmlWriter writer) {
                writer.writeSdtContentBlock(sdtContentBlock);
            }
        };
        writeNumberedParagraphs(action);
    }

    @Override
    protected void writeTcImpl(final Tc tc) {
        ICallback<IWmlWriter> action = new ICallback<IWmlWriter>() {
            @Override
            public void perform(IWmlWriter writer) {
                writer.writeTc(tc);
            }
        };
        writeNumberedParagraphs(action);
    }

    /**
     * Defines the list paragraph style: quick-format flag, 720 left indent, and contextual
     * spacing, which per the standard suppresses spacing between paragraphs of the same style.
     */
    @Override
    public void writeStyle(Style style) {
        style.setQFormat(getFactory().createBooleanDefaultTrue());
        PPr pPr = getFactory().createPPr();

        PPrBase.Ind ind = getFactory().createPPrBaseInd();
        ind.setLeft(BigInteger.valueOf(PARAGRAPH_INDENTATION));
        pPr.setInd(ind);
        pPr.setContextualSpacing(getFactory().createBooleanDefaultTrue());
        style.setPPr(pPr);
    }

    /**
     * Resolves a numId, sets up levels and the shared context, tags the list items, then runs the
     * callback on every child writer in order.
     */
    private void writeNumberedParagraphs(ICallback<IWmlWriter> action) {
        List<IWmlWriter> writers = getContent();

        // An empty list writes nothing and allocates no numbering.
        if (writers.size() == 0) {
            return;
        }

        HtmlContext context = getContext();

        int numId;
        // Without a reference node the list obtains its own Num; a null Num leaves numberingId and
        // numId at 0.
        if (numberingReferenceNode == null) {
            Numbering defaultNumbering = writeAbstractNumberingDefinition(context);
            Num num = writeNumInstance(context, defaultNumbering);
            numberingId = num != null ? num.getNumId().intValue() : 0;
            numId = numberingId;
        } else {
            numId = this.numberingReferenceNode.getNumberingId();
        }

        // Levels must be assigned before the loop below writes children, because nested lists pick
        // their numbering level while they are being written there. Clearing first drops mappings
        // left by an earlier list.
        if (isRoot()) {
            context.clearListParentConfigs();
            acceptLevel(this.level);
        }

        // Nested lists of the same format, written in the loop below, find this numId and share
        // the Num, each adding a restart at its own level.
        context.getListParentConfigs().put(getNumberingFormat(), numId);

        // Every item learns its list, level and numId before any writer runs.
        if (listItems != null) {
            for (ListItemNode listItem : listItems) {
                listItem.setList(this);
                listItem.setLevel(level);
                listItem.setNumberingId(numId);
            }
        }

        for (IWmlWriter writer : writers) {
            action.perform(writer);
        }
        // Clearing after a root finishes stops the next top-level list from reusing this list's
        // Num.
        if (isRoot()) {
            context.clearListParentConfigs();
        }
    }

    /**
     * Throws if the format has no abstract definition for the outer level. If an enclosing list of
     * the same format already published a numId, that Num is reused and gets a restart override at
     * this level unless one exists. Otherwise a new Num takes the next free id; for example,
     * existing numIds 1, 2 and 5 give 6.
     */
    private Num writeNumInstance(HtmlContext context, Numbering numbering) {
        Num num = null;
        Map<NumberingFormat, Integer> assignedNumberingIds = context.getAssignedNumberingIds(outerLevel);
        Integer abstractNumId = assignedNumberingIds.get(getNumberingFormat());
        if (abstractNumId == null) {
            throw new RuntimeException(
                    new StringBuilder("Could not get abstract definition for numbering format: ")
                            .append(getNumberingFormat()).toString());
        }
        BigInteger bLevel = BigInteger.valueOf(level);
        Integer parentNumId = context.getListParentConfigs().get(getNumberingFormat());
        if (parentNumId != null) {
            num = getNumByNumId(numbering, BigInteger.valueOf(parentNumId));
            if (!isLvlOverrideExists(num, bLevel)) {
                restartNumbering(num, bLevel);
            }
        } else {
            List<Num> nums = numbering.getNum();
            // Sorted so getNextNumId can read the highest id from the last entry.
            Collections.sort(nums, numComp);
            BigInteger bNumId = getNextNumId(nums);

            BigInteger bAbstractNumId = BigInteger.valueOf(abstractNumId);
            num = writeNum(numbering, bAbstractNumId, bNumId, bLevel);
        }
        return num;
    }

    /**
     * Ensures the abstract definitions exist, then returns the package's Numbering element.
     */
    private Numbering writeAbstractNumberingDefinition(HtmlContext context) {
        MainDocumentPart mdp = getPackage().getMainDocumentPart();
        createDefaultNumbering(context, mdp);
        return getNumbering(mdp);
    }

    /**
     * The new Num links numId to the abstract definition and starts with a restart override at the
     * given level before it is appended.
     */
    private Num writeNum(
            @NotNull Numbering numbering, @NotNull BigInteger abstractNumId,
            @NotNull BigInteger numId, @NotNull BigInteger level) {
        Num num = getFactory().createNumberingNum();
        num.setNumId(numId);
        Num.AbstractNumId abstractNumIdEl = getFactory().createNumberingNumAbstractNumId();
        abstractNumIdEl.setVal(abstractNumId);
        num.setAbstractNumId(abstractNumIdEl);
        restartNumbering(num, level);
        numbering.getNum().add(num);
        return num;
    }

    /**
     * The item list is created on the first call.
     */
    @Override
    public void addLi(ListItemNode node) {
        if (listItems == null) {
            listItems = new ArrayList<ListItemNode>();
        }
        listItems.add(node);
    }

    /**
     * Linear search by numId; returns null when no Num matches.
     */
    private Num getNumByNumId(Numbering numbering, BigInteger numId) {
        Num foundNum = null;
        List<Num> nums = numbering.getNum();
        for (Num num : nums) {
            if (numId.equals(num.getNumId())) {
                foundNum = num;
                break;
            }
        }
        return foundNum;
    }

    /**
     * Adds an override, in ascending ilvl order, so numbering at this level starts again at
     * STARTING_NUMBER.
     */
    private void restartNumbering(@NotNull Num num, @NotNull BigInteger levelOverride) {
        LvlOverride lvlOverride = getFactory().createNumberingNumLvlOverride();
        lvlOverride.setIlvl(levelOverride);
        StartOverride start = getFactory().createNumberingNumLvlOverrideStartOverride();
        start.setVal(BigInteger.valueOf(STARTING_NUMBER));
        lvlOverride.setStartOverride(start);
        List<LvlOverride> lvlOverrides = num.getLvlOverride();
        int index = 0;
        // Stops at the first override whose ilvl is not lower. For example, ilvls 0 and 2 with
        // level 1 give index 1. An equal ilvl is not skipped, so a duplicate lands before it.
        while (index < lvlOverrides.size() && lvlOverrides.get(index).getIlvl().compareTo(levelOverride) < 0) {
            index++;
        }
        lvlOverrides.add(index, lvlOverride);
    }

    /**
     * Relies on the ascending ilvl order kept by restartNumbering: the scan returns false at the
     * first override above the level, since no later one can match. BigInteger.compareTo returns
     * exactly -1, 0 or 1.
     */
    private boolean isLvlOverrideExists(@NotNull Num num, @NotNull BigInteger levelOverride) {
        List<LvlOverride> lvlOverrides = num.getLvlOverride();
        for (LvlOverride lvlOverride : lvlOverrides) {
            int r = levelOverride.compareTo(lvlOverride.getIlvl());
            if (r == 0) {
                return true;
            } else if (r == -1) {
                return false;
            }
        }
        return false;
    }

    /**
     * Expects the list sorted by id and returns the last id + 1, or 1 when empty. For example, ids
     * 3 and 7 give 8; gaps are not reused.
     */
    private BigInteger getNextAbstractNumId(List<AbstractNum> abstractNums) {
        int nextId = 1;
        if (abstractNums.size() != 0) {
            AbstractNum abstractNum = abstractNums.get(abstractNums.size() - 1);
            nextId = abstractNum.getAbstractNumId().intValue() + 1;
        }
        return BigInteger.valueOf(nextId);
    }

    /**
     * Same rule for Num ids; the caller sorts first.
     */
    private BigInteger getNextNumId(List<Num> nums) {
        int nextId = 1;
        if (nums.size() != 0) {
            Num num = nums.get(nums.size() - 1);
            nextId = num.getNumId().intValue() + 1;
        }
        return BigInteger.valueOf(nextId);
    }

    /**
     * Returns at once when the context already holds ids for this outer level. Otherwise each
     * NumberingFormat gets a new abstract definition with the next free id, is recorded in the
     * context's map, and receives levels 0 through MAX_DEPTH.
     */
    private void createDefaultNumbering(HtmlContext context, MainDocumentPart mdp) {
        Map<NumberingFormat, Integer> assignedNumberingIds = context
                .getAssignedNumberingIds(outerLevel);
        if (!assignedNumberingIds.isEmpty()) {
            return;
        }
        Numbering numbering = getNumbering(mdp);
        List<AbstractNum> abstractNums = numbering.getAbstractNum();

        for (NumberingFormat format : NumberingFormat.values()) {
            // Re-sorting on each pass keeps the highest id last; the definition added on the
            // previous pass already carries the top id.
            Collections.sort(abstractNums, abstractNumComp);

            AbstractNum abstractNum = getFactory().createNumberingAbstractNum();
            BigInteger abstractNumId = getNextAbstractNumId(abstractNums);

            assignedNumberingIds.put(format, abstractNumId.intValue());
            abstractNum.setAbstractNumId(abstractNumId);
            abstractNums.add(abstractNum);

            AbstractNum.MultiLevelType mLtType = getFactory()
                    .createNumberingAbstractNumMultiLevelType();
            mLtType.setVal(multiLevelType);

            abstractNum.setMultiLevelType(mLtType);
            // MAX_DEPTH + 1 passes write ilvl 0 through 8, nine levels.
            for (int levelIndex = 0; levelIndex < MAX_DEPTH + 1; levelIndex++) {
                createLvl(abstractNum, format, levelIndex, outerLevel);
            }
        }
    }

    private Numbering getNumbering(MainDocumentPart mdp) {
        NumberingDefinitionsPart ndp = mdp.getNumberingDefinitionsPart();
        // A package without a numbering part gets a new one holding an empty Numbering element; an
        // InvalidFormatException from adding it becomes unchecked.
        if (ndp == null) {
            try {
                ndp = new NumberingDefinitionsPart();
                mdp.addTargetPart(ndp);
            } catch (InvalidFormatException ex) {
                throw new RuntimeException(ex);
            }
            Numbering numbering = getFactory().createNumbering();
            ndp.setJaxbElement(numbering);
        }
        return ndp.getJaxbElement();
    }

    /**
     * Appends one level and keeps the levels sorted by ilvl. The level gets its start value, plus
     * the number format and level text the NumberingFormat gives for that ilvl, left alignment and
     * indentation.
     */
    private void createLvl(@NotNull AbstractNum abstractNum, @NotNull NumberingFormat format,
            int iLvl, int outerLvl) {
        Lvl level = getFactory().createLvl();
        level.setIlvl(BigInteger.valueOf(iLvl));
        level.setTplc(tplc);
        List<Lvl> levels = abstractNum.getLvl();
        levels.add(level);
        Collections.sort(levels, lvlComp);

        Lvl.Start startLvl = getFactory().createLvlStart();
        startLvl.setVal(BigInteger.valueOf(STARTING_NUMBER));// We
                                                             // start
                                                             // numbering
                                                             // from
                                                             // <code>STARTING_NUMBER</code>
        level.setStart(startLvl);

        NumFmt numFormat = getFactory().createNumFmt();
        numFormat.setVal(format.getNumberFormat(iLvl));
        level.setNumFmt(numFormat);

        Lvl.LvlText levelText = getFactory().createLvlLvlText();
        levelText.setVal(format.getLevelText(iLvl));
        level.setLvlText(levelText);

        Jc levelJc = getFactory().createJc();
        levelJc.setVal(JcEnumeration.LEFT);

        level.setLvlJc(levelJc);

        PPr paraProp = getFactory().createPPr();
        Ind indentation = getFactory().createPPrBaseInd();

        // Left = normal text indent + (ilvl + 1) × 360, plus outerLvl ×
        // WorkItemDivNode.BASE_SPACING when outerLvl is positive; the 360 hanging indent pulls the
        // number back one step. With indent 0 and outer level 0, ilvl 0 gives 360 and ilvl 2 gives
        // 1080, with its number at 720.
        int indInt = getContext().getStyleProvider().getNormalTextIndent();
        int left = indInt + (iLvl + 1) * BASE_SPACING + (outerLvl > 0 ? outerLvl * WorkItemDivNode.BASE_SPACING : 0);
        indentation.setLeft(BigInteger.valueOf(left));
        indentation.setLeftChars(BigInteger.valueOf(left / 2));
        indentation.setHanging(BigInteger.valueOf(BASE_SPACING));
        paraProp.setInd(indentation);
        level.setPPr(paraProp);
    }

    /**
     * Stored only to be returned by getId.
     */
    public void setTopLevelId(String topLevelId) {
        this.topLevelId = topLevelId;
    }

    public String getId() {
        return topLevelId;
    }

    /**
     * Must be set before writing, since the abstract definition lookup and the indentation both
     * read it.
     */
    public void setOuterLevel(int outerLevel) {
        this.outerLevel = outerLevel;
    }
}
