/*
 * Collects the rules of a CSS style sheet into lookup tables used to match styles against
 * elements. parse runs a CSSParser with this object as its handler, and the parser's callbacks
 * fill the tables. Rule callbacks gather simple selectors and declarations into temporary lists.
 * endRule merges the declarations into selectorMap, and @list blocks go into listBlockMap. After
 * parsing, the selector entries are copied into two parallel arrays sorted by ascending
 * specificity, which getSelectors and getSelectorProperties read by shared index.
 */
package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cssparser.AttributeSelector;
import com.obdelio.xmledit.cssparser.HandlerBase;
import com.obdelio.xmledit.cssparser.SelectorComponent;
import com.obdelio.xmledit.cssparser.ShorthandHandler;
import com.obdelio.xmledit.cssparser.SimpleSelector;
import com.obdelio.xmledit.cssparser.TypeSelector;
import com.obdelio.xmledit.cssparser.ValueComponent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

final class Styles extends HandlerBase {
  public static final class Selector implements Comparable<Selector> {
    /**
     * Tests whether word occurs in list as a whole whitespace-separated token, looking at every
     * occurrence in turn. Example: in "note notes", "notes" is found at 5, after a space and
     * ending at the string's end, so the result is true. In "notebook", "note" is followed by 'b',
     * so the result is false.
     */
    private static boolean containsWord(String list, String word) {
      int n = list.indexOf(word);
      while (n >= 0) {
        if (n == 0 || XMLText.isXMLSpace(list.charAt(n - 1))) {
          int m = n + word.length();
          if (m == list.length() || XMLText.isXMLSpace(list.charAt(m)))
            return true;
        }
        // Restarts one character past the last match so overlapping occurrences are still tried.
        n = list.indexOf(word, n + 1);
      }

      return false;
    }

    /**
     * Null means any element; names are compared by identity in equals and matches.
     */
    public final Name elementName;
    public final String className;
    public final String id;
    public final int specificity;

    public Selector(Name elementName, String className, String id) {
      this.elementName = elementName;
      this.className = className;
      this.id = id;

      // Weights keep the parts apart for any realistic selector: an id outranks a class, which
      // outranks an element name. Example: p.note scores 1001 and #main scores 1000000.
      this.specificity =
        (this.elementName != null ? 1 : 0) +
        (this.className != null ? 1000 : 0) +
        (this.id != null ? 1000000 : 0);
    }

    /**
     * Uses the identity hash of elementName to agree with equals, which compares names with ==.
     */
    public int hashCode() {
      int code = 0;
      if (this.elementName != null)
        code ^= System.identityHashCode(this.elementName);
      if (this.className != null)
        code ^= this.className.hashCode();
      if (this.id != null)
        code ^= this.id.hashCode();
      return code;
    }

    public boolean equals(Object object) {
      if (object == null || !(object instanceof Selector))
        return false;
      Selector which = (Selector) object;
      return (this.elementName == which.elementName &&
        ObjectUtil.equals(this.className, which.className) &&
        ObjectUtil.equals(this.id, which.id));
    }

    public String toString() {
      StringBuilder buffer = new StringBuilder();
      toString(buffer);
      return buffer.toString();
    }

    public void toString(StringBuilder buffer) {
      if (this.elementName != null)
        buffer.append(this.elementName.localPart);

      if (this.className != null) {
        buffer.append('.');
        buffer.append(this.className);
      }

      if (this.id != null) {
        buffer.append('#');
        buffer.append(this.id);
      }
    }

    /**
     * Orders by specificity first, then by the printed form, so distinct selectors of equal weight
     * still get a stable order.
     */
    public int compareTo(Selector which) {
      // Specificity.
      int diff = this.specificity - which.specificity;
      if (diff == 0)
        diff = this.toString().compareTo(which.toString());
      return diff;
    }

    /**
     * An element matches only if it satisfies every non-null part. The class must be one token of
     * the class attribute, and the id must equal the trimmed id attribute, which fails when blank.
     */
    public boolean matches(Element element) {
      // Element name.
      if (this.elementName != null && element.getName() != this.elementName)
        return false;

      // Class name.
      if (this.className != null) {
        String value = element.getAttribute(Constants.STYLE_CLASS_ATTR);
        if (value == null ||
            !containsWord(value, this.className))
          return false;
      }

      // Id.
      if (this.id != null) {
        String value = element.getAttribute(Constants.ID_ATTR);
        if (value == null)
          return false;
        value = value.trim();
        if (value.length() == 0 || !this.id.equals(value))
          return false;
      }

      return true;
    }
  }

