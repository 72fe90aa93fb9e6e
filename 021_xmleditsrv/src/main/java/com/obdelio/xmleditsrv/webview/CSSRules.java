/*
 * Collects CSS class rules made from a Style object, a list of extra properties, or both, and
 * gives each distinct combination one generated class name. addRule builds a candidate Rule, looks
 * it up by value, and only for a new rule assigns a name, stores it and sends its CSS text to the
 * view. An equal combination added again reuses the stored rule and its name, so the view gets
 * each rule once. The map's insertion order is the order of the names and of getAll's output.
 */
package com.obdelio.xmleditsrv.webview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.styled.BackgroundGradient;
import com.obdelio.xmledit.styled.BackgroundImage;
import com.obdelio.xmledit.styled.BorderRadius;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.StyledView;

import java.awt.Font;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * List of dynamic CSS rules.
 */
final class CSSRules {

  /**
   * One CSS declaration; equality uses name and value, but ordering uses the name alone.
   */
  public static final class Property implements Comparable<Property> {
    public final String name;
    public final String value;

    public Property(String name, String value) {
      this.name = name;
      this.value = value;
    }

    @Override public boolean equals(Object o1) {
      if (o1 == null ||  !(o1 instanceof Property)) {
        return false;
      }

      Property o2 = (Property) o1;
      return this.name.equals(o2.name) && this.value.equals(o2.value);
    }

    @Override public int hashCode() {
      return this.name.hashCode() ^ this.value.hashCode();
    }

    /**
     * Compares names only, which is enough for the sort in Rule to put declarations in a fixed
     * order.
     */
    @Override public int compareTo(Property other) {
      return this.name.compareTo(other.name);
    }
  }

  public static final Property[] EMPTY_PROPERTY_LIST = new Property[0];

  private final String dynamicStylePrefix;
  /**
   * Maps each rule to itself, so a lookup with an equal candidate returns the stored instance and
   * its className. A LinkedHashMap keeps insertion order for getAll.
   */
  private final LinkedHashMap<Rule, Rule> rules;

  /**
   * A style plus extra declarations; a "-xxe-display" property is taken out into display rather
   * than written as CSS. className is set by addRule after the rule is stored, and it stays out of
   * equals and hashCode.
   */
  public static final class Rule {
    public final Style style;
    public final Property[] props;
    public final StyledView.Display display;
    public String className;

    public Rule(Style style, Property[] props) {
      this.style = style;

      if (props == null) {
        this.display = null;
      }
      else {
        // Extract from props a `-xxe-display' property, if any.
        int displayIndex = -1;

        // The loop walks backward, so displayIndex ends at the lowest matching index; only that
        // one is removed, and any later duplicate stays among the properties.
        for (int i = props.length - 1; i >= 0; i--) {
          if ("-xxe-display".equals(props[i].name)) {
            displayIndex = i;
          }
        }

        if (displayIndex < 0) {
          this.display = null;
        }
        else {
          this.display = StyledView.Display.fromString(
                                       props[displayIndex].value);
          props = ArrayUtil.removeAt(props, displayIndex);
        }

        // Sort the remaining properties by name.

        final int n = props.length;
        // An empty array becomes null so that "no properties" has one form; equals then treats a
        // rule built from an empty list the same as one built from null.
        if (n == 0) {
          props = null;
        }
        else if (n > 1) {
          // Sorting by name makes two rules built from the same declarations in a different order
          // compare equal through Arrays.equals.
          Arrays.sort(props);
        }
      }

      this.props = props;
    }

    /**
     * The style is compared by identity, not by value: two equal-looking Style instances give two
     * different rules.
     */
    @Override public boolean equals(Object o1) {
      if (o1 == null ||  !(o1 instanceof Rule)) {
        return false;
      }

      // `className' is not taken into account.

      Rule o2 = (Rule) o1;
      return (this.style == o2.style) &&
             Arrays.equals(this.props, o2.props) &&
             (this.display == o2.display);
    }

    /**
     * Uses the style's identity hash to match the identity test in equals. XOR of the property
     * hashes is order-independent; the sort in the constructor already fixes the order.
     */
    @Override public int hashCode() {
      int hash = 0;

      // `className' is not taken into account.

      if (this.style != null) {
        hash ^= System.identityHashCode(this.style);
      }

      if (this.props != null) {
        for(Property p : this.props) {
          hash ^= p.hashCode();
        }
      }

      if (this.display != null) {
        hash ^= this.display.hashCode();
      }

      return hash;
    }

    @Override public String toString() {
      StringBuilder builder = new StringBuilder();
      this.toString(builder);
      return builder.toString();
    }

