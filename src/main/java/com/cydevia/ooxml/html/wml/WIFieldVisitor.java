package com.cydevia.ooxml.html.wml;

import com.cydevia.ooxml.html.CommentNode;
import com.cydevia.ooxml.html.ImageNode;
import com.cydevia.ooxml.html.WorkItemDivNode;
import com.cydevia.ooxml.html.WorkItemHeadingNode;
import com.cydevia.ooxml.html.api.ICommentNode;
import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.api.IImageNode;
import com.cydevia.ooxml.html.api.IWorkItemFieldNode;
import com.cydevia.ooxml.html.api.IWorkItemNode;
import com.cydevia.ooxml.html.decorator.FieldDecorator;
import com.cydevia.ooxml.html.wml.WmlComponent.WmlComponentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Visitor pattern applied on the HTML DOM tree to access different parts of work item related html content:<br>
 * work item fields, work item divs, work item headings, comments and images.<br>
 */
public abstract class WIFieldVisitor extends AbstractNodeVisitor {
	/**
	 * field is set only inside visitField, and fields is non-null only inside visitWorkItem and
	 * visitWorkItemHeading. Together they decide what createField reuses and where it collects.
	 */
	private FieldDecorator field = null;
	private List<FieldDecorator> fields = null;
	
	/**
	 * Called when text field wrapped in {@link FieldDecorator} is being visited.
	 * @param decorator
	 */
	public void processWorkItemField(IWorkItemFieldNode decorator){}
	
	/**
     * Keeps the visited {@link FieldDecorator} as the field updated by fields added during processing.
     */
	@Override
	public boolean visitField(FieldDecorator node){
		// While set, add* calls made from processWorkItemField reconfigure this visited node
		// instead of creating a new decorator. It is reset so later calls do not touch it.
		this.field = node;
		processWorkItemField(node);
		this.field = null;
		
		return true;
	}
	
	/**
	 * Called when work item div is being visited.
	 * @param decorator
	 */
	public void processWorkItemDiv(IWorkItemNode decorator){}
	
	/**
	 * Called when work item heading is being visited.
	 * @param decorator
	 */
	public void processWorkItemHeading(IHeadingNode decorator){}
	
	/**
	 * Called when comment is being visited.
	 * @param decorator
	 */
	public void processComment(ICommentNode decorator){}
	
	/**
	 * Called when image is being visited.
	 * @param decorator
	 */
	public void processImage(IImageNode decorator){}
	
    /**
     * Aggregates the fields added during {@link #processWorkItemDiv(IWorkItemNode)} into work item div.
     */
	@Override
	public boolean visitWorkItem(WorkItemDivNode node){
		// A fresh list per div. Fields added during processWorkItemDiv are attached after it
		// returns, in call order.
		fields = new ArrayList<FieldDecorator>();
		
		processWorkItemDiv(node);
		for(FieldDecorator each : fields){
			node.addField(each);
		}
		
		fields = null;
		return true;
	}
	
    /**
     * Aggregates the fields added during {@link #processWorkItemHeading(IHeadingNode)} into work item heading.
     */
	@Override
	public boolean visitWorkItemHeading(WorkItemHeadingNode node){
		// Same collection as for divs, but the fields are attached as heading properties.
		fields = new ArrayList<FieldDecorator>();
		
		processWorkItemHeading(node);
		for(FieldDecorator each : fields){
			node.addProperty(each);
		}
		
		fields = null;
		return true;
	}
	
	/**
	 * Passes the visited comment to {@link #processComment(ICommentNode)}.
	 */
	@Override
	public boolean visitComment(CommentNode node){
		processComment(node);
		return true;
	}
	
    /**
     * Passes the visited image to {@link #processImage(IImageNode)}.
     */
	@Override
	public boolean visitImg(ImageNode node){
		processImage(node);
		return true;
	}
	
	/**
	 * Adds a new text field into an aggregated field collection.
	 * @param id text field id
	 * @param label text field name
	 * @param content text field content
	 */
	public final void addTextField(String id, String label, String content, boolean hidden, boolean skipReplaceContent){
		createField(id, label, content, WmlComponentType.TEXT, hidden, null, skipReplaceContent);
	}
	
	/**
	 * Adds a new rich text field into an aggregated field collection.
	 * @param id rich text field id
	 * @param label rich text field name
	 * @param content rich text content
	 */
	public final void addRichTextField(String id, String label, String content, boolean hidden){
		createField(id, label, content, WmlComponentType.RTF, hidden, null, true);
	}
	
	/**
	 * Adds a new drop down field into an aggregated field collection.
	 * @param id dropdown field id
	 * @param label dropdown field name
	 * @param content dropdown field content
	 */
	public final void addDropDownList(String id, String label, String content, LinkedHashMap<String,String> listItems){
		createField(id, label, content, WmlComponentType.DDL, false, listItems, false);
	}
	
	/**
	 * Adds a new combobox field into an aggregated field collection.
	 * @param id combo box field id
	 * @param label combo box field name
	 * @param content combo box field content
	 */
	public final void addComboBox(String id, String label, String content, LinkedHashMap<String,String> listItems){
		createField(id, label, content, WmlComponentType.CMB, false, listItems, false);
	}
	
	/**
	 * Adds a new date picker field into an aggregated field collection.
	 * @param id date picker id
	 * @param label date picker name
	 * @param content date picker content
	 */
	public final void addDatePicker(String id, String label, String content, LinkedHashMap<String,String> params){
		createField(id, label, content, WmlComponentType.DTP, false, params, false);
	}
	
	private void createField(String id, String label, String content, WmlComponentType type, boolean hidden, LinkedHashMap<String,String> props, boolean skipReplaceContent){
		// Outside any visit both members are null, so a new decorator is built and then dropped.
		FieldDecorator field = this.field == null ? new FieldDecorator(null, context) : this.field;
		
		field.setTag(id);
		field.setAlias(label);
		field.setType(type);
		
		field.setHidden(hidden);
		field.setProperties(props);
		// Rich text always skips this step, so its content argument is never written.
		if(!skipReplaceContent){
		    field.setContent(content);
		}
		
		if(fields != null){
			fields.add(field);
		}
	}
}
