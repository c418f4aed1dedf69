/*
 * Parses CSS style declarations with CSSOMParser and normalizes them in place. Colors on color,
 * background-color and border-color become hex. A border-width shorthand is split into four side
 * properties and then removed. Any margin side properties are combined into a margin shorthand,
 * with auto for sides not given. The remaining static helpers read parsed values: they pick
 * primitives out of value lists, map list positions to the top, right, bottom, left order held by
 * Rect, hand values to an IStyleSymbol for conversion, build docx4j table widths, extract numbers
 * and hex colors, and test a style attribute for display none.
 */
package com.cydevia.ooxml.html.wml;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.graphics.Color;
import com.cydevia.core.util.xml.CSSStyle;
import com.cydevia.core.util.xml.HTMLColorParser;
import com.cydevia.ooxml.UnitConverter;
import com.cydevia.ooxml.util.html.CSSEnum;
import com.steadystate.css.parser.CSSOMParser;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.TblWidth;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;
import org.w3c.dom.css.RGBColor;

/**
 * Support for css style parsing and  conversion to docx4j
 */
public final class StyleUtils {

   /**
    * Sides in CSS shorthand order; each index is that side's slot in Rect.values, in the expanded
    * value arrays and in the rect name array.
    */
   public static enum RectEnum {
      TOP("top", 0),    //$NON-NLS-1$
      RIGHT("right", 1),   //$NON-NLS-1$
      BOTTOM("bottom", 2), //$NON-NLS-1$
      LEFT("left", 3);     //$NON-NLS-1$

      /**
       * Side names by index, used both to size four-slot arrays and to build side property names
       * such as border-left-width.
       */
      private static final String[] rect = new String[] {
         "top", //$NON-NLS-1$
         "right", //$NON-NLS-1$
         "bottom", //$NON-NLS-1$
         "left"};  //$NON-NLS-1$

      private String val;
      private int idx;

      RectEnum(String val, int idx) {
         this.val = val;
         this.idx = idx;
      }

      public String getValue() {
         return val;
      }

      public int getIndex() {
         return idx;
      }
   }

   /**
    * System property cleared at the end of every parseStyleDeclaration call.
    */
   private static final String KEY_W3C_SAC_PARSER = "org.w3c.css.sac.parser"; //$NON-NLS-1$

   private StyleUtils() {
   }

   /**
    * Parses the body of a style attribute and normalizes it. For example, color: red;
    * border-width: 1px 2px; margin-top: 4px ends with color #FF0000, border-top-width 1px,
    * border-right-width 2px, border-bottom-width 1px and border-left-width 2px, no border-width,
    * and margin "4px auto auto auto ".
    */
   public static CSSStyleDeclaration parseStyleDeclaration(String styles) {
      InputSource source = new InputSource(new StringReader(styles));
      try {
         CSSOMParser parser = new CSSOMParser();
         CSSStyleDeclaration declaration = parser.parseStyleDeclaration(source);
         normalize(declaration);
         return declaration;
      } catch (IOException ex) {
         // An IOException from the parser is rethrown unchecked, so callers see no checked
         // exception.
         throw new RuntimeException(ex);
      } finally {
         // Runs whether parsing succeeded or threw, so the SAC parser property is not left set
         // once the method returns.
         System.clearProperty(KEY_W3C_SAC_PARSER);
      }
   }

   /**
    * Mutates the rule's own declaration and returns the same rule for chaining.
    */
   public static CSSStyleRule normalize(CSSStyleRule styleRule) {
      CSSStyleDeclaration declaration = styleRule.getStyle();
      normalize(declaration);
      return styleRule;
   }

   private static void normalize(CSSStyleDeclaration declaration) {
      expandProperties(declaration);
      mergeProperties(declaration);
   }

   private static void mergeProperties(CSSStyleDeclaration declaration) {
      List<String> properties = getPropertiesForMerging(declaration);

      for (String property : properties) {
         mergeProperty(property, declaration);
      }
   }