    /**
     * Appends ".className {", then one declaration per line, then a closing brace. The merged case
     * uses a HashMap, so there its declarations come out in no set order.
     */
    public void toString(StringBuilder builder) {
      builder.append('.');
      builder.append(this.className);
      builder.append(" {");

      // When there are both a style and properties, the properties override
      // the declarations derived from the style.

      if (this.style != null && this.props != null) {
        // The style's declarations go in first, then each property with the same name replaces the
        // style's value.
        HashMap<String, String> propertyMap = new HashMap<String, String>();
        addProps(true, propertyMap, this.style);

        for (Property p : this.props) {
          addProp(true, propertyMap, p.name, p.value);
        }

        for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
          builder.append('\n'); // for readability
          builder.append(entry.getKey());
          builder.append(": ");
          builder.append(entry.getValue());
          builder.append(';');
        }
      }
      else if (this.style != null) {
        addProps(false, builder, this.style);
      }
      else if (this.props != null) {
        for (Property p : this.props) {
          addProp(false, builder, p.name, p.value);
        }
      }

      builder.append("\n}");
    }

    /**
     * Writes the declarations derived from a Style, either into a map or straight into the
     * builder, as addProp chooses. Several of them are skipped when they hold a default value such
     * as zero padding.
     */
    private void addProps(boolean mapped, Object container, Style style) {
      addProp(mapped, container, "white-space", style.whiteSpace.toString());
      StringBuilder builder = new StringBuilder();

      FontSpec font = style.fontSpec;

      if ((font.style & Font.ITALIC) != 0) {
        builder.append("italic ");
      }
      if ((font.style & Font.BOLD) != 0) {
        builder.append("bold ");
      }
      builder.append(Integer.toString(font.size));
      builder.append("pt ");
      builder.append(StringUtil.quoteArgument(font.family));

      addProp(mapped, container, "font", builder.toString());

      addProp(mapped, container, "line-height", Double.toString(style.lineHeight));

      // The vertical-align declaration is left out for baseline, except on table cells, where it
      // is always written.
      if (style.verticalAlign != Style.VerticalAlign.BASELINE
          || this.display == StyledView.Display.TABLE_CELL) {
        addProp(mapped, container, "vertical-align", style.verticalAlign.toString());
      }

      if (style.textDecoration != Style.TextDecoration.NONE) {
        addProp(mapped, container, "text-decoration", style.textDecoration.toString());
      }

      addProp(mapped, container, "text-indent", Integer.toString(style.textIndent) + "px");
      addProp(mapped, container, "text-align", style.textAlign.toString());
      addProp(mapped, container, "color", AWTUtil.toHexString(style.color));
      
      if (style.backgroundColor != null) {
        addProp(mapped, container, "background-color", AWTUtil.toHexString(style.backgroundColor));
      }

      // A background image is turned into a data URL. If the conversion gives null, no background
      // declarations are written at all, including position and repeat.
      if (style.backgroundPaint != null) {
        if ((Object) style.backgroundPaint instanceof BackgroundImage) {
          BackgroundImage backgroundImage = (BackgroundImage) (Object) style.backgroundPaint;
          String data = IconCache.imageToDataURL(backgroundImage.image, "no-image-small");
          if (data != null) {
            addProp(mapped, container, "background-image", "url(" + data + ")");

            builder.setLength(0);
            builder.append(Integer.toString(backgroundImage.xPos));
            builder.append(backgroundImage.xPercent ? "%" : "px");
            builder.append(' ');
            builder.append(Integer.toString(backgroundImage.yPos));
            builder.append(backgroundImage.yPercent ? "%" : "px");

            addProp(mapped, container, "background-position", builder.toString());
            addProp(mapped, container, "background-repeat", backgroundImage.repeat.toString());
          }
        }
        else if ((Object) style.backgroundPaint instanceof BackgroundGradient) {
          // The angle is turned into π/2 minus itself, in radians. Worked example: angle 0 gives
          // "1.5707963267948966rad". Each color is then followed by its fraction as a rounded
          // percent, so 0.333 becomes "33%".
          BackgroundGradient backgroundGradient = (BackgroundGradient) (Object) style.backgroundPaint;
          builder.setLength(0);
          builder.append("linear-gradient(");

          // background-image: linear-gradient(1.571rad, blue 0%, pink 100%);
          double a = Math.PI/2 - backgroundGradient.angle;
          builder.append(Double.toString(a));
          builder.append("rad");

          int n = backgroundGradient.colors.length;
          for (int i = 0; i < n; i++) {
            builder.append(", ");
            builder.append(AWTUtil.toHexString(backgroundGradient.colors[i]));
            builder.append(' ');
            builder.append(Integer.toString(
                                      (int) Math.rint(100.0*backgroundGradient.fractions[i])));
            builder.append('%');
          }

          builder.append(')');
          addProp(mapped, container, "background-image", builder.toString());
        }
      }

      // border-width is written only when at least one side has a style other than NONE. A width
      // with no border style would be meaningless.
      boolean hasStyle = false;

      if (style.borderTopStyle != Style.BorderStyle.NONE) {
        addProp(mapped, container, "border-top-style", toString(style.borderTopStyle));
        hasStyle = true;
      }
      if (style.borderRightStyle != Style.BorderStyle.NONE) {
        addProp(mapped, container, "border-right-style", toString(style.borderRightStyle));
        hasStyle = true;
      }
      if (style.borderBottomStyle != Style.BorderStyle.NONE) {
        addProp(mapped, container, "border-bottom-style", toString(style.borderBottomStyle));
        hasStyle = true;
      }
      if (style.borderLeftStyle != Style.BorderStyle.NONE) {
        addProp(mapped, container, "border-left-style", toString(style.borderLeftStyle));
        hasStyle = true;
      }

      if (hasStyle) {
        addProp(mapped, container, "border-width", Integer.toString(style.borderWidth) + "px");
      }

      // A side color is written only when it differs from the text color; a null side color in
      // that case becomes "transparent".
      if (!ObjectUtil.equals(style.borderTopColor, style.color)) {
        addProp(mapped, container, "border-top-color", style.borderTopColor == null ? "transparent" : AWTUtil.toHexString(style.borderTopColor));
      }
      if (!ObjectUtil.equals(style.borderRightColor, style.color)) {
        addProp(mapped, container, "border-right-color", style.borderRightColor == null ? "transparent" : AWTUtil.toHexString(style.borderRightColor));
      }
      if (!ObjectUtil.equals(style.borderBottomColor, style.color)) {
        addProp(mapped, container, "border-bottom-color", style.borderBottomColor == null ? "transparent" : AWTUtil.toHexString(style.borderBottomColor));
      }
      if (!ObjectUtil.equals(style.borderLeftColor, style.color)) {
        addProp(mapped, container, "border-left-color", style.borderLeftColor == null ? "transparent" : AWTUtil.toHexString(style.borderLeftColor));
      }

      if (style.borderRadius != null) {
        BorderRadius borderRadius = style.borderRadius;

        // A corner is written only if either radius is positive, e.g. topLeftH 4 and topLeftV 0
        // gives "4px 0px".
        if (borderRadius.topLeftH > 0 || borderRadius.topLeftV > 0) {
          builder.setLength(0);
          builder.append(Integer.toString(borderRadius.topLeftH));
          builder.append("px ");
          builder.append(Integer.toString(borderRadius.topLeftV));
          builder.append("px");
          addProp(mapped, container, "border-top-left-radius", builder.toString());
        }
        if (borderRadius.topRightH > 0 || borderRadius.topRightV > 0) {
          builder.setLength(0);
          builder.append(Integer.toString(borderRadius.topRightH));
          builder.append("px ");
          builder.append(Integer.toString(borderRadius.topRightV));
          builder.append("px");
          addProp(mapped, container, "border-top-right-radius", builder.toString());
        }
        if (borderRadius.bottomRightH > 0 || borderRadius.bottomRightV > 0) {
          builder.setLength(0);
          builder.append(Integer.toString(borderRadius.bottomRightH));
          builder.append("px ");
          builder.append(Integer.toString(borderRadius.bottomRightV));
          builder.append("px");
          addProp(mapped, container, "border-bottom-right-radius", builder.toString());
        }
        if (borderRadius.bottomLeftH > 0 || borderRadius.bottomLeftV > 0) {
          builder.setLength(0);
          builder.append(Integer.toString(borderRadius.bottomLeftH));
          builder.append("px ");
          builder.append(Integer.toString(borderRadius.bottomLeftV));
          builder.append("px");
          addProp(mapped, container, "border-bottom-left-radius", builder.toString());
        }
      }
      
      if (style.paddingTop > 0) {
        addProp(mapped, container, "padding-top", Integer.toString(style.paddingTop) + "px");
      }
      if (style.paddingRight > 0) {
        addProp(mapped, container, "padding-right", Integer.toString(style.paddingRight) + "px");
      }
      if (style.paddingBottom > 0) {
        addProp(mapped, container, "padding-bottom", Integer.toString(style.paddingBottom) + "px");
      }
      if (style.paddingLeft > 0) {
        addProp(mapped, container, "padding-left", Integer.toString(style.paddingLeft) + "px");
      }

      // Zero margins are left out. Any negative value is the marker for "auto", so -1 and -5 both
      // give "auto".
      if (style.marginTop > 0 || style.marginTop < 0) {
        addProp(mapped, container, "margin-top", 
                style.marginTop < 0 ? "auto" : Integer.toString(style.marginTop) + "px");
      }
      if (style.marginRight > 0 || style.marginRight < 0) {
        addProp(mapped, container, "margin-right", 
                style.marginRight < 0 ? "auto" : Integer.toString(style.marginRight) + "px");
      }
      if (style.marginBottom > 0 || style.marginBottom < 0) {
        addProp(mapped, container, "margin-bottom", 
                style.marginBottom < 0 ? "auto" : Integer.toString(style.marginBottom) + "px");
      }
      if (style.marginLeft > 0 || style.marginLeft < 0) {
        addProp(mapped, container, "margin-left", 
                style.marginLeft < 0 ? "auto" : Integer.toString(style.marginLeft) + "px");
      }
    }

