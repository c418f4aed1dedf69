package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.internal.FieldReadOnlySettings;
import com.cydevia.ooxml.internal.WorkItemReadOnlySettings;
import com.cydevia.ooxml.util.ModuleWorkItemReference;
import com.cydevia.ooxml.util.WorkItemId;
import com.cydevia.ooxml.wml.WmlDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Builds WML (Office 2007 XML) packages from HTML content.
 */
public final class WmlDocumentBuilder {

    private HtmlContext context = null;
    private INodeVisitor visitor = null;
    private String projectId = null;
    private WmlDocument template = null;
    private boolean outlineNumbering = false;
    private FieldReadOnlySettings readOnlySettings = null;
    private Set<Integer> layoutsWithTitle = null;

    private WmlDocumentBuilder() {

    }

    /**
     * Create a new document builder.
     * 
     * @return a new instance.
     */
    public static WmlDocumentBuilder newInstance() {
        return new WmlDocumentBuilder();
    }

    /**
     * Set the current project id.
     * 
     * @param projectId
     *            the project id to set
     */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /**
     * Set the template object.
     * 
     * @param template
     *            the template object.
     */
    public void setTemplate(WmlDocument template) {
        this.template = template;
    }

    /**
     * Set the node visitor.
     * 
     * @param visitor
     *            the visitor to set.
     */
    public void setVisitor(INodeVisitor visitor) {
        this.visitor = visitor;
    }

    /**
     * Checks if document is locked.
     * 
     * @return locked status of the document
     */
    public boolean isLocked() {
        // A null readOnlySettings counts as locked. The document is unlocked only when settings
        // are present and report it unlocked.
        if (readOnlySettings == null || readOnlySettings.isDocumentLocked()) {
            return true;
        }
        return false;
    }

    /**
     * Checks if field editable.
     * 
     * @param field
     *            the field id.
     * @param ref
     *            the work item reference.
     * @return true, if field editable.
     */
    public boolean isEditableField(String field, ModuleWorkItemReference ref) {
        // Missing or external references are never editable, whatever the settings say.
        if (ref == null || ref.isExternal()) {
            return false;
        }
        WorkItemId workItemId = ref.getWorkItemId();
        // All three checks must pass: settings present, the settings allow the field for this type
        // and status, and the field is not in the item's own read-only list. For a work item never
        // passed to setWorkItemData, type and status reach the settings as null and the per-item
        // check passes.
        boolean editable = readOnlySettings != null && readOnlySettings.isFieldEditable(field, getType(workItemId), getStatus(workItemId)) && !isFieldReadOnly(workItemId, field);
        return editable;
    }

    /**
     * Null when no data was registered for this id.
     */
    private String getType(WorkItemId workItemId) {
        WorkItemData data = workItemData.get(workItemId);
        return (data != null) ? data.type : null;
    }

    private String getStatus(WorkItemId workItemId) {
        WorkItemData data = workItemData.get(workItemId);
        return (data != null) ? data.status : null;
    }

    /**
     * False for an unregistered work item, so only the settings decide.
     */
    private boolean isFieldReadOnly(@NotNull WorkItemId workItemId, @NotNull String fieldId) {
        WorkItemData data = workItemData.get(workItemId);
        return (data != null) ? data.getReadOnlyFields().contains(fieldId) : false;
    }

    /**
     * Parses the html content into OOXML package.
     * 
     * @param content
     *            the HTML content.
     * 
     * @return the corresponding Wml package.
     */
    public WmlPackage parse(String content) {
        return parse(content, new HtmlContext(this));
    }

    /**
     * Parses the html content into OOXML package based on supplied context.
     * 
     * @param content
     *            the HTML content.
     * @param context
     *            an Html context.
     * 
     * @return the corresponding Wml package.
     */
    public WmlPackage parse(String content, HtmlContext context) {
        IHtmlSymbol root = parseInternal(content, context);
        return new WmlPackage(this, root, visitor, template);
    }

    /**
     * Each parse gives the context a new WorkItemReadOnlySettings for the current projectId. Set
     * the project id before parsing.
     */
    private IHtmlSymbol parseInternal(String content, @NotNull HtmlContext context) {
        context.setProjectId(projectId);
        context.setWorkItemSettings(new WorkItemReadOnlySettings(projectId));
        context.setHtmlContent(content);
        Html2WmlParser parser = new Html2WmlParser();
        IHtmlSymbol root = parser.parse(context);
        // Stored only after the parser returns. If parsing throws, getContext keeps the previous
        // context, or null before the first parse.
        this.context = context;
        return root;
    }

    protected HtmlContext getContext() {
        return context;
    }

    /**
     * Returns the work item settings object.
     * 
     * @return the settings object.
     */
    public WorkItemReadOnlySettings getWorkItemSettings() {
        // Throws NullPointerException if called before any parse, because context is still null.
        return context.getWorkItemSettings();
    }

    /**
     * Sets automatic outline numbering for heading styles.
     * 
     * @param outlineNumbering
     *            if true, apply outline numbering for H styles.
     */
    public void setOutlineNumbering(boolean outlineNumbering) {
        this.outlineNumbering = outlineNumbering;
    }

    /**
     * Gets automatic outline numbering for heading styles.
     * 
     * @return the value of the outline numbering attribute.
     */
    public boolean isOutlineNumbering() {
        return outlineNumbering;
    }

    public void setReadOnlySettings(FieldReadOnlySettings readOnlySettings) {
        this.readOnlySettings = readOnlySettings;
    }

    public void setLayoutsWithTitle(Set<Integer> layoutsWithTitle) {
        this.layoutsWithTitle = layoutsWithTitle;
    }

    /**
     * A null set means no layout has a title.
     */
    public boolean isLayoutWithTitle(int layout) {
        if (layoutsWithTitle != null && layoutsWithTitle.contains(layout)) {
            return true;
        }
        return false;
    }

    /**
     * Keyed by WorkItemId, so a second call for the same id replaces the earlier data. Entries are
     * kept across parses of this builder.
     */
    private Map<WorkItemId, WorkItemData> workItemData = new HashMap<>();

    /**
     * Set work item data for current document.
     *
     * @param workItemId     the work item id.
     * @param type           the work item type.
     * @param status         the work item status.
     * @param readOnlyFields the ids of read-only fields.
     */
    public void setWorkItemData(WorkItemId workItemId, String type, String status, @NotNull List<String> readOnlyFields) {
        // The list is stored as passed, so later changes by the caller are seen by
        // isEditableField.
        workItemData.put(workItemId, new WorkItemData(type, status, readOnlyFields));
    }

    private static class WorkItemData {
        private String type;
        private String status;
        @NotNull
        private List<String> readOnlyFields = new ArrayList<>();

        /**
         * The constructor replaces the field's empty default list with the caller's list.
         */
        private WorkItemData(String type, String status, @NotNull List<String> readOnlyFields) {
            this.type = type;
            this.status = status;
            this.readOnlyFields = readOnlyFields;
        }

        @NotNull
        public List<String> getReadOnlyFields() {
            return readOnlyFields;
        }
    }

}