  public static final class ListBlock {
    public final String id;
    public final String level;
    public final String lfo;

    public ListBlock(String id, String level, String lfo) {
      this.id = id;
      this.level = level;
      this.lfo = lfo;
    }

    public int hashCode() {
      int code = this.id.hashCode();
      if (this.level != null)
        code ^= this.level.hashCode();
      if (this.lfo != null)
        code ^= this.lfo.hashCode();
      return code;
    }

    public boolean equals(Object object) {
      if (object == null || !(object instanceof ListBlock))
        return false;
      ListBlock which = (ListBlock) object;
      return (this.id.equals(which.id) &&
        ObjectUtil.equals(this.level, which.level) &&
        ObjectUtil.equals(this.lfo, which.lfo));
    }

    public String toString() {
      StringBuilder buffer = new StringBuilder();
      toString(buffer);
      return buffer.toString();
    }

    public void toString(StringBuilder buffer) {
      buffer.append(this.id);

      if (this.level != null) {
        buffer.append(':');
        buffer.append(this.level);
      }

      if (this.lfo != null) {
        buffer.append(' ');
        buffer.append(this.lfo);
      }
    }
  }

  public static final class Property {
    public final Name name;
    public final String value;

    public Property(Name name, String value) {
      this.name = name;
      this.value = value;
    }

    public String toString() {
      StringBuilder buffer = new StringBuilder();
      toString(buffer);
      return buffer.toString();
    }

    public void toString(StringBuilder buffer) {
      buffer.append(this.name.localPart);
      buffer.append(": ");
      buffer.append(this.value);
    }
  }

  /**
   * Accumulates the merged declarations for each distinct selector across all rules of the sheet.
   */
  private HashMap<Selector, Property[]> selectorMap =
    new HashMap<Selector, Property[]>();
  private HashMap<ListBlock, Property[]> listBlockMap =
    new HashMap<ListBlock, Property[]>();

  /**
   * Sorted snapshot of selectorMap built at the end of parse; selectorProperties[i] belongs to
   * selectors[i].
   */
  private Selector[] selectors;
  private Property[][] selectorProperties;

  // Helpers.
  private Console console;
  /**
   * Set only while parse runs, so error can quote the offending line.
   */
  private String styleSource;
  private ShorthandHandler shorthand;

  /**
   * Per-rule scratch lists, created at the start of parse and dropped at its end; the callbacks
   * below rely on them being non-null.
   */
  private ArrayList<Selector> selectorList;
  private ArrayList<Property> propertyList;

  // @list data.
  private ListBlock listBlock;

  public Styles() {
    selectors = new Selector[0];
    selectorProperties = new Property[0][];
  }

  /**
   * Replaces any previously parsed content: both maps and both arrays are reset before parsing.
   * The console is kept after return, while the other helpers are nulled.
   */
  public void parse(String styleSource, URL baseURL, Console console) {
    this.console = console;
    this.styleSource = styleSource;

    CSSParser parser = new CSSParser();
    parser.setHandler(this);

    selectorMap.clear();
    listBlockMap.clear();

    this.selectors = new Selector[0];
    this.selectorProperties = new Property[0][];

    this.shorthand = new ShorthandHandler(this);
    this.selectorList = new ArrayList<Selector>();
    this.propertyList = new ArrayList<Property>();
    this.listBlock = null;

    parser.parse(styleSource, baseURL, null);

    this.shorthand = null;
    this.selectorList = null;
    this.propertyList = null;
    this.listBlock = null;
    this.styleSource = null;

    // The entries come back already sorted by Selector.compareTo, so the arrays inherit ascending
    // specificity.
    @SuppressWarnings("unchecked")
      Map.Entry<Selector, Property[]>[] entries = getSelectorMapEntries();
    int n = entries.length;

    this.selectors = new Selector[n];
    this.selectorProperties = new Property[n][];

    for (int i = 0; i < n; ++i) {
      Map.Entry<Selector, Property[]> entry = entries[i];
      this.selectors[i] = entry.getKey();
      this.selectorProperties[i] = entry.getValue();
    }
  }

