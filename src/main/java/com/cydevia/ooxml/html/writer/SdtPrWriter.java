/*
 * Builds the WordprocessingML properties of a content control (structured document tag) from
 * values set on this object: tag, alias, lock, a hidden flag, the control type and a string map.
 * writeSdtPrImpl fills a given SdtPr in a fixed order: hidden run properties, tag, alias, lock,
 * then at most one type element. Except for the tag, each of these is appended to the SdtPr's
 * shared rPrOrAliasOrLock list, so the call order fixes their order in the output. The map
 * supplies list items for drop-down and combo-box controls, and settings for a date picker. Fields
 * left null produce no element.
 */
package com.cydevia.ooxml.html.writer;

import com.cydevia.ooxml.html.wml.AbstractStyleSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IWmlWriter;
import com.cydevia.ooxml.html.wml.WmlComponent;

import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.docx4j.wml.CTCalendarType;
import org.docx4j.wml.CTLock;
import org.docx4j.wml.CTSdtComboBox;
import org.docx4j.wml.CTSdtDate;
import org.docx4j.wml.CTSdtDateMappingType;
import org.docx4j.wml.CTSdtDropDownList;
import org.docx4j.wml.CTSdtListItem;
import org.docx4j.wml.CTSdtText;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STCalendarType;
import org.docx4j.wml.STLock;
import org.docx4j.wml.STSdtDateMappingType;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Tag;
import org.jetbrains.annotations.NotNull;

public class SdtPrWriter extends AbstractStyleSymbol {

	private String tag = null;
	private String alias = null;
	private WmlComponent.WmlComponentType type = null;
	/**
	 * A Boolean so that null can mean "not set"; isHidden and writeHidden both treat null like
	 * false.
	 */
	private Boolean hidden = null;
	private STLock lock = null;
	/**
	 * For DDL and CMB, maps each list-item value to its display text. For DTP, holds the
	 * date-picker settings under the key names returned by DTP's getters. createDatePicker may
	 * replace a null map with the defaults.
	 */
	private Map<String, String> properties = null;

	public SdtPrWriter(IWmlWriter parent, @NotNull HtmlContext context) {
		super(context);
	}
	
	@Override
	public boolean canBeInherited() {
		return false;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public WmlComponent.WmlComponentType getType() {
		return type;
	}

	public void setType(WmlComponent.WmlComponentType type) {
		this.type = type;
	}

	public boolean isHidden() {
		if (hidden != null && hidden) {
			return true;
		}
		return false;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public STLock getLock() {
		return lock;
	}

	public void setLock(STLock lock) {
		this.lock = lock;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	/**
	 * Writing twice into the same SdtPr replaces the tag but appends the list entries again,
	 * because setTag overwrites a field while the others add to a list.
	 */
	@Override
	protected void writeSdtPrImpl(SdtPr sdtPr) {
		writeHidden(sdtPr);
		writeTag(sdtPr);
		writeAlias(sdtPr);
		writeLock(sdtPr);
		writeType(sdtPr);
	}

	private void writeTag(SdtPr sdtPr) {
		if (tag != null) {
			Tag tagElement = getFactory().createTag();
			tagElement.setVal(tag);
			sdtPr.setTag(tagElement);
		}
	}

	private void writeAlias(SdtPr sdtPr) {
		if (alias != null) {
			// createSdtPrAlias is called twice: first to build the value object, then to wrap it
			// in the JAXB element that the list holds.
			SdtPr.Alias aliasTag = getFactory().createSdtPrAlias();
			aliasTag.setVal(alias);
			sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrAlias(aliasTag));
		}

	}

	private void writeLock(SdtPr sdtPr) {
		if (lock != null) {
			CTLock ctLock = getFactory().createCTLock();
			ctLock.setVal(lock);
			sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrLock(ctLock));
		}
	}

	private void writeHidden(SdtPr sdtPr) {
		// Hidden is expressed as run properties with vanish switched on, which is
		// WordprocessingML's hidden-text flag.
		if (hidden != null && hidden) {
			RPr rPr = getFactory().createRPr();
			rPr.setVanish(getFactory().createBooleanDefaultTrue());
			sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrRPr(rPr));
		}
	}

	private void writeType(SdtPr sdtPr) {
		if (type != null) {
			// TEXT gives a multi-line text control and TEXT_SINGLE_LINE a single-line one. Any
			// other type adds no type element.
			switch (type) {
			case TEXT:
				createSimpleText(sdtPr, true);
				break;
			case TEXT_SINGLE_LINE:
				createSimpleText(sdtPr, false);
				break;
			case DDL:
				createDropDownList(sdtPr);
				break;
			case CMB:
				createComboBox(sdtPr);
				break;
			case DTP:
				createDatePicker(sdtPr);
				break;
			default:
				break;
			}
		}
	}

