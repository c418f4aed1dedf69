package com.cydevia.ooxml.wml;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.ooxml.wml.StyleInspector.StyleRef;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.WebSettingsPart;
import org.docx4j.wml.CTDiv;
import org.docx4j.wml.CTDivs;
import org.docx4j.wml.CTWebSettings;
import org.docx4j.wml.ObjectFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Manages roundtrip data, i.e. additional information embedded into WMLPackage
 * for the purpose of roundtripping from HTML to WML and back to HTML.
 * 
 * Usage pattern:
 * 
 * 1. Load existing roundtrip data if exists
 * 2. Change and invoke roundtrip data or create new
 * 3. Roundtrip data is assigned to all XHTML elements and embedded
 * 4. Save roundtrip data into WMLPackage
 */
public class RoundTripDataManager {
	
	/**
	 * Element and attribute names of the custom XML part; save writes them and load reads them
	 * back, so changing one makes existing documents unreadable.
	 */
	private static final String EL_ROUND_TRIP_DATA = "roundTripData";
	private static final String EL_TOP_LEVEL_ELEMENTS = "topLevelElements";
	private static final String ATT_HTML_ID = "htmlId"; 
	private static final String ATT_WML_ID = "wmlId"; 
	private static final String EL_HEADING_STYLES = "headingStyles";
	private static final String EL_STYLE = "style";
	private static final String EL_STYLE_ID = "id";
	private static final String EL_STYLE_NAME = "name";

	// top level elements
	private int counter;	
	/**
	 * Index by wmlId for getTopLevelElement. The list below keeps insertion order and is what gets
	 * written to the custom XML part.
	 */
	private Map<BigInteger, TopLevelElement> topLevelElsMap = new HashMap<BigInteger, RoundTripDataManager.TopLevelElement>();
	private List<TopLevelElement> topLevelEls = new ArrayList<RoundTripDataManager.TopLevelElement>();
	/**
	 * Html ids from loaded and newly assigned elements, so createHtmlId never returns one of them.
	 */
	private Set<String> usedHtmlIds = new HashSet<String>();

	// meta
	private boolean created; // true if roundtrip data was created from empty
	
	private ObjectFactory factory;
	private static final String ID_PREFIX = "cydevia_"; 
	
	public RoundTripDataManager() {
		// A new manager starts with no elements, no heading styles (null) and created set to true.
		this(null, null, true);
	}
	
	// used by the public constructor and by {@link #load(WordprocessingMLPackage)}
	private RoundTripDataManager(List<TopLevelElement> topLevelEls, List<StyleRef> headingStyleIds, boolean created) {
		if (topLevelEls != null) {
			this.topLevelEls = topLevelEls;
			for (TopLevelElement topLevelElement : topLevelEls) {
				// A repeated wmlId keeps only the last element in the map, but every element stays
				// in the list.
				topLevelElsMap.put(topLevelElement.getWmlId(), topLevelElement);
				usedHtmlIds.add(topLevelElement.getHtmlId());
			}
		}
		
		if (headingStyleIds != null) {
			this.headingStyleIds = headingStyleIds;
		}
		this.created = created;
		factory = new ObjectFactory();
	}

	public boolean isCreated() {
		return created;
	}
	
	/**
	 * Represents one element in round-trip data
	 */
	public static class TopLevelElement {
		
		private String htmlId;
		private String tag;
		private BigInteger wmlId;

		public TopLevelElement(BigInteger wmlId, String htmlId, String tag) {
			this.htmlId = htmlId;
			this.tag = tag;
			this.wmlId = wmlId;
		}

		public String getHtmlId() {
			return htmlId;
		}

		public String getTag() {
			return tag;
		}

		public BigInteger getWmlId() {
			return wmlId;
		}
	}
	
	/**
	 * Associates new id with provided HTML element attributes.
	 * This data is saved for roundtripping. 
	 * 
	 * @param htmlId htmlId of an element
	 * @param tag tag of an element
	 * @return WML id assigned to provided HTML element attributes.
	 */
	public BigInteger assignWmlId(String htmlId, String tag) {
		if (htmlId == null) {
			throw new IllegalArgumentException("htmlId is null");
		}
		if (tag == null) {
			throw new IllegalArgumentException("tag is null");
		}
		
		// Ids count 1, 2, 3… in call order and skip any id already in use, such as a loaded one.
		BigInteger wmlId;
		do {
			wmlId = new BigInteger(String.valueOf(++counter));
		} while (topLevelElsMap.containsKey(wmlId));
		TopLevelElement topLevelElement = new TopLevelElement(wmlId, htmlId, tag);
		topLevelEls.add(topLevelElement);
		topLevelElsMap.put(wmlId, topLevelElement);
		// Registered so createHtmlId skips it. The same htmlId may be assigned more than once.
		usedHtmlIds.add(topLevelElement.getHtmlId());
		return wmlId;
	}
	
