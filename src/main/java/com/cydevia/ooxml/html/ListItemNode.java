/*
 * Writes paragraph properties for an HTML list item: a div id linking the paragraph to its
 * enclosing list and, when a numbering id was set, numbering properties with the item's level. The
 * div id comes from the round-trip data. It assigns a WML id the first time a list id is seen and
 * returns that id afterwards, so items of one list share it.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;
import com.cydevia.ooxml.wml.RoundTripDataManager;

import java.math.BigInteger;

import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.jetbrains.annotations.NotNull;

public class ListItemNode extends AbstractHtmlSymbol {
   
   private AbstractListNode list;
   private int level = 0;
   private Integer numId = null;
   
   public ListItemNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
      super(parent, context);
   }
   
   @Override
   public HTMLEnum getTag() {
      return HTMLEnum.LI;
   }

   public void setList(AbstractListNode list) {
      this.list = list;
   }
   
   public void setLevel(int level) {
      this.level = level;
   }

   public void setNumberingId(Integer numId) {
      this.numId = numId;
   }

   @Override
   public void accept(INodeVisitor visitor) {
      visitor.visitLi(this);
   }
   
   @Override
   protected void writePPrImpl(PPr pPr) {
      addDivId(pPr);
      // Without a numbering id the paragraph gets no numPr and is not numbered. Level defaults to
      // 0; for example, level 1 with numId 3 writes ilvl 1 and numId 3.
      if (numId != null) {
         PPrBase.NumPr numPr = getFactory().createPPrBaseNumPr();
         PPrBase.NumPr.Ilvl ilvl = getFactory().createPPrBaseNumPrIlvl();
         ilvl.setVal(BigInteger.valueOf(level));
         numPr.setIlvl(ilvl);
         PPrBase.NumPr.NumId numIdEl = getFactory().createPPrBaseNumPrNumId();
         numIdEl.setVal(BigInteger.valueOf(numId));
         numPr.setNumId(numIdEl);
         pPr.setNumPr(numPr);
      }
   }
   
   private void addDivId(PPr pPr) {
      String listId = list != null ? list.getId() : null;
      // An item with no list set, or whose list has no id, gets no div id.
      if(listId != null) {
         PPrBase.DivId divId = getFactory().createPPrBaseDivId();
         RoundTripDataManager roundTripDataManager = getContext().getRoundTripDataManager();
         BigInteger wmlId = roundTripDataManager.getWmlId(listId);
         if(wmlId == null) {
            // The list's tag name is passed with the list id when a new WML id is assigned.
            wmlId = roundTripDataManager.assignWmlId(listId, list.getTag().getTagName());
         }
         divId.setVal(wmlId);
         pPr.setDivId(divId);
      }
   }

}
