/*
 * Writes Word range-permission markers that make one field editable inside a locked document or a
 * locked work item. Every target (main part, paragraph, table cell, content block) gets the same
 * sequence: a permission end if this instance has already opened a range, then a permission start
 * if the field can be unlocked. The start flag and permId are per-instance state shared by all
 * four targets. After the first start, each later write call on the instance appends another end
 * with the same id and never a new start.
 */
package com.cydevia.ooxml.html.writer;

import com.cydevia.ooxml.html.WorkItemDivNode;
import com.cydevia.ooxml.html.wml.AbstractWmlWriter;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.util.ModuleWorkItemReference;

import javax.xml.bind.JAXBElement;

import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.P;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.STLock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.Tc;
import org.jetbrains.annotations.NotNull;

public class PermWriter extends AbstractWmlWriter {
    /**
     * Editing group written on every start marker; in Word's ranges, this group lets any user edit
     * inside the range.
     */
    public static final String EDITING_GROUP = "everyone";

    private String field = null;
    private ModuleWorkItemReference ref;
    /**
     * True until a start marker has been written; nothing sets it back to true.
     */
    private boolean start = true;
    /**
     * Shared by the start marker and every end marker written after it, which ties them to the
     * same range.
     */
    private String permId = null;

    public PermWriter(IWmlWriter parent, String field, ModuleWorkItemReference ref, @NotNull HtmlContext context) {
        super(parent, context);
        this.field = field;
        this.ref = ref;
    }

    @Override
    protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
        // The end comes before the start, so a range opened by an earlier call is closed before
        // anything new is added.
        CTPerm permEnd = writePermEnd();
        if (permEnd != null) {
            addPerm(mdp, getFactory().createBodyPermEnd(permEnd));
        }
        RangePermissionStart permStart = writePermStart();
        if (permStart != null) {
            addPerm(mdp, getFactory().createBodyPermStart(permStart));
        }
    }

    @Override
    protected void writePImpl(P paragraph) {
        CTPerm permEnd = writePermEnd();
        if (permEnd != null) {
            addPerm(paragraph, getFactory().createPPermEnd(permEnd));
        }
        RangePermissionStart permStart = writePermStart();
        if (permStart != null) {
            addPerm(paragraph, getFactory().createPPermStart(permStart));
        }
    }

    /**
     * Table cell level permissions.
     */
    @Override
    protected void writeTcImpl(Tc tc) {
        CTPerm permEnd = writePermEnd();
        if (permEnd != null) {
            addPerm(tc, getFactory().createTcPermEnd(permEnd));
        }
        RangePermissionStart permStart = writePermStart();
        if (permStart != null) {
            addPerm(tc, getFactory().createTcPermStart(permStart));
        }
    }

    @Override
    protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
        CTPerm permEnd = writePermEnd();
        if (permEnd != null) {
            addPerm(sdtContentBlock, getFactory().createSdtContentBlockPermEnd(permEnd));
        }
        RangePermissionStart permStart = writePermStart();
        if (permStart != null) {
            addPerm(sdtContentBlock, getFactory().createSdtContentBlockPermStart(permStart));
        }
    }

    private RangePermissionStart writePermStart() {
        HtmlContext context = getContext();
        // A start is written only when the document or work item is locked, no range is open yet,
        // and the context says the field is editable. For example, in a locked document with an
        // editable field, the first call creates a start whose id is the counter's next number,
        // such as 7 becoming "7".
        if (canUnlock(context) && start && context.isFieldEditable(field, ref)) {
            permId = String.valueOf(context.getGlobalCounter().getNewNumber());
            RangePermissionStart permStart = getFactory().createRangePermissionStart();
            permStart.setId(permId);
            permStart.setEdGrp(PermWriter.EDITING_GROUP);
            start = false;
            return permStart;
        }
        return null;
    }

    private CTPerm writePermEnd() {
        // start is cleared only just after permId is set, so the exception marks a broken
        // invariant rather than a normal input case.
        if (!start) {
            CTPerm permEnd = getFactory().createCTPerm();
            if (permId != null) {
                permEnd.setId(permId);
                return permEnd;
            } else {
                throw new IllegalStateException("Unable to close permission range");
            }
        }
        return null;
    }

    private boolean canUnlock(HtmlContext context) {
        // Only a locked document or a work item locked as SDT_CONTENT_LOCKED needs an unlocked
        // range; in every other case no markers are written.
        if (context.isLocked() || WorkItemDivNode.getWorkItemLock(context, ref) == STLock.SDT_CONTENT_LOCKED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each addPerm overload appends the marker to the end of its container's content list, after
     * anything already written there.
     */
    private void addPerm(MainDocumentPart mdp, JAXBElement<?> element) {
        mdp.addObject(element);
    }

    private void addPerm(P paragraph, JAXBElement<?> element) {
        paragraph.getParagraphContent().add(element);
    }

    private void addPerm(Tc tc, JAXBElement<?> element) {
        tc.getEGBlockLevelElts().add(element);
    }

    private void addPerm(SdtContentBlock sdtContentBlock, JAXBElement<?> element) {
        sdtContentBlock.getEGContentBlockContent().add(element);
    }

}