	private int newHtmlIdCounter = 0;
	private List<StyleRef> headingStyleIds;
	
	public String createHtmlId() {
		String newId = "";
		
		do {
			// Yields "cydevia_1", "cydevia_2"… and skips any id already in use. This counter is
			// separate from the wmlId counter.
			newId = new StringBuilder(ID_PREFIX).append(String.valueOf(++newHtmlIdCounter)).toString();
		} while (usedHtmlIds.contains(newId));
		// Recorded so later calls, and later assignWmlId calls, do not hand it out again.
		usedHtmlIds.add(newId);
		return newId;
	}
	
	public BigInteger getWmlId(String htmlId) {
		// Linear scan in list order, so the first element with this htmlId wins. Returns null when
		// none matches or htmlId is null.
		for (TopLevelElement topLevel : topLevelEls) {
			if (topLevel.getHtmlId().equals(htmlId)) {
				return topLevel.getWmlId();
			}
		}
		return null;
	}
	
	public TopLevelElement getTopLevelElement(BigInteger divId) {
		// Returns null for an unknown id.
		return topLevelElsMap.get(divId);
	}
	
	/**
	 * Save changes in roundtrip data to WMLPackage. Roundtrip data are saved
	 * into div ids in webSettings.xml as well as into a Custom XML
	 * Part.
	 * 
	 * @param wmlPackage package where to save roundtrip data
	 */
	public void save(WordprocessingMLPackage wmlPackage) {

		// Each call adds a new web settings part and a new custom XML part.
		writeDivIds(wmlPackage);

		writeCustomXmlPart(wmlPackage);
	}
	
	private void writeDivIds(WordprocessingMLPackage wmlPackage) {
		CTWebSettings webSettings = getWebSettings(wmlPackage);
		
		// create divs with ids for easy identification of changed top level elements
		CTDivs divs = factory.createCTDivs();
		webSettings.setDivs(divs);
		List<CTDiv> divList = divs.getDiv();
		
		// HashMap key order is unspecified, so div order is arbitrary.
		Collection<BigInteger> wmlIds = topLevelElsMap.keySet();
		for (BigInteger wmlId : wmlIds) {
			CTDiv div = factory.createCTDiv();
			div.setId(wmlId);
			divList.add(div);
		}
	}

	private void writeCustomXmlPart(WordprocessingMLPackage wmlPackage) {
		try {
			CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
			data.setDocument(writeToDocument());

			// Fixed part name; load finds the part by its root element name, not by this name.
			CustomXmlDataStoragePart roundTripXmlPart = new CustomXmlDataStoragePart(
					new PartName("/customXML/roundtrip.xml"));
			roundTripXmlPart.setData(data);
			MainDocumentPart mdp = wmlPackage.getMainDocumentPart();
			mdp.addTargetPart(roundTripXmlPart);
		} catch (InvalidFormatException e) {
			throw new RuntimeException(e);
		} catch (Docx4JException e) {
			throw new RuntimeException(e);
		}		
	}
	
