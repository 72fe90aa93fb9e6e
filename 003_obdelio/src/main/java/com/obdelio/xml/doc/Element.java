/*
 * Represents an XML element in a tree, with a name, a table of attributes keyed by Name, and
 * children linked through first/next/previous from Tree. While the element is attached to a
 * document, attribute changes are reported to that document as events, and renaming is refused.
 * Helpers sort children so that comments and processing instructions count as non-content, read or
 * replace text, and parse attribute strings into typed values, falling back to a default.
 * Namespace prefixes are resolved through a document-wide map property when one exists; otherwise
 * the declared-prefix properties of this element and its ancestors are searched.
 */
package com.obdelio.xml.doc;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class Element extends Tree implements NamespacePrefixMap
{
   public Element(Name name)
   {
      this.name = name;
   }

   /**
    * Deep copy: properties go through copyProperties, the attribute table is cloned rather than
    * shared, and each child is copied recursively and appended, so the whole subtree is
    * duplicated. The new element has no document until it is attached somewhere.
    */
   public Node copy()
   {
      Element elem = new Element(name);

      copyProperties(elem);

      if (attributes != null)
         elem.attributes = (IdentityLinearHashtable) attributes.clone();

      Node node = first;
      while (node != null)
      {
         elem.appendChild(node.copy());
         node = node.next;
      }

      return elem;
   }

   public Type getType()
   {
      return Type.ELEMENT;
   }

   public Document getDocument()
   {
      return document;
   }

   /**
    * A non-null document means the element is attached, so renaming is allowed only on detached
    * elements.
    */
   public void setName(Name name)
   {
      if (document != null)
      {
         throw new IllegalStateException("cannot change" +
            " the name of an element attached to the document tree");
      }

      this.name = name;
   }

   public Name getName()
   {
      return name;
   }

   public Namespace getNamespace()
   {
      return name.namespace;
   }

   public String getLocalName()
   {
      return name.localPart;
   }

   /**
    * Returns the previous value, or null. The table is created on the first put. An event fires
    * only while attached: ATTRIBUTE_ADDED when there was no previous value, ATTRIBUTE_CHANGED when
    * the old value differs. Putting "a" twice fires nothing the second time; then putting "b"
    * fires CHANGED with old "a".
    */
   public String putAttribute(Name name, String value)
   {
      if (attributes == null)
         attributes = new IdentityLinearHashtable<Name,String>();

      String oldValue = attributes.put(name, value);
      if (oldValue == null)
      {
         if (document != null)
         {
            document.fireAttributeChanged(this,
                                          DocumentEvent.Type.ATTRIBUTE_ADDED,
                                          name, null, value);
         }
      }
      else if (!value.equals(oldValue))
      {
         if (document != null)
         {
            document.fireAttributeChanged(this,
                                          DocumentEvent.Type.ATTRIBUTE_CHANGED,
                                          name, oldValue, value);
         }
      }

      return oldValue;
   }

   public String removeAttribute(Name name)
   {
      if (attributes == null)
         return null;

      String value = attributes.remove(name);
      // Dropping the emptied table keeps the rule that attributes is null whenever there are none,
      // which every reader checks first.
      if (attributes.size() == 0)
         attributes = null;

      // A REMOVED event fires only when a value actually existed.
      if (value != null && document != null)
      {
         document.fireAttributeChanged(this,
                                       DocumentEvent.Type.ATTRIBUTE_REMOVED,
                                       name, value, null);
      }

      return value;
   }

   public void removeAllAttributes()
   {
      if (attributes == null)
         return;

      // Keys are snapshotted first because each removeAttribute call changes the table and may
      // null it out, so the live table cannot be walked. Each removal fires its own event.
      Name[] names = new Name[attributes.size()];
      attributes.copyKeysInto(names);

      for (int i = 0; i < names.length; ++i)
         removeAttribute(names[i]);
   }

   public boolean hasAttribute(Name name)
   {
      return (attributes == null ? false : attributes.get(name) != null);
   }

   public String getAttribute(Name name)
   {
      return (attributes == null ? null : attributes.get(name));
   }

   /**
    * Searches this element, then each ancestor in turn, and returns the first value found. The
    * walk stops at a null parent or at the first parent that is not an element, such as a
    * document.
    */
   public String lookupAttribute(Name name)
   {
      Tree tree = this;

      for (;;)
      {
         Element e = (Element) tree;
         String value = e.getAttribute(name);
         if (value != null)
            return value;

         tree = tree.getParent();
         if (tree == null || tree.getType() != Type.ELEMENT)
            return null;
      }
   }

   public int getAttributeCount()
   {
      return (attributes == null ? 0 : attributes.size());
   }

   /**
    * Builds a new Attribute for each entry, in table iteration order. A shared empty array is
    * returned when there are none.
    */
   public Attribute[] getAllAttributes()
   {
      if (attributes == null)
         return NO_ATTRIBUTES;

      Attribute[] attrs = new Attribute[attributes.size()];

      int i = 0;
      Iterator iter = attributes.entries();
      while (iter.hasNext())
      {
         KeyValuePair pair = (KeyValuePair) iter.next();
         attrs[i++] = new Attribute(this, (Name) pair.key, (String) pair.value);
      }

      return attrs;
   }

   private static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

   public Iterator<Attribute> getAttributes()
   {
      return getAttributes(false);
   }

   /**
    * When copyAttributes is false, the iterator hands back the same Attribute object on every
    * next(), overwriting the previous one. Pass true if the returned attributes are kept beyond
    * one step.
    */
   public Iterator<Attribute> getAttributes(boolean copyAttributes)
   {
      if (attributes == null)
         return NO_ATTRIBUTE_ITERATOR;
      else
         return new AttributeIterator(this, attributes, copyAttributes);
   }

   /**
    * A stateless empty iterator, shared by all elements that have no attributes.
    */
   private static final class NoAttributeIterator
      implements Iterator<Attribute>
   {
      public boolean hasNext()
      {
         return false;
      }

      public Attribute next()
      {
         throw new NoSuchElementException();
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }

   private static final NoAttributeIterator NO_ATTRIBUTE_ITERATOR =
      new NoAttributeIterator();

   private static final class AttributeIterator
      implements Iterator<Attribute>
   {
      public AttributeIterator(Element element,
         IdentityLinearHashtable<Name,String> attributes, boolean copyAttributes)
      {
         this.element = element;
         this.pairs = attributes.entries();
         this.copyAttributes = copyAttributes;
      }

      public boolean hasNext()
      {
         return pairs.hasNext();
      }

      public Attribute next()
      {
         KeyValuePair<Name,String> pair = pairs.next();

         // The single attr object is refilled in place. copy() gives an independent snapshot when
         // the caller asked for one.
         attr.element = element;
         attr.name = pair.key;
         attr.value = pair.value;

         return (copyAttributes ? attr.copy() : attr);
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }

      private Element element;
      private Iterator<KeyValuePair<Name,String>> pairs;
      private boolean copyAttributes;
      private Attribute attr = new Attribute();
   }

   /**
    * True when there are no children or when every child is a comment or processing instruction.
    * Any text node, even whitespace, counts as content.
    */
   public boolean hasNoContent()
   {
      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
            break;

         default:
            return false;
         }
      }

      return true;
   }

   public int getContentChildCount()
   {
      int count = 0;

      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
            break;

         default:
            ++count;
            break;
         }
      }

      return count;
   }

   public Node getFirstContentChild()
   {
      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
            break;

         default:
            return node;
         }
      }

      return null;
   }

   /**
    * Walks backward from the last child via previous links, skipping comments and processing
    * instructions.
    */
   public Node getLastContentChild()
   {
      for (Node node = getLastChild(); node != null; node = node.previous)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
            break;

         default:
            return node;
         }
      }

      return null;
   }

   /**
    * Any child that is not a comment, processing instruction or text is treated as an element
    * here. The casts in the following methods rely on the same assumption.
    */
   public boolean hasChildElements()
   {
      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
         case TEXT:
            break;

         default:
            return true;
         }
      }

      return false;
   }

   public int getChildElementCount()
   {
      int count = 0;

      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
         case TEXT:
            break;

         default:
            ++count;
            break;
         }
      }

      return count;
   }

   /**
    * The index is zero-based and counts only element children. With children text, A, comment, B,
    * index 1 returns B. Out-of-range indexes, including negative ones, return null.
    */
   public Element getChildElement(int elementIndex)
   {
      int count = 0;

      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
         case TEXT:
            break;

         default:
            if (count == elementIndex)
               return (Element) node;

            ++count;
            break;
         }
      }

      return null;
   }

   /**
    * Compares by identity and returns -1 when the argument is not an element child of this one.
    */
   public int indexOfChildElement(Element element)
   {
      int elementIndex = 0;

      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
         case TEXT:
            break;

         default:
            if (node == element)
               return elementIndex;

            ++elementIndex;
            break;
         }
      }

      return -1;
   }

   public Element[] getChildElements()
   {
      // First pass counts the elements so the array can be sized exactly. The second pass fills
      // it.
      int count = getChildElementCount();
      if (count == 0)
         return NO_ELEMENTS;

      Element[] elements = new Element[count];

      int i = 0;
      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
         case TEXT:
            break;

         default:
            elements[i++] = (Element) node;
            break;
         }
      }

      return elements;
   }

   private static final Element[] NO_ELEMENTS = new Element[0];

   public Element getFirstChildElement()
   {
      for (Node node = first; node != null; node = node.next)
      {
         if (node.getType() == Type.ELEMENT)
            return (Element) node;
      }

      return null;
   }

   public Element getLastChildElement()
   {
      for (Node node = getLastChild(); node != null; node = node.previous)
      {
         if (node.getType() == Type.ELEMENT)
            return (Element) node;
      }

      return null;
   }

   /**
    * Concatenates the direct text children only. Returns null as soon as a child element is seen,
    * so mixed content (null) can be told apart from no text at all (empty string).
    */
   public String getText()
   {
      StringBuilder buf = new StringBuilder();

      for (Node node = first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case COMMENT:
         case PROCESSING_INSTRUCTION:
            break;

         case TEXT:
            buf.append(((Text) node).getTextChars());
            break;

         default:
            return null;
         }
      }

      return buf.toString();
   }

   /**
    * Returns false without changing anything if there is any child element.
    */
   public boolean setText(String text)
   {
      for (Node node = first; node != null; node = node.next)
      {
         if (node.getType() == Type.ELEMENT)
            return false;
      }

      boolean textNodeFound = false;

      // The first text node receives the new text and later text nodes are removed, while comments
      // and processing instructions stay. If no text node exists, none is created and false is
      // returned.
      Node node = first;
      while (node != null)
      {
         // The successor is read before the current node can be removed, so the walk does not
         // depend on the links of a detached node.
         Node next = node.next;

         if (node.getType() == Type.TEXT)
         {
            Text textNode = (Text) node;

            if (!textNodeFound)
            {
               textNodeFound = true;

               // beginEdit is called only when the first text node is found, and it is matched by
               // the textNodeFound check before endEdit below.
               if (document != null)
                  document.beginEdit();
               textNode.setText(text);
            }
            else
            {
               removeChild(textNode);
            }
         }

         node = next;
      }

      if (textNodeFound && document != null)
         document.endEdit();

      return textNodeFound;
   }

   /**
    * Unlike setText, this removes every child, including elements and comments, then appends one
    * new Text node. All of it is bracketed as one edit while attached.
    */
   public void forceText(String text)
   {
      if (document != null)
         document.beginEdit();

      Node node = first;
      while (node != null)
      {
         Node next = node.next;
         removeChild(node);
         node = next;
      }

      appendChild(new Text(text));

      if (document != null)
         document.endEdit();
   }

   /**
    * Collects text depth-first and truncates it to maxLength, then collapses whitespace, so the
    * result may be shorter than maxLength. Returns null when no text was found. Example: for
    * <p>Hello<b>big</b>world</p> the buffer becomes "Hello bigworld", because a space goes only
    * before each nested element.
    */
   public String getDescription(int maxLength)
   {
      StringBuilder buf = new StringBuilder();

      getDescription(this, maxLength, buf);

      String description = null;

      if (buf.length() != 0)
         description = XMLText.collapseWhiteSpace(buf.toString());

      return description;
   }

   /**
    * Returns false once the limit is reached, so every level of recursion stops at once.
    */
   private static boolean getDescription(Element elem, int maxLength,
      StringBuilder buf)
   {
      for (Node node = elem.first; node != null; node = node.next)
      {
         switch (node.getType())
         {
         case TEXT:
            buf.append(((Text) node).getTextChars());
            if (buf.length() >= maxLength)
            {
               buf.setLength(maxLength);
               return false;
            }
            break;

         case ELEMENT:
            buf.append(' ');
            if (!getDescription((Element) node, maxLength, buf))
               return false;
            break;
         }
      }

      return true;
   }

   public int getIntAttribute(Name attr, int defaultValue)
   {
      return getIntAttribute(attr, Integer.MIN_VALUE, Integer.MAX_VALUE,
                             defaultValue);
   }

   /**
    * The result is the trimmed, parsed attribute when it lies within the inclusive range
    * [minValue, maxValue]. Otherwise, or when the attribute is missing or unparsable, defaultValue
    * is returned. For example " 42 " with range 0..10 yields the default.
    */
   public int getIntAttribute(Name attr, int minValue, int maxValue,
      int defaultValue)
   {
      int value = defaultValue;

      String str = getAttribute(attr);
      if (str != null)
      {
         try
         {
            value = Integer.parseInt(str.trim());

            if (value >= minValue && value <= maxValue)
            {
               // ok;
            }
            else
            {
               value = defaultValue;
            }
         }
         catch (NumberFormatException e)
         {
            // ignore.
         }
      }

      return value;
   }

   public double getDoubleAttribute(Name attr, double defaultValue)
   {
      return getDoubleAttribute(attr, -Double.MAX_VALUE, Double.MAX_VALUE,
                                defaultValue);
   }

   /**
    * NaN fails both comparisons and falls back to the default. With the defaults used by the
    * two-argument overload, "Infinity" also falls back, because it exceeds Double.MAX_VALUE.
    */
   public double getDoubleAttribute(Name attr,
      double minValue, double maxValue, double defaultValue)
   {
      double value = defaultValue;

      String str = getAttribute(attr);
      if (str != null)
      {
         try
         {
            value = Double.parseDouble(str.trim());

            if (value >= minValue && value <= maxValue)
            {
               // ok.
            }
            else
            {
               value = defaultValue;
            }
         }
         catch (NumberFormatException e)
         {
            // ignore.
         }
      }

      return value;
   }

   /**
    * Only the exact strings "true" and "false" after trimming are recognized. Values such as
    * "TRUE" or "1" yield the default.
    */
   public boolean getBooleanAttribute(Name attr, boolean defaultValue)
   {
      boolean value = defaultValue;

      String str = getAttribute(attr);
      if (str != null)
      {
         String s = str.trim();
         if (s.equals("true"))
            value = true;
         else if (s.equals("false"))
            value = false;
      }

      return value;
   }

   /**
    * Whitespace is collapsed, but the value is not otherwise checked.
    */
   public String getTokenAttribute(Name attr, String defaultValue)
   {
      String value = null;
      String str = getAttribute(attr);

      if (str != null)
         value = XMLText.collapseWhiteSpace(str);
      else
         value = defaultValue;

      return value;
   }

   /**
    * Whitespace is collapsed first, and the default is returned if the result fails the NMTOKEN
    * check.
    */
   public String getNmtokenAttribute(Name attr, String defaultValue)
   {
      String value = null;
      String str = getAttribute(attr);

      if (str != null)
      {
         value = XMLText.collapseWhiteSpace(str);
         if (!XMLText.isNmtoken(value))
            value = defaultValue;
      }
      else
      {
         value = defaultValue;
      }

      return value;
   }

   /**
    * The default is used only when the attribute is missing. A present value is always split, even
    * if it is empty.
    */
   public String[] getListAttribute(Name attr, String[] defaultValue)
   {
      String[] value = defaultValue;

      String str = getAttribute(attr);
      if (str != null)
         value = XMLText.splitList(str);

      return value;
   }

   /**
    * The java.net.URI constructor is used only to check the syntax. The trimmed string is
    * returned, not a URI object.
    */
   public String getAnyURIAttribute(Name attr, String defaultValue)
   {
      String value = null;
      String str = getAttribute(attr);

      if (str != null)
      {
         value = str.trim();

         try
         {
            new URI(value);
         }
         catch (URISyntaxException e)
         {
            value = defaultValue;
         }
      }
      else
      {
         value = defaultValue;
      }

      return value;
   }

   public Name name()
   {
      return name;
   }

   public NamespacePrefixMap namespacePrefixMap()
   {
      return this;
   }

   public String attributeValue(Name name)
   {
      return getAttribute(name);
   }

   /**
    * Unlike getAttributes(), each next() creates a new Attribute, so returned items can be kept.
    */
   public Iterator<XNode> attributes()
   {
      if (attributes == null)
         return NO_ATTRIBUTE_ITERATOR2;
      else
         return new AttributeIterator2(this, attributes);
   }

   private static final class NoAttributeIterator2
      implements Iterator<XNode>
   {
      public boolean hasNext()
      {
         return false;
      }

      public XNode next()
      {
         throw new NoSuchElementException();
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }
   }

   private static final NoAttributeIterator2 NO_ATTRIBUTE_ITERATOR2 =
      new NoAttributeIterator2();

   private static final class AttributeIterator2
      implements Iterator<XNode>
   {
      public AttributeIterator2(Element element,
         IdentityLinearHashtable<Name,String> attributes)
      {
         this.element = element;
         this.pairs = attributes.entries();
      }

      public boolean hasNext()
      {
         return pairs.hasNext();
      }

      public XNode next()
      {
         KeyValuePair<Name,String> pair = pairs.next();
         return new Attribute(element, pair.key, pair.value);
      }

      public void remove()
      {
         throw new UnsupportedOperationException();
      }

      private Element element;
      private Iterator<KeyValuePair<Name,String>> pairs;
   }

   /**
    * A document-wide prefix map property, when present, takes precedence.
    */
   public Namespace prefixToNamespace(String prefix)
   {
      NamespacePrefixMap prefixMap;

      if (document != null &&
          (prefixMap = (NamespacePrefixMap)
            document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY))
             != null)
      {
         return prefixMap.prefixToNamespace(prefix);
      }

      // The walk goes from this node up through every parent, whatever its type. The nearest
      // declaration of the prefix wins, so inner declarations shadow outer ones. The "xml" prefix
      // is resolved to Namespace.XML only if nothing declares it.
      Tree t = this;
      do
      {
         PrefixEntry[] declaredPrefixes = (PrefixEntry[]) t.
            getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

         if (declaredPrefixes != null)
         {
            for (int i = 0, count = declaredPrefixes.length; i < count; ++i)
            {
               if (prefix.equals(declaredPrefixes[i].prefix))
                  return declaredPrefixes[i].namespace;
            }
         }

         t = t.getParent();
      } while (t != null);

      if ("xml".equals(prefix))
         return Namespace.XML;
      else
         return null;
   }

   /**
    * Namespaces are compared by identity. Prefixes are collected from the innermost scope outward,
    * so the closest ones come first. Returns null when none match, except for the XML namespace.
    */
   public String[] namespaceToPrefixes(Namespace namespace)
   {
      NamespacePrefixMap prefixMap;

      if (document != null &&
          (prefixMap = (NamespacePrefixMap)
            document.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY))
             != null)
      {
         return prefixMap.namespaceToPrefixes(namespace);
      }

      String[] prefixes = null;

      // Holds every prefix seen in inner scopes, so that an outer binding of the same prefix is
      // skipped as shadowed. Example: child declares a->N2 and parent declares a->N1 and b->N1;
      // asking for N1 gives only "b".
      LinearHashtable ht = null;

      Tree t = this;
      do
      {
         PrefixEntry[] declaredPrefixes = (PrefixEntry[]) t.
            getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

         if (declaredPrefixes != null)
         {
            if (ht == null)
               ht = new LinearHashtable<String,String>();

            for (PrefixEntry pe : declaredPrefixes)
            {
               Namespace pfxNamespace = pe.namespace;
               String pfx = pe.prefix;

               // Report each prefix once only.
               // Report the closest prefix.
               if (namespace == pfxNamespace && !ht.containsKey(pfx))
               {
                  if (prefixes == null)
                     prefixes = new String[] {pfx};
                  else
                     prefixes = StringList.append(prefixes, pfx);
               }

               // pfx bound to pfxNamespace in enclosed scope.
               ht.put(pfx, pfx);
            }
         }

         t = t.getParent();
      } while (t != null);

      if (prefixes == null && namespace == Namespace.XML)
         return NamespacePrefixMap.XML_PREFIXES;
      else
         return prefixes;
   }

   // Overrides Tree.setDocument()
   void setDocument(Document document, boolean resetData, int listenerCount)
   {
      // Tree is updated first, then the reference is cached here. This field is what gates event
      // firing, setName and beginEdit/endEdit.
      super.setDocument(document, resetData, listenerCount);
      this.document = document;
   }

   // -----------------------------------------------------------------

   private Name name;

   /**
    * Null whenever the element has no attributes. putAttribute creates the table lazily and
    * removeAttribute drops it when it empties.
    */
   private IdentityLinearHashtable<Name,String> attributes;

   /**
    * Non-null exactly while attached. It is assigned only through setDocument.
    */
   private Document document;
}
