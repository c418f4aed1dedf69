/*
 * Ordered list node that differs from the shared list behaviour only in its OL tag, its visitOl
 * callback and the ORDERED numbering format it reports. Further traversal through acceptNext
 * happens only when visitOl returns true.
 */
package com.cydevia.ooxml.html;

import com.cydevia.ooxml.html.wml.HtmlContext;
import com.cydevia.ooxml.html.wml.IHtmlSymbol;
import com.cydevia.ooxml.html.wml.INodeVisitor;
import com.cydevia.ooxml.html.wml.NumberingFormat;
import com.cydevia.ooxml.util.html.HTMLEnum;

import org.jetbrains.annotations.NotNull;

public class OrderedListNode extends AbstractListNode {

   public OrderedListNode(IHtmlSymbol parent, @NotNull HtmlContext context) {
      super(parent, context);
   }
   
   @Override
   public HTMLEnum getTag() {
      return HTMLEnum.OL;
   }

   @Override
   public void accept(INodeVisitor visitor) {
      if(visitor.visitOl(this)) {
         acceptNext(visitor);
      }
   }

   @Override
   NumberingFormat getNumberingFormat() {
      return NumberingFormat.ORDERED;
   }
}
