/*
 * Defines the content control types used when writing WordprocessingML, each with an id string
 * that fromString maps back to its constant, plus a default property map for date pickers.
 */
package com.cydevia.ooxml.html.wml;

import java.util.LinkedHashMap;

import org.docx4j.wml.STCalendarType;
import org.docx4j.wml.STSdtDateMappingType;

/**
 * A helper class representing content controls and alternative elements of WordProcessingML standard. 
 */
public final class WmlComponent {
	/** Supported types of document content control. */
	public enum WmlComponentType {
		TEXT("text"),      //$NON-NLS-1$
		TEXT_SINGLE_LINE("textSingleLine"),      //$NON-NLS-1$
		DDL("dropDownList"), //$NON-NLS-1$
		CMB("comboBox"),   //$NON-NLS-1$
		/**
		 * Only the date picker overrides these getters. They return property key names matching
		 * the keys in getDatePickerDefaults, while every other type returns null.
		 */
		DTP("datePicker") { //$NON-NLS-1$
			@Override
			public String getDateFormat() {
				return DTP_DATE_FORMAT; 
			}
			
			@Override
			public String getMappingType() {
				return DTP_MAPPING_TYPE; 
			}
			
			@Override
			public String getCalendarType() {
				return DTP_CALENDAR_TYPE; 
			}
			
			@Override
			public String getFullDate() {
				return DTP_FULL_DATE; 
			}
		}, 
		RTF("richText");   //$NON-NLS-1$
		
		WmlComponentType(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getDateFormat() {
			return null; 
		}
		
		public String getMappingType() {
			return null; 
		}
		
		public String getCalendarType() {
			return null; 
		}
		
		public String getFullDate() {
			return null; 
		}
		
		/**
		 * Linear search by exact, case-sensitive id; an unknown id or null gives null.
		 */
		public static WmlComponentType fromString(String str) {
			for(WmlComponentType each : WmlComponentType.values()) {
				if(each.id.equals(str)) {
					return each;
				}
			}
			return null;
		}
		
		private String id;
	}
	
	/**
	 * Builds a new map on each call, ordered date format, mapping type, calendar type; no full
	 * date entry is added.
	 */
	public static LinkedHashMap<String, String> getDatePickerDefaults() {
		LinkedHashMap<String, String> list = new LinkedHashMap<String, String>();
		list.put(DTP_DATE_FORMAT, DTP_DEFAULT_DATE_FORMAT);
		list.put(DTP_MAPPING_TYPE, STSdtDateMappingType.DATE_TIME.value());
		list.put(DTP_CALENDAR_TYPE, STCalendarType.GREGORIAN.value());
		
		return list;
	}
	
	private static final String DTP_DATE_FORMAT = "dateFormat";
	private static final String DTP_MAPPING_TYPE = "mappingType";
	private static final String DTP_CALENDAR_TYPE = "calendarType";
	private static final String DTP_FULL_DATE = "fullDate";
	/**
	 * Four-digit year, month and day, then 24-hour hours and minutes.
	 */
	private static final String DTP_DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	
	private WmlComponent(){}
}
