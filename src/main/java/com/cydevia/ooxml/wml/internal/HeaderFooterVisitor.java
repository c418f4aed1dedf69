/*
 * Fills content controls whose tag is a key of the given properties map with that key's value. As
 * the document is walked, the paragraph start and end callbacks track the enclosing paragraph, so
 * inline controls are read together with it while block and cell controls are read alone. Each
 * matched control first has its placeholder removed, then a nested visitor writes the value into
 * its text nodes.
 */
package com.cydevia.ooxml.wml.internal;

import com.cydevia.core.util.logging.Logger;
import com.cydevia.ooxml.wml.AbstractWmlVisitor;
import com.cydevia.ooxml.wml.SdtReader;
import com.cydevia.ooxml.wml.WmlDocument;
import com.cydevia.ooxml.wml.WmlNode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.docx4j.wml.CTSdtCell;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.Text;

public final class HeaderFooterVisitor extends AbstractWmlVisitor {

  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";

  private Map<String, String> properties;
  private WmlDocument wmlDocument;
  /**
   * Set only between startParagraph and endParagraph and null outside them, so an inline control
   * is read with whichever paragraph is currently open.
   */
  private P parentP;
  private DateFormat defaultDateFormat;

  public HeaderFooterVisitor(WmlDocument wmlDocument, Map<String, String> properties) {
    this.wmlDocument = wmlDocument;
    this.properties = properties;
  }

  @Override
  public boolean startParagraph(WmlNode<P> paragraph) {
    parentP = paragraph.getNode();
    return true;
  }

  @Override
  public void endParagraph(WmlNode<P> paragraph) {
    parentP = null;
  }

  @Override
  public boolean startSdtBlock(WmlNode<SdtBlock> sdtBlock) {
    return processSdt(SdtReader.createReader(sdtBlock.getNode(), wmlDocument));
  }

  @Override
  public boolean startSdtRun(WmlNode<SdtRun> sdtRun) {
    return processSdt(SdtReader.createReader(sdtRun.getNode(), parentP, wmlDocument));
  }

  @Override
  public boolean startSdtCell(WmlNode<CTSdtCell> sdtCell) {
    return processSdt(SdtReader.createReader(sdtCell.getNode(), wmlDocument));
  }

  /**
   * Looks the control's tag up in properties and leaves controls with no matching key untouched.
   * It returns false whether or not a match was found, unlike startParagraph, which returns true.
   */
  private boolean processSdt(SdtReader reader) {
    String tag = reader.getTag();
    if (properties.containsKey(tag)) {
      replacePlaceholder(reader);
      TextChangeVisitor visitor = new TextChangeVisitor();
      // Overwrites the visitor's empty initial value before the pass, so the first text node
      // visited receives the property value.
      visitor.value = properties.get(tag);
      wmlDocument.acceptVisitor(reader.getSdt(), visitor);
    }
    return false;
  }

  private void replacePlaceholder(SdtReader reader) {
    reader.removePlaceholder();
  }

  private static final class TextChangeVisitor extends AbstractWmlVisitor {

    private String value = "";

    @Override
    public void visitText(WmlNode<Text> text) {
      // The first text node inside the control receives the whole value and the later ones are
      // emptied, so the value appears once however many runs the control holds.
      text.getNode().setValue(value);
      value = "";
    }
  }

  /**
   * A null date gives an empty string. A null format, or one that SimpleDateFormat rejects by
   * throwing, falls back to the default pattern with only a warning logged.
   */
  private final String formatDate(Date date, String format) {
    if (date == null) {
      return "";
    }

    DateFormat dateFormat = null;
    if (format != null) {
      try {
        dateFormat = new SimpleDateFormat(format);
      } catch (Exception e) {
        Logger.getLogger(this)
            .warn("Default date format will be used instead of unsupported format: " + format);
      }
    }
    if (dateFormat == null) {
      dateFormat = getDefaultDateFormat();
    }

    return dateFormat.format(date);
  }

  /**
   * Built on first use and kept in the field, so every later fallback reuses the same instance.
   */
  private DateFormat getDefaultDateFormat() {
    if (defaultDateFormat == null) {
      defaultDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    }
    return defaultDateFormat;
  }
}
