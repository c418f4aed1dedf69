/*
 * Tests that HTML element ids survive conversion to a .docx and back to HTML. The builder records
 * each top-level element's HTML id and tag in the round-trip data manager, keyed by the BigInteger
 * divId it writes into the paragraph properties. The Wml2HtmlVisitor then looks up that divId and
 * restores the id. Documents are saved and reloaded first, so the data has to survive
 * serialisation.
 */
package com.cydevia.ooxml.wml;

import static org.junit.Assert.assertEquals;

import com.cydevia.ooxml.html.api.IHeadingNode;
import com.cydevia.ooxml.html.wml.WIFieldVisitor;
import com.cydevia.ooxml.html.wml.WmlDocumentBuilder;
import com.cydevia.ooxml.wml.html.Wml2HtmlVisitor;

import java.math.BigInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.docx4j.wml.P;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RoundTripIdsTest {

    private static final String WORK_ITEM_ID = "cydevia_wiki macro name=module-workitem;params=id=WI-1";

    @Test
    public void paragraphIdSurvivesHtmlToDocxToHtml() throws Exception {
        WmlDocument doc = convert("<html><body><p>a</p><p id=\"p1\">end</p></body></html>");
        // The second body paragraph carries the divId under which the id "p1" was stored.
        BigInteger divId = paragraph(doc, 1).getPPr().getDivId().getVal();

        RoundTripDataManager.TopLevelElement element = doc.getRoundTripDataManager().getTopLevelElement(divId);
        assertEquals("p1", element.getHtmlId());
        assertEquals("p", element.getTag());
        // item(1) is the second p, the one that had the id.
        Element p = (Element) html(doc).getElementsByTagName("p").item(1);
        assertEquals("p1", p.getAttribute("id"));
        assertEquals("end", p.getTextContent());
    }

    @Test
    public void newIdSkipsTheLoadedOnes() throws Exception {
        WmlDocument doc = convert("<html><body><p id=\"p1\">end</p></body></html>");
        BigInteger divId = paragraph(doc, 0).getPPr().getDivId().getVal();
        RoundTripDataManager manager = doc.getRoundTripDataManager();

        // A new id is assigned after loading; both lookups must still resolve, so the new divId
        // does not overwrite the loaded "p1" entry.
        BigInteger newId = manager.assignWmlId("p2", "p");

        assertEquals("p1", manager.getTopLevelElement(divId).getHtmlId());
        assertEquals("p2", manager.getTopLevelElement(newId).getHtmlId());
    }

    @Test
    public void workItemHeadingIdSurvivesUnderTagH() throws Exception {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        // The visitor replaces the content of work-item headings, so the heading is produced
        // through the work-item path.
        builder.setVisitor(new WIFieldVisitor() {
            @Override
            public void processWorkItemHeading(IHeadingNode heading) {
                heading.setContent("T");
            }
        });
        WmlDocument doc = TestDocx.reload(builder.parse("<html><body><h2 id=\"" + WORK_ITEM_ID + "\">x</h2></body></html>").writePackage());
        BigInteger divId = paragraph(doc, 0).getPPr().getDivId().getVal();

        // Work-item headings are recorded under the generic tag "h" rather than "h2", yet the HTML
        // output still gets the id back on its h2.
        assertEquals("h", doc.getRoundTripDataManager().getTopLevelElement(divId).getTag());
        Element h2 = (Element) html(doc).getElementsByTagName("h2").item(0);
        assertEquals(WORK_ITEM_ID, h2.getAttribute("id"));
    }

    @Test
    public void paragraphIdIsNotRestoredOnAHeading() throws Exception {
        WmlDocument doc = convert("<html><body><p id=\"p1\">end</p></body></html>");
        // Restyling the paragraph as Heading1 makes it render as an h2. The stored tag is still
        // "p", so the test expects no id on it.
        paragraph(doc, 0).getPPr().getPStyle().setVal("Heading1");

        Element h2 = (Element) html(doc).getElementsByTagName("h2").item(0);
        assertEquals("end", h2.getTextContent());
        // DOM getAttribute returns an empty string, not null, for a missing attribute.
        assertEquals("", h2.getAttribute("id"));
    }

    private static WmlDocument convert(String html) throws Exception {
        WmlDocumentBuilder builder = WmlDocumentBuilder.newInstance();
        builder.setProjectId("P");
        return TestDocx.reload(builder.parse(html).writePackage());
    }

    private static P paragraph(WmlDocument doc, int index) {
        // Assumes the element at the given body index is a paragraph; the cast fails otherwise.
        return (P) doc.getMainDocumentPart().getJaxbElement().getBody().getContent().get(index);
    }

    private static Document html(WmlDocument doc) throws Exception {
        // An empty DOM document serves as the target the visitor builds the HTML into.
        Document target = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.acceptMainDocumentVisitor(new Wml2HtmlVisitor(doc, target));
        return target;
    }
}