	private Document writeToDocument() {
		try {
			Document doc = DOMHelper.createDocument();
			Element rootEl = doc.createElement(EL_ROUND_TRIP_DATA);
			doc.appendChild(rootEl);
			
			Element topLevelElementsEl = DOMHelper.createChildElement(rootEl, EL_TOP_LEVEL_ELEMENTS);
			for (TopLevelElement topLevel : topLevelEls) {
				// The tag becomes the element name and is read back with getTagName, so it must be
				// a valid XML name.
				Element topLevelEl = DOMHelper.createChildElement(topLevelElementsEl, topLevel.getTag());
				topLevelEl.setAttribute(ATT_HTML_ID, topLevel.getHtmlId());
				// Decimal form, parsed back by the BigInteger constructor in readFromDocument.
				topLevelEl.setAttribute(ATT_WML_ID, String.valueOf(topLevel.getWmlId()));
			}

			// The section is omitted when null or empty; load then yields an empty list.
			if (headingStyleIds != null && !headingStyleIds.isEmpty()) {	
				Element stylesEl = DOMHelper.createChildElement(rootEl, EL_HEADING_STYLES);
				for (StyleRef styleRef : headingStyleIds) {
					Element styleEl = DOMHelper.createChildElement(stylesEl, EL_STYLE);
					Element idEl = DOMHelper.createChildElement(styleEl, EL_STYLE_ID);
					idEl.appendChild(doc.createTextNode(styleRef.getId()));
					Element nameEl = DOMHelper.createChildElement(styleEl, EL_STYLE_NAME);
					nameEl.appendChild(doc.createTextNode(styleRef.getName()));
				}
			}
			
			return doc;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static RoundTripDataManager load(WordprocessingMLPackage wmlPackage) {
		try {
			Document doc = null;
			// The first custom XML part whose root element is roundTripData wins. Parts without
			// data or with another root are skipped.
			for (Part part : wmlPackage.getParts().getParts().values()) {
				if (!(part instanceof CustomXmlDataStoragePart)) {
					continue;
				}
				CustomXmlDataStorage data = ((CustomXmlDataStoragePart)part).getData();
				if (data == null) {
					continue;
				}
				Document dataDoc = data.getDocument();
				Element docEl = dataDoc.getDocumentElement();
				if (docEl != null && EL_ROUND_TRIP_DATA.equals(docEl.getTagName())) {
					doc = dataDoc;
					break;
				}				
			}
			
			// A null document (nothing found) gives an empty manager with created set to true.
			return readFromDocument(doc);
		} catch (Docx4JException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static RoundTripDataManager readFromDocument(Document doc) {
		List<TopLevelElement> topLevelEls = new ArrayList<RoundTripDataManager.TopLevelElement>();
		List<StyleRef> headingStyleIds = new ArrayList<StyleInspector.StyleRef>();
		
		if (doc != null) {		
			Element docEl = doc.getDocumentElement();
			
			Element topElsElement = DOMHelper.getContainedElement(docEl, EL_TOP_LEVEL_ELEMENTS);
			if (topElsElement != null) {
				for (Element topLevelEl : DOMHelper.getContainedElements(topElsElement)) {
					String tag = topLevelEl.getTagName();
					// getAttribute returns an empty string when the attribute is absent.
					String htmlId = topLevelEl.getAttribute(ATT_HTML_ID);
					// A missing or non-numeric wmlId makes the BigInteger constructor throw
					// NumberFormatException.
					BigInteger wmlId = new BigInteger(topLevelEl.getAttribute(ATT_WML_ID));
					topLevelEls.add(new TopLevelElement(wmlId, htmlId, tag));
				}
			}
			
			Element stylesEl = DOMHelper.getContainedElement(docEl, EL_HEADING_STYLES);
			if (stylesEl != null) {
				List<Element> containedElements = DOMHelper.getContainedElements(stylesEl, EL_STYLE);
				for (int i = 0; i < containedElements.size(); i++) {
					Element styleEl = containedElements.get(i);

					Element nameEl = DOMHelper.getContainedElement(styleEl, EL_STYLE_NAME);
					String name = nameEl != null ? DOMHelper.getContainedText(nameEl) : null;
						
					Element idEl = DOMHelper.getContainedElement(styleEl, EL_STYLE_ID);
					String id = idEl != null ? DOMHelper.getContainedText(idEl) : null;
					
					if (id == null && name == null) {
						// legacy format, style id was saved with no tag (<Heading1>)
						id = DOMHelper.getContainedText(styleEl);
						// The list index gives the heading level: the first entry is level 1.
						name = StyleInspector.getDefaultHeadingStyleName(i+1); // assume english language heading 1, 2, 3...
					}
					headingStyleIds.add(new StyleRef(id, name));
				}
			}
		}
		
		// After load the heading style list is never null, unlike with the public constructor.
		return new RoundTripDataManager(topLevelEls, headingStyleIds, doc == null);
	}

	/**
	 * Always adds a new WebSettingsPart with empty settings. Existing web settings content is not
	 * read or carried over.
	 */
	private CTWebSettings getWebSettings(WordprocessingMLPackage wmlPackage) {
		WebSettingsPart webSettingsPart;
		MainDocumentPart mdp = wmlPackage.getMainDocumentPart();
		
		try {
			webSettingsPart = new WebSettingsPart();
			mdp.addTargetPart(webSettingsPart);
		} catch (InvalidFormatException ex) {
			throw new RuntimeException(ex);
		}
		webSettingsPart.setJaxbElement(factory.createCTWebSettings());
		return webSettingsPart.getJaxbElement();
	}

	public void setHeadingStyleIds(List<StyleRef> headingStyleIds) {
		this.headingStyleIds = headingStyleIds;
	}
	
	public List<StyleRef> getHeadingStyleIds() {
		return headingStyleIds;		
	}
}
