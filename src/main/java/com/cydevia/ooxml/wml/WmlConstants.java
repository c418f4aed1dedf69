package com.cydevia.ooxml.wml;

/**
 * TODO split to WMLConstants (with content useful only for wml documents) and XmlConstants (with
 * other xml constants like QName and so on)
 * 
 */
public class WmlConstants
{
    /**
     * Width type value used where a width is not fixed.
     */
    public static final String WIDTH_TYPE_AUTO = "auto";

    /**
     * Word text value for cell vertical merging.
     */
    public static final String ST_MERGE_RESTART = "restart";
    
    /**
     * Word text value for cell vertical merging.
     */
    public static final String ST_MERGE_CONTINUE = "continue";
    
    /**
     * Numbering type value passed when a multilevel abstract numbering is created, for example for
     * heading numbering.
     */
    public static final String NUMBERING_TYPE_MULTILEVEL = "multilevel";
    
    /**
     * Word text value for text suffix after list levels.
     */
    public static final String NUMBERING_LVL_SUFF_SPACE = "space";
    
    /**
     * Word text value for underlying field data read from <code>&lt;w:instrText></code> tag.
     */
    public static final String LOCAL_QNAME_INSTR_TEXT = "instrText";

    /**
     * Word text value for matching pattern of placeholder for field.
     */
    public static final String LOCAL_QNAME_SHOWING_PLACEHOLDER = "showingPlcHdr";
}