   private static List<String> getPropertiesForMerging(CSSStyleDeclaration declaration) {
      List<String> properties = new ArrayList<String>();
      int length = declaration.getLength();
      for (int i = 0; i < length; i++) {
         String property = declaration.item(i);
         // Each margin side found adds another margin entry, so two sides make mergeProperty run
         // twice with the same result.
         if (CSSEnum.MARGIN_TOP.getProperty().equals(property) ||
             CSSEnum.MARGIN_BOTTOM.getProperty().equals(property) ||
             CSSEnum.MARGIN_RIGHT.getProperty().equals(property) ||
             CSSEnum.MARGIN_LEFT.getProperty().equals(property)) {
            properties.add(CSSEnum.MARGIN.getProperty());
         }
      }
      return properties;
   }

   private static void mergeProperty(String property, CSSStyleDeclaration declaration) {
      // Sides that are not present keep auto.
      Rect<String> rect = new Rect<String>("auto", "auto", "auto", "auto"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      String[] props = new String[] {
         property + "-" + RectEnum.TOP.val, //$NON-NLS-1$
         property + "-" + RectEnum.RIGHT.val,  //$NON-NLS-1$
         property + "-" + RectEnum.BOTTOM.val, //$NON-NLS-1$
         property + "-" + RectEnum.LEFT.val,   //$NON-NLS-1$
      };
      for (int i = 0, length = props.length; i < length; i++) {
         // An absent side gives an empty value and is skipped, leaving auto in its slot.
         String value = declaration.getPropertyValue(props[i]);
         if (!ObjectUtils.emptyString(value)) {
            rect.values[i] = value;
         }
      }
      // For example, margin-top: 10px and margin-left: 2px give margin "10px auto auto 2px ", with
      // a trailing space from Rect.toString; the side properties themselves stay in the
      // declaration.
      declaration.setProperty(property, rect.toString(), null);
   }

   /**
    * Converts color values into hex and expands border-width on each side.
    */
   private static void expandProperties(CSSStyleDeclaration declaration) {
      // The bound is read once, so side properties that expandProperty adds after the original
      // entries are not revisited by this loop.
      int length = declaration.getLength();

      for (int i = 0; i < length; i++) {
         String property = declaration.item(i);
         if (CSSEnum.COLOR.getProperty().equals(property) ||
             CSSEnum.BACKGROUND_COLOR.getProperty().equals(property) ||
             CSSEnum.BORDER_COLOR.getProperty().equals(property)) {

            // color keywords - convert into hex
            String value = declaration.getPropertyValue(property);
            // The lookup is exact, so only the lowercase keywords in colors match, turning red
            // into #FF0000. Anything else goes through HTMLColorParser, and a value it cannot
            // parse is written back unchanged.
            String hexColor = colors.get(value);
            if (hexColor == null) {
               Color color = HTMLColorParser.parse(value);
               hexColor = color != null ? HTMLColorParser.toHex(color) : value;
            }
            declaration.setProperty(property, hexColor, null);
         } else if (CSSEnum.BORDER_WIDTH.getProperty().equals(property)) {
            expandProperty(property, declaration, "-width"); //$NON-NLS-1$
            // The shorthand is gone, so the next declaration has moved into its slot.
            i--;
            length--;
         }
      }
   }

   /**
    * The property must be present, because its value is dereferenced without a check. A single
    * value is copied to all four sides. Lists of 2, 3 or 4 items are spread as the CSS shorthands
    * do. Any other list length gives each side the whole list text. Each side is named with the
    * suffix after it, so border-width gives border-top-width. The shorthand is removed afterwards.
    */
   private static void expandProperty(String property, CSSStyleDeclaration declaration, String suffix) {
      CSSValue value = declaration.getPropertyCSSValue(property);
      // Starting with the same value on all four sides covers a single value and any list whose
      // length is not 2, 3 or 4.
      CSSValue[] values = {value, value, value, value};
      if (value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
         CSSValueList list = (CSSValueList) value;
         // With two items, the first goes to top and bottom and the second to right and left, so
         // 1px 2px gives 1px, 2px, 1px, 2px.
         if (list.getLength() == 2) {
            values[RectEnum.TOP.idx] = list.item(0);
            values[RectEnum.RIGHT.idx] = list.item(1);
            values[RectEnum.BOTTOM.idx] = list.item(0);
            values[RectEnum.LEFT.idx] = list.item(1);
         } else if (list.getLength() == 3) {
            values[RectEnum.TOP.idx] = list.item(0);
            values[RectEnum.BOTTOM.idx] = list.item(2);
            values[RectEnum.LEFT.idx] = list.item(1);
            values[RectEnum.RIGHT.idx] = list.item(1);
         } else if (list.getLength() == 4) {
            values[RectEnum.TOP.idx] = list.item(0);
            values[RectEnum.BOTTOM.idx] = list.item(2);
            values[RectEnum.RIGHT.idx] = list.item(1);
            values[RectEnum.LEFT.idx] = list.item(3);
         }
      }

      for (int i = 0, length = values.length; i < length; i++) {
         // A null list item leaves that side unset.
         if (values[i] != null) {
            declaration.setProperty(property.replace(suffix, "") + "-" + RectEnum.rect[i] + suffix, values[i].getCssText(), null); //$NON-NLS-1$
         }
      }
      declaration.removeProperty(property);
   }

   /**
    * Maps eighteen lowercase keywords to uppercase hex; cyan and magenta share their values with
    * aqua and fuchsia. The static block fills it at class initialization, before any method can
    * read it.
    */
   private final static Map<String, String> colors = new HashMap<String, String>();

   static {
      colors.put("white", "#FFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("silver", "#C0C0C0"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("gray", "#808080"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("black", "#000000"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("red", "#FF0000"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("maroon", "#800000"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("yellow", "#FFFF00"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("olive", "#808000"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("lime", "#00FF00"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("green", "#008000"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("aqua", "#00FFFF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("cyan", "#00FFFF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("teal", "#008080"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("blue", "#0000FF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("navy", "#000080"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("fuchsia", "#FF00FF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("magenta", "#FF00FF"); //$NON-NLS-1$ //$NON-NLS-2$
      colors.put("purple", "#800080"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Use to check values by direction.
    */
   public final static class Rect<T> {
      /**
       * Four slots indexed by RectEnum index. They are typed Object because a generic array cannot
       * be created, so the getters cast unchecked.
       */
      private Object[] values;

      /**
       * Leaves every side null; getBorderRect fills the slots afterwards.
       */
      private Rect() {
         values = new Object[RectEnum.rect.length];
      }

      private Rect(T top, T right, T bottom, T left) {
         values = new Object[RectEnum.rect.length];
         values[RectEnum.TOP.idx] = top;
         values[RectEnum.RIGHT.idx] = right;
         values[RectEnum.BOTTOM.idx] = bottom;
         values[RectEnum.LEFT.idx] = left;
      }

      @SuppressWarnings("unchecked")
      public T getTop() {
         return (T) values[RectEnum.TOP.idx];
      }

      @SuppressWarnings("unchecked")
      public T getBottom() {
         return (T) values[RectEnum.BOTTOM.idx];
      }

      @SuppressWarnings("unchecked")
      public T getRight() {
         return (T) values[RectEnum.RIGHT.idx];
      }

      @SuppressWarnings("unchecked")
      public T getLeft() {
         return (T) values[RectEnum.LEFT.idx];
      }

      @Override
      public String toString() {
         // Prints top, right, bottom, left, each followed by a space, so the text ends with a
         // space and a null side prints as null.
         StringBuilder sb = new StringBuilder();
         sb.append(getTop()).append(" ").append(getRight()).append(" ") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
               .append(getBottom()).append(" ") //$NON-NLS-1$
               .append(getLeft()).append(" "); //$NON-NLS-1$
         return sb.toString();
      }
   }

   public static <T> T getPrimitive(CSSPrimitiveValue value, IStyleSymbol symbol) {
      return symbol.getStyledObject(value);
   }

   /**
    * Reads list positions 0 to 3 as top, right, bottom, left without shorthand spreading. For
    * example, 1px 2px gives top 1px, right 2px and null for bottom and left, each passed to the
    * symbol as is.
    */
   public static <T> Rect<T> getRect(CSSValueList value, IStyleSymbol symbol) {
      CSSPrimitiveValue top = getCSSRectValue(value, RectEnum.TOP);
      T topObj = symbol.getStyledObject(top);

      CSSPrimitiveValue right = getCSSRectValue(value, RectEnum.RIGHT);
      T rightObj = symbol.getStyledObject(right);

      CSSPrimitiveValue bottom = getCSSRectValue(value, RectEnum.BOTTOM);
      T bottomObj = symbol.getStyledObject(bottom);

      CSSPrimitiveValue left = getCSSRectValue(value, RectEnum.LEFT);
      T leftObj = symbol.getStyledObject(left);

      return new Rect<T>(topObj, rightObj, bottomObj, leftObj);
   }

   public static <T> T getValueFromRect(CSSValueList values, IStyleSymbol symbol) {
      // Items that are not primitive values become null entries in the array given to the symbol.
      CSSPrimitiveValue[] va = getPrimitiveValues(values);
      return symbol.getStyledObject(va);
   }

   public static <T> Rect<T> getBorderRect(CSSValueList values, IStyleSymbol symbol) {
      CSSPrimitiveValue[] va = getPrimitiveValues(values);

      Rect<T> rect = new Rect<T>();
      // The symbol is called once per side with the same array, so each side gets its own result
      // from identical input.
      for (int i = 0, size = RectEnum.rect.length; i < size; i++) {
         rect.values[i] = symbol.getStyledObject(va);
      }
      return rect;
   }

   public static CTBorder getBorder(CSSValueList values, IStyleSymbol symbol) {
      CSSPrimitiveValue[] va = getPrimitiveValues(values);
      // The symbol's result is cast to CTBorder, so a symbol returning any other type fails here
      // with ClassCastException.
      return (CTBorder) symbol.getStyledObject(va);
   }

   public static TblWidth getTblWidth(CSSPrimitiveValue value, ObjectFactory factory) {
      BigInteger w = BigInteger.valueOf(0);
      String type = "auto"; //$NON-NLS-1$

      // Percentages map to pct, and pixels and points map to dxa; any other type, such as em or a
      // keyword, keeps width 0 with type auto.
      if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE) {
         float percent = value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE);
         w = BigInteger.valueOf(UnitConverter.percent2pct(percent));
         type = "pct"; //$NON-NLS-1$
      } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PX) {
         // The length is rounded to whole pixels before conversion, so 10.6px is converted as 11.
         int px = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PX));
         w = BigInteger.valueOf(UnitConverter.px2dxa(px));
         type = "dxa"; //$NON-NLS-1$
      } else if (value.getPrimitiveType() == CSSPrimitiveValue.CSS_PT) {
         // Points are likewise rounded first, so 12.4pt is converted as 12.
         int pt = Math.round(value.getFloatValue(CSSPrimitiveValue.CSS_PT));
         w = BigInteger.valueOf(UnitConverter.pt2dxa(pt));
         type = "dxa"; //$NON-NLS-1$
      }

