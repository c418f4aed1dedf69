/*
 * Turns an HTML horizontal rule into a Word run that holds a VML picture: a rectangle with a
 * nested shape type marked as a centered standard horizontal rule. Each call to writeRImpl takes a
 * new number from the context's global counter and builds the shape and rect ids from it, so two
 * rules in one document get different VML ids. Visitors are sent to visitHr, and no children are
 * traversed.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.AbstractHtmlSymbol;
import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.docx4j.vml.CTRect;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.wml.Pict;
import org.docx4j.wml.R;
import org.jetbrains.annotations.NotNull;

public class HrNode extends AbstractHtmlSymbol {
   
   /**
    * These constants fix the look of every rule: width and height in points, fill color and no
    * outline. The "t" and "f" strings are VML true/false values that fromValue parses below.
    */
   private static final String fillColor = "#a0a0a0";
   private static final String style = "width:468pt;height:1.5pt";
   private static final String stroked = "f";
   private static final String hrstd = "t";
   private static final String hr = "t";
   private static final String shapePrefix = "shape";
   private static final String rectPrefix = "rect";

   public HrNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
      super(parent, context);
   }
   
   @Override
   public HTMLEnum getTag() {
      return HTMLEnum.HR;
   }
   @Override
   public void accept(INodeVisitor visitor) {
      visitor.visitHr(this);
   }

   @Override
   protected void writeRImpl(R run) {
      HtmlContext.GlobalCounter counter = getContext().getGlobalCounter();
      // One number suffixes both ids; for example, counter value 7 yields shape7 and rect7.
      int id = counter.getNewNumber();
      ObjectFactory vmlFactory = new ObjectFactory();
      Pict pict = getFactory().createPict();
      CTShapetype shapeType = vmlFactory.createCTShapetype();
      shapeType.setVmlId(shapePrefix + id);
      shapeType.setHralign(STHrAlign.CENTER);
      shapeType.setHrstd(org.docx4j.vml.officedrawing.STTrueFalse.fromValue(hrstd));
      shapeType.setHr(org.docx4j.vml.officedrawing.STTrueFalse.fromValue(hr));
      CTRect rect = vmlFactory.createCTRect();
      rect.setVmlId(rectPrefix + id);
      rect.setStyle(style);
      rect.setStroked(org.docx4j.vml.STTrueFalse.fromValue(stroked));
      rect.setFillcolor(fillColor);
      // The shape type is nested inside the rect, and only the rect goes into the pict, which is
      // then wrapped as run content.
      rect.getPathOrFormulasOrHandles().add(vmlFactory.createShapetype(shapeType));
      pict.getAnyAndAny().add(vmlFactory.createRect(rect));
      run.getRunContent().add(getFactory().createRPict(pict));
   }

}