    /**
     * With mapped set, container must be a Map<String, String> and a repeated name replaces the
     * earlier value. Otherwise container must be a StringBuilder, and the declaration is appended
     * on a new line.
     */
    private static void addProp(
      boolean mapped, Object container, String name, String value) 
    {
      if (mapped) {
        ((Map<String, String>) container).put(name, value);
      }
      else {
        StringBuilder builder = (StringBuilder) container;
        builder.append('\n'); // for readability
        builder.append(name);
        builder.append(": ");
        builder.append(value);
        builder.append(';');
      }
    }

    /**
     * GRIDLINE and HIDDEN have no CSS border style here and both map to "none"; every other
     * constant uses its own toString.
     */
    private static String toString(Style.BorderStyle borderStyle) {
      // Translate an entry of enum Style.BorderStyle so that it conforms to
      // the CSS box model.
      switch (borderStyle) {
      case GRIDLINE:
      case HIDDEN:
	return "none";
      default:
	return borderStyle.toString();
      }
    }
  }

  /**
   * The prefix starts every generated class name, so rules from different instances with different
   * prefixes do not collide.
   */
  public CSSRules(String dynamicStylePrefix) {
    this.dynamicStylePrefix = dynamicStylePrefix;
    this.rules = new LinkedHashMap<Rule, Rule>();
  }

  /**
   * Only forgets the stored rules and does not touch the view. Numbering then starts again from
   * zero, and the next addRule sends the fixed "#xxe---" rule again.
   */
  public void clear() {
    this.rules.clear();
  }

  /**
   * Same as addRule but yields only the class name, or null when there was nothing to style.
   */
  public String add(Style style, List<Property> props, HTMLRendering view) {
    Rule rule = this.addRule(style, props, view);
    return (rule == null) ? null : rule.className;
  }

  public Rule addRule(
    Style style, List<Property> props, HTMLRendering view)
  {
    // Returns null when there is no style and no non-empty property list. A style with an empty
    // list still makes a rule.
    if (style != null || (props != null && props.size() > 0)) {
      Property[] propArray = null;
      if (props != null) {
        propArray = props.toArray(EMPTY_PROPERTY_LIST);
      }

      Rule rule = new Rule(style, propArray);
      // The lookup uses Rule.equals, so an existing rule with the same style instance,
      // declarations and display is reused along with its name.
      Rule rule2 = this.rules.get(rule);

      if (rule2 == null) {
        // Create a new rule.

        int n = this.rules.size();

        // The fixed "#xxe---" rule is sent once, just before the first generated rule.
        if (n == 0) {
          view.addCSSRule("#xxe--- { color: red; }");
        }

        rule2 = rule;
        this.rules.put(rule2, rule2);

        // The name is the prefix plus the rule's position in base 36, e.g. position 10 gives "a"
        // and position 37 gives "11". Numbers are unique until clear() resets them.
        rule2.className = this.dynamicStylePrefix + Integer.toString(n, 36);
        String css = rule2.toString();

        view.addCSSRule(css);
      }

      return rule2;
    }
    else {
      return null;
    }
  }

  /**
   * Concatenates every stored rule's CSS in insertion order.
   */
  public String getAll() {
    StringBuilder builder = new StringBuilder();

    for(Rule rule : this.rules.values()) {
      rule.toString(builder);
    }

    return builder.toString();
  }
}