	private void createSimpleText(SdtPr sdtPr, boolean multiLine) {
		CTSdtText typeText = getFactory().createCTSdtText();
		typeText.setMultiLine(multiLine);
		sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrText(typeText));
	}

	private void createDropDownList(SdtPr sdtPr) {
		CTSdtDropDownList dropDownList = getFactory().createCTSdtDropDownList();
		if (properties != null) {
			// Items follow the key order of whatever Map the caller passed. For example, {"a" ->
			// "Apple"} gives one item with value a and display text Apple.
			for (String value : properties.keySet()) {
				String displayText = properties.get(value);
				CTSdtListItem listItem = getFactory().createCTSdtListItem();
				listItem.setDisplayText(displayText);
				listItem.setValue(value);
				dropDownList.getListItem().add(listItem);
			}
		}
		// The drop-down is added even when the map is null, which gives a control with no items.
		sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrDropDownList(dropDownList));
	}

	private void createComboBox(SdtPr sdtPr) {
		// Built the same way as the drop-down list, and differs only in the element type that
		// wraps the items.
		CTSdtComboBox comboBox = getFactory().createCTSdtComboBox();
		if (properties != null) {
			for (String value : properties.keySet()) {
				String displayText = properties.get(value);
				CTSdtListItem listItem = getFactory().createCTSdtListItem();
				listItem.setDisplayText(displayText);
				listItem.setValue(value);
				comboBox.getListItem().add(listItem);
			}
		}
		sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrComboBox(comboBox));
	}

	/**
	 * When no properties are set, the date-picker defaults are stored in the field and kept for
	 * later calls. A blank format falls back to the default format. A blank full date, or one that
	 * is not an XML date, leaves the full date unset.
	 */
	private void createDatePicker(SdtPr sdtPr) {
		WmlComponent.WmlComponentType dtp = WmlComponent.WmlComponentType.DTP;
		if (properties == null) {
			properties = WmlComponent.getDatePickerDefaults();
		}
		CTSdtDate.DateFormat dateFormat = getFactory().createCTSdtDateDateFormat();
		// A key that is missing maps to null, and null takes the same default path as an empty
		// string.
		String dateFormatStr = properties.get(dtp.getDateFormat());
		if (dateFormatStr == null || "".equals(dateFormatStr)) {
			String defaultValue = WmlComponent.getDatePickerDefaults().get(dtp.getDateFormat());
			dateFormat.setVal(defaultValue);
		} else {
			dateFormat.setVal(dateFormatStr);
		}
		CTSdtDate datePicker = getFactory().createCTSdtDate();
		datePicker.setDateFormat(dateFormat);
		String fullDate = properties.get(dtp.getFullDate());
		if (fullDate != null && !"".equals(fullDate)) {
			try {
				// The string must be in XML Schema lexical date or dateTime form, otherwise
				// newXMLGregorianCalendar throws IllegalArgumentException.
				XMLGregorianCalendar xgcal = DatatypeFactory.newInstance().newXMLGregorianCalendar(fullDate);
				datePicker.setFullDate(xgcal);
			} catch (DatatypeConfigurationException | IllegalArgumentException e) {
			}
		}
		CTSdtDateMappingType sdtMappingType = getFactory().createCTSdtDateMappingType();
		STSdtDateMappingType mappingType = null;
		try {
			// fromValue throws IllegalArgumentException for a missing or unknown value, which
			// selects the default. The fallback call sits outside the try, so a default that does
			// not match would propagate.
			mappingType = STSdtDateMappingType.fromValue(properties.get(dtp.getMappingType()));
		} catch (IllegalArgumentException e) {
			String defaultValue = WmlComponent.getDatePickerDefaults().get(dtp.getMappingType());
			mappingType = STSdtDateMappingType.fromValue(defaultValue);
		}
		sdtMappingType.setVal(mappingType);
		datePicker.setStoreMappedDataAs(sdtMappingType);
		CTCalendarType calendarType = getFactory().createCTCalendarType();
		STCalendarType calType = null;
		try {
			// Same fallback rule as the mapping type, applied to the calendar type.
			calType = STCalendarType.fromValue(properties.get(dtp.getCalendarType()));
		} catch (IllegalArgumentException e) {
			String defaultValue = WmlComponent.getDatePickerDefaults().get(dtp.getCalendarType());
			calType = STCalendarType.fromValue(defaultValue);
		}
		calendarType.setVal(calType);
		datePicker.setCalendar(calendarType);
		// The date element is added only after its format, full date, mapping type and calendar
		// have all been set.
		sdtPr.getRPrOrAliasOrLock().add(getFactory().createSdtPrDate(datePicker));
	}
}
