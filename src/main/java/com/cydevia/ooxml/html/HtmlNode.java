/*
 * Root node of the HTML tree being converted to WordprocessingML. It holds at most one body node
 * and forwards comment, content-control and document writing to it, doing nothing when no body was
 * added. Writing the main document part first makes sure a Document with a Body exists. It then
 * sets document protection in the settings part and lets the body fill the document. Finally it
 * records heading style ids in the round-trip data and saves that data into the package.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;
import com.cydevia.ooxml.wml.IStyleProvider;
import com.cydevia.ooxml.wml.RoundTripDataManager;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTDocProtect;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Document;
import org.docx4j.wml.STDocProtect;
import org.docx4j.wml.SdtContentBlock;
import org.jetbrains.annotations.NotNull;

public class HtmlNode extends AbstractHtmlSymbol {

   private BodyNode body = null;
   
   public HtmlNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
      super(parent, context);
   }
   
   @Override
   public HTMLEnum getTag() {
      return HTMLEnum.HTML;
   }

   @Override
   public void accept(INodeVisitor visitor) {
      // Further traversal through acceptNext happens only when visitHtml returns true.
      if(visitor.visitHtml(this)) {
         acceptNext(visitor);
      }
   }
   
   @Override
   public void acceptChildren(INodeVisitor visitor) {
      if(body != null) {
         body.accept(visitor);
      }
   }

   @Override
   protected void writeCommentImpl(Comments.Comment comment) {
      if (body != null) {
         body.writeComment(comment);
      }
   }
   
   @Override
   protected void writeSdtContentBlockImpl(SdtContentBlock sdtContentBlock) {
      if(body != null) {
         body.writeSdtContentBlock(sdtContentBlock);
      }
   }

   @Override
   protected void writeMainDocumentPartImpl(MainDocumentPart mdp) {
      Document document = mdp.getJaxbElement();
      // A part without a JAXB element gets a new Document with an empty Body, so
      // body.writeDocument has a target.
      if (document == null) {
         document = getFactory().createDocument();
         document.setBody(getFactory().createBody());
         mdp.setJaxbElement(document);
      }
      if (body != null) {
         // Protection is written only when a body exists, so a tree without a body leaves the
         // settings and round-trip data untouched.
         initializeDocument();
         body.writeDocument(document);
         HtmlContext context = getContext();
        RoundTripDataManager roundTripDataManager = context.getRoundTripDataManager();
        // the heading style ids are set before the roundtrip data is saved
        IStyleProvider styleProvider = context.getStyleProvider();
        roundTripDataManager.setHeadingStyleIds(styleProvider.getHeadingStyleReferences());
        roundTripDataManager.save(getPackage());
      }
   }
   
   private void initializeDocument() {
      HtmlContext context = getContext();
      // A locked context restricts editing to comments only.
      STDocProtect protection = STDocProtect.COMMENTS;
      CTSettings settings = getSettings();
      // An unlocked context permits tracked changes instead and switches revision tracking on, so
      // edits are recorded.
      if (!context.isLocked()) {
         protection = STDocProtect.TRACKED_CHANGES;
         BooleanDefaultTrue trackChanges = getFactory().createBooleanDefaultTrue();
         trackChanges.setVal(true);
         settings.setTrackRevisions(trackChanges);
      }
      CTDocProtect docProtect = getFactory().createCTDocProtect();
      docProtect.setEdit(protection);
      // Enforcement has to be on for the edit restriction to take effect in the document.
      docProtect.setEnforcement(true);
      settings.setDocumentProtection(docProtect);
   }
   
  private static void writePassword(CTDocProtect docProtect) { //NOPMD
  }

  @Override
  public void addBody(BodyNode body) {
      // A later call replaces an earlier body; only the last one added is written or visited.
      this.body = body;
   }
   
   private CTSettings getSettings() {
      MainDocumentPart mdp = getPackage().getMainDocumentPart();
      DocumentSettingsPart settingsPart = mdp.getDocumentSettingsPart();
      // When the package has no settings part, a new one is attached with an empty CTSettings, so
      // initializeDocument has settings to change. The checked InvalidFormatException from
      // attaching is rethrown unchecked.
      if(settingsPart == null) {
         try {
            settingsPart = new DocumentSettingsPart();
            mdp.addTargetPart(settingsPart);
         } catch (InvalidFormatException ex) {
            throw new RuntimeException(ex);
         }
         CTSettings settings = getFactory().createCTSettings();
         settingsPart.setJaxbElement(settings);
      }
      
      return settingsPart.getJaxbElement();
   }
}