  private Map.Entry<Selector, Property[]>[] getSelectorMapEntries() {
    int n = this.selectorMap.size();
    @SuppressWarnings({"unchecked", "rawtypes"})
      Map.Entry<Selector, Property[]>[] entries = new Map.Entry[n];
    this.selectorMap.entrySet().toArray(entries);
    if (n > 1) {
      Arrays.sort(entries, new Comparator<Map.Entry<Selector, Property[]>>() {
          public int compare(
            Map.Entry<Selector, Property[]> obj1,
            Map.Entry<Selector, Property[]> obj2) {
            return obj1.getKey().compareTo(obj2.getKey());
          }
        });
    }
    return entries;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    toString(buffer);
    return buffer.toString();
  }

  public void toString(StringBuilder buffer) {
    Map.Entry<Selector, Property[]>[] entries = getSelectorMapEntries();
    for (int i = 0; i < entries.length; ++i) {
      Map.Entry<Selector, Property[]> entry = entries[i];
      if (i > 0)
        buffer.append("\n\n");

      buffer.append(entry.getKey().toString());
      toString(entry.getValue(), buffer);
    }

    int n = this.listBlockMap.size();
    if (n > 0) {
      @SuppressWarnings({"unchecked", "rawtypes"})
        Map.Entry<ListBlock, Property[]>[] list = new Map.Entry[n];
      this.listBlockMap.entrySet().toArray(list);

      if (n > 1) {
        Arrays.sort(list, new Comparator<Map.Entry<ListBlock, Property[]>>() {
            public int compare(
              Map.Entry<ListBlock, Property[]> obj1,
              Map.Entry<ListBlock, Property[]> obj2) {
              return obj1.getKey().toString().compareTo(obj2.getKey().toString());
            }
          });
      }

      buffer.append("\n\n");

      for (int i = 0; i < n; ++i) {
        Map.Entry<ListBlock, Property[]> entry = list[i];
        if (i > 0)
          buffer.append("\n\n");

        buffer.append("@list ");
        buffer.append(entry.getKey().toString());
        toString(entry.getValue(), buffer);
      }
    }
  }

  private static void toString(Property[] properties, StringBuilder buffer) {
    buffer.append(" {\n");
    for (Property prop : properties) {
      buffer.append("    ");
      buffer.append(prop.toString());
      buffer.append(";\n");
    }
    buffer.append("}");
  }

  public Selector[] getSelectors() {
    return this.selectors;
  }

  /**
   * n is an index into the array returned by getSelectors.
   */
  public Property[] getSelectorProperties(int n) {
    return this.selectorProperties[n];
  }

  /**
   * Builds a temporary key and returns the stored array, or null when no block with exactly these
   * three values was recorded.
   */
  public Property[] getListBlockProperties(
    String id, String level, String lfo) {
    ListBlock listBlock = new ListBlock(id, level, lfo);
    return this.listBlockMap.get(listBlock);
  }

  public void error(URL source, int line, int column, String message) {
    int startOffset, stopOffset;

    if (line == 1)
      startOffset = 0;
    else
      startOffset = -1;

    stopOffset = -1;
    int lineCount = 1;
    for (int i = 0, n = this.styleSource.length(); i < n; ++i) {
      if (this.styleSource.charAt(i) == '\n') {
        ++lineCount;

        if (lineCount == line) {
          startOffset = i + 1;

        } else if (lineCount == line + 1) {
          stopOffset = i;
          break;
        }
      }
    }

    if (startOffset < 0)
      startOffset = 0;
    if (stopOffset < 0)
      stopOffset = this.styleSource.length();

    String lineText = this.styleSource.substring(startOffset, stopOffset);
    this.console.showMessage(
      Msg.msg("cssParseErrorNear", line, lineText.trim(), message),
      Console.MessageType.DEBUG);
  }

  public boolean beginPage(String name, String pseudo) {
    return false;
  }

  public boolean beginFontFace() {
    return false;
  }

  /**
   * Also discards selectors left over from a previous rule whose endRule saw no declarations.
   */
  public void beginRule() {
    selectorList.clear();
  }