      return createTblWidth(w, type, factory);
   }

   private static TblWidth createTblWidth(BigInteger value, String type, ObjectFactory factory) {
      TblWidth tblWidth = factory.createTblWidth();
      tblWidth.setW(value);
      tblWidth.setType(type);
      return tblWidth;
   }

   /**
    * Non-primitive items such as nested lists become null, keeping the array the same length as
    * the list.
    */
   public static CSSPrimitiveValue[] getPrimitiveValues(CSSValueList values) {
      int length = values.getLength();
      CSSPrimitiveValue[] va = new CSSPrimitiveValue[length];
      for (int i = 0; i < length; i++) {
         va[i] = getCSSPrimitiveValue(values.item(i));
      }
      return va;
   }

   public static List<CSSPrimitiveValue> getPrimitiveValues(CSSValue value) {
      if (isCSSValueList(value)) {
         // Arrays.asList gives a fixed-size view, and the single and empty results are immutable,
         // so callers cannot add to any result.
         return Arrays.asList(getPrimitiveValues((CSSValueList) value));
      } else if (isPrimitiveValue(value)) {
         return Collections.singletonList((CSSPrimitiveValue) value);
      }
      return Collections.emptyList();
   }

   /**
    * Returns {@link CSSPrimitiveValue} from specified rect.
    */
   private static CSSPrimitiveValue getCSSRectValue(CSSValueList value, RectEnum rect) {
      // A position past the end of the list gives null, as does a non-primitive item.
      if (value.getLength() <= rect.idx) {
         return null;
      }
      CSSValue cssValue = value.item(rect.idx);
      return (cssValue != null) && (cssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) ? (CSSPrimitiveValue) cssValue
            : null;
   }

   public static long getNumberValue(CSSPrimitiveValue value) {
      if (value != null) {
         short valueType = value.getPrimitiveType();
         switch (valueType) {
            case CSSPrimitiveValue.CSS_NUMBER: {
               // The cast to long truncates toward zero, so 12.9 gives 12.
               return (long) value.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
            }
            case CSSPrimitiveValue.CSS_PERCENTAGE: {
               return (long) value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE);
            }
            default: {
               // The range covers the DOM unit constants from em through generic dimension, which
               // also takes in angles, times and frequencies; all are read with the pixel unit.
               // Strings, identifiers, colors and null fall through to 0.
               if (CSSPrimitiveValue.CSS_EMS <= valueType && valueType <= CSSPrimitiveValue.CSS_DIMENSION) {
                  return (long) value.getFloatValue(CSSPrimitiveValue.CSS_PX);
               }
               break;
            }
         }
      }
      return 0;
   }

   public static String getColorValue(CSSPrimitiveValue value) {
      RGBColor color = value != null && value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR ? value.getRGBColorValue()
            : null;
      if (color != null) {
         StringBuilder sb = new StringBuilder();
         // Rebuilds rgb text from the component values so HTMLColorParser can parse it into
         // channels.
         sb.append("rgb(").append(color.getRed()).append(",").append(color.getGreen()).append(",").append(color.getBlue()).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         Color c = HTMLColorParser.parse(sb.toString());
         // Channels are converted one at a time and joined with nothing before or between them.
         return HTMLColorParser.toHex(c.getR()) + HTMLColorParser.toHex(c.getG()) + HTMLColorParser.toHex(c.getB());
      }
      return null;
   }

   public static boolean isPrimitiveValue(CSSValue value) {
      if (value != null && value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
         return true;
      }
      return false;
   }

   public static boolean isCSSValueList(CSSValue value) {
      if (value != null && value.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
         return true;
      }
      return false;
   }

   public static CSSPrimitiveValue getCSSPrimitiveValue(CSSValue value) {
      return isPrimitiveValue(value) ? (CSSPrimitiveValue) value : null;
   }

   public static CSSValueList getCSSValueList(CSSValue value) {
      return isCSSValueList(value) ? (CSSValueList) value : null;
   }

   /**
    * Returns <code>true</code> if the specified attributes do not contain such
    * a CSS style where the display property would be set to <code>none</code>.
    */
   public static boolean isVisibleElement(Map<String, String> attrs) {
      // Only the style attribute is read. Display must equal none exactly as CSSStyle returns it,
      // and the first match returns false; no display rule, or any other display value, gives
      // true.
      String styles = attrs.get(HtmlUtils.ATTR_STYLE);
      CSSStyle style = CSSStyle.parse(styles);
      List<CSSStyle.Rule> rules = style.getRules();
      if (rules.size() != 0) {
         for (CSSStyle.Rule rule : rules) {
            // return false if display prop is set to "none"
            if ("display".equals(rule.getProperty()) && //$NON-NLS-1$
                  "none".equals(rule.getValue())) { //$NON-NLS-1$
               return false;
            }
         }
      }

      return true;
   }
}
