/*
 * Wraps one hyperlink element so it can be read and rendered. Construction walks the hyperlink
 * with a TextExtractingVisitor to collect its visible text as the label, and its first run. The
 * target is looked up lazily through the main document part's relationships. getUrl joins the
 * target and the anchor, and createHtmlLink writes them into a DOM span holding an anchor element.
 */
package com.cydevia.ooxml.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.xml.DOMHelper;

import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.w3c.dom.Element;

public final class HyperlinkReader
{

  /**
   * Placed between the relationship target and the anchor in getUrl.
   */
  private final String ANCHOR_SEPARATOR = "#";

  private WmlDocument wmlDocument;

  private P.Hyperlink hyperlink;

  private String target = null;

  private String params = null;

  private String label = null;
  
  private R firstRun = null;

  /**
   * The visitor runs before init, so the label and the first run come from the hyperlink's own
   * content.
   */
  private HyperlinkReader(
          WmlDocument wmlDocument,
          P.Hyperlink hyperlink)
  {
    TextExtractingVisitor visitor = new TextExtractingVisitor();
    wmlDocument.acceptVisitor(hyperlink, visitor);
    
    init(wmlDocument, hyperlink, visitor.getText(), null);

    firstRun = visitor.getFirstRun();
    
  }

  private void init(WmlDocument wmlDocument, P.Hyperlink hyperlink, String label, String params)
  {
    if (hyperlink == null)
    {
      throw new IllegalArgumentException("hyperlink is null");
    }

    this.wmlDocument = wmlDocument;
    this.hyperlink = hyperlink;
    this.label = label;
    this.params = params;
  }

  public static HyperlinkReader createReader(WmlDocument wmlDocument, P.Hyperlink hyperlink)
  {
    return new HyperlinkReader(wmlDocument, hyperlink);
  }

  public String getTarget()
  {
    // Resolved once and cached. While the id or its relationship is missing, target stays null and
    // the lookup repeats on each call.
    if (target == null)
    {
      String id = hyperlink.getId();

      if (id != null)
      {
        RelationshipsPart relsPart = wmlDocument.getMainDocumentPart().getRelationshipsPart();
        Relationship rel = relsPart.getRelationshipByID(id);

        if (rel != null)
        {
          target = rel.getTarget();
        }
      }
    }
    return target;
  }

  public String getAnchor()
  {
    return hyperlink.getAnchor();
  }

  public boolean isWorkItemHyperlink()
  {
    if (params != null)
    {
      return true;
    }
    return false;
  }

  public String getUrl()
  {
    StringBuilder sb = new StringBuilder();

    // Internal links have only an anchor and no target
    String linkTarget = getTarget();
    if (linkTarget != null)
    {
      sb.append(linkTarget);
    }

    String anchor = getAnchor();
    if (!ObjectUtils.emptyString(anchor))
    {
      sb.append(ANCHOR_SEPARATOR).append(anchor);
    }

    return sb.toString();
  }

  public Element createHtmlLink(Element parent)
  {
    String url = getUrl();

    Element spanEl = DOMHelper.createChildElement(parent, "span");
    // The span gets an empty id and contenteditable set to false.
    spanEl.setAttribute("id", "");
    spanEl.setAttribute("contenteditable", "false");

    Element hrefEl = DOMHelper.createChildElementWithTextValue(
            spanEl,
            "a",
            label != null ? label : url);
    hrefEl.setAttribute("target", "_blank");
    hrefEl.setAttribute("class", "descriptionLink");
    // A script URL gets no href, so only its text is shown.
    if (!isScriptUrl(url))
    {
      hrefEl.setAttribute("href", url);
    }

    return spanEl;
  }

  private static boolean isScriptUrl(String url)
  {
    // Every character at or below a space is dropped and the rest is lowercased. For example, "
    // Java Script:x" becomes "javascript:x", which matches.
    StringBuilder sb = new StringBuilder();
    for (char c : url.toCharArray())
    {
      if (c > ' ')
      {
        sb.append(Character.toLowerCase(c));
      }
    }
    String normalized = sb.toString();
    return normalized.startsWith("javascript:") || normalized.startsWith("vbscript:");
  }

  private static final String getRelativizedUrl(String url)
  {
    url = url.replaceAll("[h][H][t][T][t][T][p][P]://", "");
    url = url.replaceAll("[h][H][t][T][t][T][p][s][S]://", "");
    url = url.replaceAll("[f][F][t][T][p][P]://", "");
    url = url.replaceAll("[f][F][t][T][p][P][s][S]://", "");
    int idx = url.indexOf("/");
    if (idx > 0)
    {
      url = url.substring(0, idx);
    }
    return url;
  }

	/**
	 * The first run the visitor saw while building this reader. It is null if none was recorded.
	 */
	public R getFirstRun() {
		return firstRun;
	}

}