  /**
   * Each collected selector gets the rule's declarations merged over what earlier rules gave it. A
   * rule with no declarations changes nothing.
   */
  public void endRule() {
    // Properties follow selectors.
    if (propertyList.size() > 0) {
      Property[] properties = new Property[propertyList.size()];
      propertyList.toArray(properties);
      propertyList.clear();

      for (Selector selector : selectorList) {
        Property[] oldProperties = selectorMap.get(selector);
        Property[] merged = mergeProperties(oldProperties, properties);
        selectorMap.put(selector, merged);
      }

      selectorList.clear();
    }
  }

  /**
   * Keeps the old declarations and, for each new one, drops the old entry with the same name
   * before appending, so a later rule wins. Example: old [color: red, margin: 0] with new [color:
   * blue] gives [margin: 0, color: blue].
   */
  private static Property[] mergeProperties(
    Property[] oldProperties, Property[] newProperties) {
    Property[] result;
    if (oldProperties == null) {
      result = newProperties;

    } else if (newProperties == null) {
      result = oldProperties;

    } else {
      ArrayList<Property> properties = new ArrayList<Property>();
      Collections.addAll(properties, oldProperties);

      for (Property newProp : newProperties) {
        Name name = newProp.name;

        for (int i = properties.size() - 1; i >= 0; --i) {
          if (properties.get(i).name == name) {
            properties.remove(i);
            break;
          }
        }

        properties.add(newProp);
      }

      result = new Property[properties.size()];
      properties.toArray(result);
    }

    return result;
  }

  /**
   * Keeps only selectors of one component: an optional unprefixed element name, with "*" meaning
   * none, plus at most one non-negated class or id part. Any other simple selector clears the
   * element name, and since no class or id is set then, the whole selector is dropped.
   */
  public void selector(SelectorComponent[] selectorComponents) {
    if (selectorComponents.length == 1) {
      SelectorComponent comp = selectorComponents[0];
      String elementName = null, className = null, id = null;

      TypeSelector type = comp.typeSelector;
      if (type != null && type.elementPrefix == null) {
        elementName = type.elementName;
        if (elementName != null && "*".equals(elementName))
          elementName = null;
      }

      SimpleSelector[] simpleSelectors = comp.simpleSelectors;
      if (simpleSelectors != null) {
        switch (simpleSelectors.length) {
        case 0:
          break;

        case 1:
          SimpleSelector simple = simpleSelectors[0];
          if (!simple.negated && simple instanceof AttributeSelector) {
            AttributeSelector attr = (AttributeSelector) simple;

            if (attr.prefix == null &&
                attr.name == null) {
              char c = attr.matcher.charAt(0);
              if ((c == '.' || c == '#') && attr.value != null) {
                if (c == '#')
                  id = attr.value;
                else
                  className = attr.value;
              } else
                elementName = null;
            } else
              elementName = null;
          } else
            elementName = null;
          break;

        default:
          elementName = null;
          break;
        }
      }

      // Element names are placed in the XHTML namespace, so matches compares them against XHTML
      // elements.
      if (elementName != null || className != null || id != null) {
        Name name = (elementName == null ? null :
          Name.get(Namespace.XHTML, elementName));
        selectorList.add(new Selector(name, className, id));
      }
    }
  }

  public void beginProperties() {
    propertyList.clear();
  }

  /**
   * When the shorthand handler returns false, the property is stored as written. An earlier
   * declaration of the same name in this block is removed first, so the last one wins.
   */
  public void property(
    String propertyName, ValueComponent[] values, boolean important) {
    if (!shorthand.property(propertyName, values, important)) {
      Name name = Name.get(Constants.STYLE_NAMESPACE, propertyName);

      for (int i = 0, n = propertyList.size(); i < n; ++i) {
        if (propertyList.get(i).name == name) {
          propertyList.remove(i);
          break;
        }
      }

      String value = ValueComponent.toString(values);
      propertyList.add(new Property(name, value));
    }
  }

  /**
   * The third value, named type here, becomes the key's lfo field.
   */
  public boolean beginList(String id, String level, String type) {
    this.listBlock = new ListBlock(id, level, type);
    return true;
  }

  public void endList() {
    if (this.listBlock != null) {
      // Properties follow @list.
      if (propertyList.size() > 0) {
        Property[] properties = new Property[propertyList.size()];
        propertyList.toArray(properties);
        propertyList.clear();

        listBlockMap.put(this.listBlock, properties);
      }

      this.listBlock = null;
    }
  }
}
