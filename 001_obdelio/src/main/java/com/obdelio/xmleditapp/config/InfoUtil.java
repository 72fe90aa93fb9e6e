/*
 * Reads and writes the XML pieces of the editor's configuration: objects built by reflection from
 * a class name plus the property elements that follow it, key/value parameter lists, keyboard
 * modifier masks, menus and tool bars as CommandMenuSpec trees, and command elements. The parse
 * methods report problems by appending to a caller-supplied List<LoadError> and signal failure
 * with null, false or -1 instead of throwing, so callers must check the result. Each save method
 * writes the same shape its matching parse method reads, appending new elements to a given parent.
 * Menu parsing recurses through nested menus; includeMenu first finds a named menu among the
 * siblings of the including element's parent and then parses it with the same LoadContext, whose
 * configuration name replaces $c in command names.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.control.CommandItemSpec;
import com.obdelio.xmledit.control.CommandMenuSpec;

import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helper utilities for XMLEditApp configuration classes.
 **/
final class InfoUtil implements Constants
{
   /**
    * Returns an expanded name.
    *
    * <p>This method replaces occurrences of $c with the name of the
    * current configuration in which <code>elem</code> is found.
    **/
   public static String getExpandedName(Element elem, Name attrName,
      LoadContext ctx)
   {
      String name = elem.getTokenAttribute(attrName, null);

      // An empty attribute is folded into null so callers test only for null; for example
      // command="" makes parseMenuItem report a missing command.
      if (name != null && name.length() == 0)
         name = null;

      // Every occurrence of $c is replaced: "$c.save" in a configuration named "xhtml" becomes
      // "xhtml.save". If ctx has no configuration, or it has no name, the $c stays in the result
      // unchanged.
      if (name != null && name.indexOf("$c") >= 0) {
         String configName = null;

         if (ctx.config != null)
            configName = ctx.config.getName();

         if (configName != null)
            name = StringUtil.replaceAll(name, "$c", configName);
      }

      return name;
   }

   // <property> /////////////////////////////////////////////////////////

   public static final Name PROPERTY_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "property");

   /**
    * Attributes of the property element read by evalProperty; the property name comes from
    * NAME_ATTRIBUTE.
    */
   public static final Name TYPE_ATTRIBUTE = Name.get(Namespace.NONE, "type");
   public static final Name VALUE_ATTRIBUTE =
      Name.get(Namespace.NONE, "value");

   // <?>
   /**
    * Parses an <xi>xmleditApp/?</xi> element.
    * <p>Creates an instance (invoked with optional <var>args</var>) and
    * optionally
    * parses its <xi>properties</xi> (if <var>parseProperties</var> true and
    * if <var>elem</var> is immediately followed with <xi>property</xi> elements
    * with <tt>configuration</tt> namespace).
    *
    * @param required if true, parsing properties stops at the first
    * following element which is not a <xi>property</xi>; otherwise such an
    * element is reported as an error.
    **/
   @SuppressWarnings("unchecked")
   public static <T> T parseInstance(Element elem, boolean parseProperties,
      boolean required, Object[] args, Class<T> requiredClass,
      List<LoadError> errors)
   {
      // Stays null until a constructor succeeds; every failure path below returns null before obj
      // is used.
      Object obj = null;

      // //

      String className = elem.getText();

      // A class name that is only whitespace counts as missing.
      if (className != null) {
         className = className.trim();

         if (className.length() == 0)
            className = null;
      }

      if (className == null) {
         LoadError.add(errors, elem, "invalidElement", elem.getLocalName());
         return null;
      }

      // //

      String errorDetails = null;

      try {
         Class<?> klass = Class.forName(className);

         int nargs;

         // With no arguments the class's declared no-argument constructor is used.
         if (args == null || (nargs = args.length) == 0) {
            obj = klass.getDeclaredConstructor().newInstance();
         } else {
            // Parameter types come from the runtime classes of the arguments, so getConstructor
            // needs a public constructor declared with exactly those classes; one declared with a
            // supertype, interface or primitive parameter is not matched. Every argument must be
            // non-null, or getClass throws and the catch below turns that into an error.
            Class<?>[] argTypes = new Class<?>[nargs];

            for (int i = 0; i < nargs; ++i)
               argTypes[i] = args[i].getClass();

            Constructor<?> ctor = klass.getConstructor(argTypes);
            obj = ctor.newInstance(args);
         }

         // The cast is only a type check; its ClassCastException is reported as unexpectedInstance
         // with the required class name.
         if (requiredClass != null)
            requiredClass.cast(obj); // Throws CCE.
      } catch (ClassCastException ex) {
         errorDetails = Msg.msg("unexpectedInstance", requiredClass.getName());
      } catch (Throwable ex) {
         // Any other failure, such as a class not found, no matching constructor or a throwing
         // constructor, is reduced to a reason string.
         errorDetails = ThrowableUtil.reason(ex);
      }

      // Both failure kinds are logged as invalidElement2 with the element's local name and the
      // detail.
      if (errorDetails != null) {
         LoadError.add(errors, elem, "invalidElement2", elem.getLocalName(),
            errorDetails);
         return null;
      }

      // //

      if (parseProperties) {
         // The parent is used only to name it in the error logged below.
         Element root = elem.getParentElement();
         // Scanning starts at the next sibling and skips text, comments and other non-element
         // nodes; property elements are applied one by one in document order.
         Node node = elem.getNextSibling();

         while (node != null) {
            if (node.getType() == Node.Type.ELEMENT) {
               Element propertyElem = (Element)node;
               Name typeName = propertyElem.getName();

               // Names are compared by reference against the constant, as everywhere in this
               // class.
               if (typeName == PROPERTY_ELEMENT) {
                  // One failing property abandons the whole instance; evalProperty has already
                  // logged why.
                  if (!evalProperty(propertyElem, obj, errors))
                     return null;
               } else {
                  // <?> is followed with an element that does not
                  // belong to this <?> element.

                  if (required)
                     return (T) obj;

                  // With required false, any non-property element after the class element is an
                  // error, logged against elem but naming the parent element.
                  LoadError.add(errors, elem, "invalidElement",
                     root.getLocalName());
                  return null;
               }
            }

            node = node.getNextSibling();
         }
      }

      // Reached when the siblings run out, or at once when parseProperties is false.
      return (T) obj;
   }

   /**
    * Applies one property element to obj by calling its public setter; returns false after logging
    * when the name, type or value attribute is missing, the value cannot be converted, the setter
    * is not found, or the setter throws.
    */
   private static boolean evalProperty(Element propertyElem, Object obj,
      List<LoadError> errors)
   {
      String propName = propertyElem.getNmtokenAttribute(NAME_ATTRIBUTE, null);

      if (propName == null) {
         LoadError.add(errors, propertyElem, "missingAttribute", "name");
         return false;
      }

      // //

      String propType =
         propertyElem.getNmtokenAttribute(TYPE_ATTRIBUTE, null);

      if (propType == null) {
         LoadError.add(errors, propertyElem, "missingAttribute", "type");
         return false;
      }

      // //

      String value = propertyElem.getAttribute(VALUE_ATTRIBUTE);

      if (value == null) {
         LoadError.add(errors, propertyElem, "missingAttribute", "value");
         return false;
      }

      // Trimming applies to every type, so " 12 " parses as int 12 and String properties also lose
      // their surrounding spaces.
      value = value.trim();

      // //

      Class<?>[] argTypes = new Class<?>[1];
      // A null arg means not yet converted; a bad literal leaves it null rather than failing right
      // away.
      Object arg = null;

      // Conversion exceptions are swallowed here so the constant lookup below still gets a chance.
      try {
         // First let's handle literal values of the built-in Java types.

         if ("boolean".equals(propType)) {
            // Only exact "true" and "false" are literals; "TRUE" or "yes" leave arg null and fall
            // through to the constant lookup.
            argTypes[0] = Boolean.TYPE;

            if ("true".equals(value))
               arg = Boolean.TRUE;
            else if ("false".equals(value))
               arg = Boolean.FALSE;
         } else if ("byte".equals(propType)) {
            argTypes[0] = Byte.TYPE;
            // valueOf throws NumberFormatException on malformed or out-of-range text, such as
            // "300" for byte, which leaves arg null.
            arg = Byte.valueOf(value);
         } else if ("char".equals(propType)) {
            argTypes[0] = Character.TYPE;

            // A char value must be exactly one character after trimming.
            if (value.length() == 1)
               arg = value.charAt(0);
         } else if ("short".equals(propType)) {
            argTypes[0] = Short.TYPE;
            arg = Short.valueOf(value);
         } else if ("int".equals(propType)) {
            argTypes[0] = Integer.TYPE;
            arg = Integer.valueOf(value);
         } else if ("long".equals(propType)) {
            argTypes[0] = Long.TYPE;
            arg = Long.valueOf(value);
         } else if ("float".equals(propType)) {
            argTypes[0] = Float.TYPE;
            arg = Float.valueOf(value);
         } else if ("double".equals(propType)) {
            argTypes[0] = Double.TYPE;
            arg = Double.valueOf(value);
         } else if ("String".equals(propType)) {
            argTypes[0] = String.class;
            arg = value;
         } else if ("URL".equals(propType)) {
            argTypes[0] = java.net.URL.class;
            // The URL is resolved through the catalogs against this property element's base URL; a
            // malformed reference throws and is swallowed above.
            arg = XMLCatalogs.resolveURI(value, propertyElem.getBaseURL());
         }
      } catch (Exception ex) {
         // Invalid literal value for built-in type.
      }

      // Fallback: value names a public static final field of obj's class (inherited ones included)
      // whose type is exactly argTypes[0]. With type="int" value="LEFT", a static final int LEFT
      // is read. An unknown type name leaves argTypes[0] null, which no field type equals, so it
      // always ends in notAValue.
      if (arg == null) {
         // Then let's see whether value specifies the name of a constant
         // defined in obj.getClass() and the type of said constant is
         // propType.

         Field field = null;

         try {
            field = obj.getClass().getField(value);

            int flags = field.getModifiers();

            if (Modifier.isStatic(flags) &&
                Modifier.isFinal(flags) &&
                field.getType() == argTypes[0])
            {
               // A null receiver is valid because the field is static; primitive values come back
               // boxed.
               arg = field.get(null);
            }
         } catch (Exception ex) {
            // No such constant.
         }
      }

      if (arg == null) {
         LoadError.add(errors, propertyElem, "invalidElement2", "property",
            Msg.msg("notAValue", value, propType));
         return false;
      }

      // //

      String methodName = "set" + StringUtil.capitalize(propName);
      // The setter is "set" plus the capitalized property name, so name="lineWidth" type="int"
      // looks up setLineWidth(int). getMethod finds only public methods, inherited ones included,
      // whose parameter exactly matches argTypes, so a setter taking Integer does not match type
      // "int".
      Method setter = null;

      try {
         setter = obj.getClass().getMethod(methodName, argTypes);
      } catch (Exception ex) {
         // java.lang.SecurityException.
         // java.lang.NoSuchMethodException.

         LoadError.add(errors, propertyElem, "invalidElement2", "property",
            Msg.msg("methodNotFound", methodSignature(obj, methodName,
                                                      propType),
               ThrowableUtil.reason(ex)));
         return false;
      }

      // //

      try {
         // invoke unboxes arg for primitive parameters.
         setter.invoke(obj, new Object[] {arg});
      } catch (Exception ex) {
         // java.lang.IllegalAccessException.
         // java.lang.IllegalArgumentException.
         // java.lang.reflect.InvocationTargetException.

         Throwable target = ex;

         // The setter's own exception is unwrapped so the message states its reason rather than
         // the reflective wrapper's.
         if (ex instanceof InvocationTargetException)
            target = ((InvocationTargetException)ex).getCause();

         LoadError.add(errors, propertyElem, "invalidElement2", "property",
            Msg.msg("cannotInvokeMethod", methodSignature(obj, methodName,
                                                          propType),
               ThrowableUtil.reason(target)));
         return false;
      }

      return true;
   }

   /**
    * Builds text such as "com.example.Box.setWidth(int)" for error messages, using the type
    * exactly as written in the property element.
    */
   private static String methodSignature(Object obj, String methodName,
      String propType)
   {
      StringBuilder buf = new StringBuilder();

      buf.append(obj.getClass().getName());
      buf.append('.');
      buf.append(methodName);
      buf.append('(');
      buf.append(propType);
      buf.append(')');

      return buf.toString();
   }

   // class

   public static void saveInstance(Object obj, Element elem)
   {
      // Writes the counterpart of the class name text that parseInstance reads; only the class
      // name is recorded, no properties.
      Element cls = new Element(CLASS_ELEMENT);
      elem.appendChild(cls);

      cls.appendChild(new com.obdelio.xml.doc.Text(obj.getClass().getName()));
   }

   // <parameter>
   // <parameterGroup>

   public static final Name PARAMETER_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "parameter");
   public static final Name PARAMETER_GROUP_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "parameterGroup");

   /**
    * With url="true" on a parameter, its text is resolved as a URL by parseParameters.
    */
   public static final Name URL_ATTRIBUTE = Name.get(Namespace.NONE, "url");

   // Returns null or {key, value, ...}. Value is null if a <parameterGroup>
   // element is found. Pattern: <parameter name="key" ...>value</parameter>
   // | <parameterGroup name="key">...</parameterGroup>.
   public static String[] parseParameters(Element elem)
   {
      // No solitary element is allowed, so any child other than parameter or parameterGroup makes
      // the result null.
      return parseParameters(elem, null, null);
   }

   // Pattern: <parameter name="key" ...>value</parameter>
   // | <parameterGroup name="key">...</parameterGroup>|<solitaryElemName>.
   public static String[] parseParameters(Element elem, Name solitaryElemName,
      Element[] firstSolitaryElemOut)
   {
      // Holds keys and values alternately, so the result always has an even length; duplicate keys
      // are kept in document order.
      ArrayList<String> params = new ArrayList<String>();

      // Only direct children are scanned; non-element nodes are ignored.
      Node node = elem.getFirstChild();

      while (node != null) {
         if (node.getType() == Node.Type.ELEMENT) {
            Element paramElem = (Element)node;
            Name name = paramElem.getName();

            if (name == PARAMETER_ELEMENT || name == PARAMETER_GROUP_ELEMENT) {
               // A missing or empty name aborts the whole parse with null; nothing is logged here.
               String key = paramElem.getTokenAttribute(NAME_ATTRIBUTE, null);

               if (key == null || key.length() == 0)
                  return null;

               String value = null;

               if (name == PARAMETER_ELEMENT) {
                  // Only parameter elements read text; a parameterGroup keeps value null, which
                  // marks it as a group, and its content is ignored.
                  value = paramElem.getText();

                  if (value == null)
                     return null;

                  // The value is trimmed and resolved against the element's base URL; with no
                  // catalog mapping, "img/a.png" under base "file:/conf/x.xml" becomes
                  // "file:/conf/img/a.png". A malformed reference keeps the trimmed text.
                  if (paramElem.getBooleanAttribute(URL_ATTRIBUTE, false)) {
                     value = value.trim();

                     if (value.length() > 0) {
                        // Base URL is this element's base URL.

                        try {
                           value =
                              XMLCatalogs.resolveURI(value, paramElem.getBaseURL()).toExternalForm();
                        } catch (java.net.MalformedURLException ignored) {
                           // Keep the value as is.
                        }
                     }
                  }
               }

               params.add(key);
               params.add(value);
            } else {
               // Any other element is accepted only when the caller passed an output array and the
               // element has the solitary name.
               if (firstSolitaryElemOut == null || name != solitaryElemName)
                  return null;

               // A second solitary element fails the parse, so the caller must pass an array whose
               // first slot is null.
               if (firstSolitaryElemOut[0] != null)
                  return null;

               firstSolitaryElemOut[0] = paramElem;
            }
         }

         node = node.getNextSibling();
      }

      // //

      String[] values = new String[params.size()];
      // An element with no parameter children yields an empty array, not null.
      params.toArray(values);

      return values;
   }

   /**
    * params must hold key/value pairs in the layout parseParameters returns, so its length must be
    * even.
    */
   public static void saveParameters(String[] params, Element elem)
   {
      int i = 0;

      while (i < params.length) {
         String key = params[i++];
         String value = params[i++];

         // A null value is written as an empty parameterGroup carrying only its name, which
         // parseParameters reads back as null.
         if (value == null) {
            Element group = new Element(PARAMETER_GROUP_ELEMENT);
            elem.appendChild(group);

            group.putAttribute(NAME_ATTRIBUTE, key);
         } else {
            Element param = new Element(PARAMETER_ELEMENT);
            elem.appendChild(param);

            param.putAttribute(NAME_ATTRIBUTE, key);

            // The text is written as given and no url attribute is added, so a value resolved at
            // load time is saved as the absolute URL.
            param.appendChild(new Text(value));
         }
      }
   }

   // <mask>
   // <modifierKey>

   public static int parseModifiers(String string, boolean mouse)
   {
      // Tokens are OR-ed into the mask: "ctrl shift" gives CTRL_MASK | SHIFT_MASK, a repeated
      // token changes nothing, and an empty list gives 0.
      int modifiers = 0;

      String[] modifierKeys = XMLText.splitList(string);
      for (String modifierKey : modifierKeys) {
         if (modifierKey.equals("ctrl"))
            modifiers |= InputEvent.CTRL_MASK;
         else if (modifierKey.equals("shift"))
            modifiers |= InputEvent.SHIFT_MASK;
         else if (modifierKey.equals("alt"))
            modifiers |= InputEvent.ALT_MASK;
         else if (modifierKey.equals("meta"))
            modifiers |= InputEvent.META_MASK;
         else if (modifierKey.equals("altGr")) {
            modifiers |= InputEvent.ALT_GRAPH_MASK;
         } else if (modifierKey.equals("mod")) {
            // "mod" means META on macOS and CTRL elsewhere; formatModifiers writes it back as
            // "meta" or "ctrl", so the portable name is not kept.
            modifiers |=
               SystemUtil.IS_MAC_OS ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
         } else {
            // One unknown token rejects the whole list with -1, which no valid mask equals.
            return -1;
         }
      }

      return modifiers;
   }

   /**
    * Names the set bits in the fixed order ctrl, shift, alt, meta, altGr, separated by single
    * spaces; other bits are ignored and 0 gives "". The text parses back with parseModifiers.
    */
   public static String formatModifiers(int modifiers)
   {
      StringBuilder buf = new StringBuilder();

      if ((modifiers & InputEvent.CTRL_MASK) != 0)
         buf.append("ctrl");
      if ((modifiers & InputEvent.SHIFT_MASK) != 0) {
         if (buf.length() > 0)
            buf.append(' ');

         buf.append("shift");
      }
      if ((modifiers & InputEvent.ALT_MASK) != 0) {
         if (buf.length() > 0)
            buf.append(' ');

         buf.append("alt");
      }
      if ((modifiers & InputEvent.META_MASK) != 0) {
         if (buf.length() > 0)
            buf.append(' ');

         buf.append("meta");
      }
      if ((modifiers & InputEvent.ALT_GRAPH_MASK) != 0) {
         if (buf.length() > 0)
            buf.append(' ');

         buf.append("altGr");
      }

      return buf.toString();
   }

   // <toolBar>
   // <item>
   // <menu>
   // <separator>

   public static final Name TOOL_BAR_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "toolBar");
   public static final Name ITEM_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "item");
   public static final Name MENU_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "menu");
   public static final Name SEPARATOR_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "separator");

   /**
    * Attributes of item elements, plus the menu attribute that names the menu an include refers
    * to.
    */
   public static final Name COMMAND_ATTRIBUTE =
      Name.get(Namespace.NONE, "command");
   public static final Name ICON_ATTRIBUTE =
      Name.get(Namespace.NONE, "icon");
   public static final Name LABEL_ATTRIBUTE =
      Name.get(Namespace.NONE, "label");
   public static final Name PARAMETER_ATTRIBUTE =
      Name.get(Namespace.NONE, "parameter");
   public static final Name MENU_ATTRIBUTE =
      Name.get(Namespace.NONE, "menu");

   /**
    * Returns null in case of (non-fatal) error.
    **/
   public static CommandMenuSpec includeMenu(Element elem, LoadContext ctx,
      List<LoadError> errors)
   {
      // The menu attribute holds the name of the menu to include.
      String menuName = elem.getNmtokenAttribute(MENU_ATTRIBUTE, null);

      if (menuName == null) {
         LoadError.add(errors, elem, "missingAttribute", "menu");
         return null;
      }

      // The search starts from the parent of the including element, among that parent's siblings.
      Element menuElem = findMenuElement(elem.getParentElement(), menuName);

      if (menuElem == null) {
         LoadError.add(errors, elem, "invalidAttribute", "menu");
         return null;
      }

      return parseMenu(menuElem, ctx, errors);
   }

   /**
    * Walks root's preceding siblings from nearest to farthest, then its following siblings,
    * searching depth-first inside each menu or toolBar sibling for a menu with the given name. A
    * nearer preceding match beats any later one, and root and its own descendants are never
    * searched.
    */
   private static Element findMenuElement(Element root, String menuName)
   {
      Element menuElem;
      Name name;

      Node node = root.getPreviousSibling();

      while (node != null) {
         if (node.getType() == Node.Type.ELEMENT) {
            menuElem = (Element)node;

            name = menuElem.getName();

            if (name == MENU_ELEMENT || name == TOOL_BAR_ELEMENT) {
               menuElem = doFindMenuElement(menuElem, menuName);

               if (menuElem != null)
                  return menuElem;
            }
         }

         node = node.getPreviousSibling();
      }

      node = root.getNextSibling();

      while (node != null) {
         if (node.getType() == Node.Type.ELEMENT) {
            menuElem = (Element)node;

            name = menuElem.getName();

            if (name == MENU_ELEMENT || name == TOOL_BAR_ELEMENT) {
               menuElem = doFindMenuElement(menuElem, menuName);

               if (menuElem != null)
                  return menuElem;
            }
         }

         node = node.getNextSibling();
      }

      return null;
   }

   /**
    * Depth-first and pre-order: the element itself is checked before its children. A toolBar never
    * matches by name but its descendants can, and every child element is visited, not only menus.
    */
   private static Element doFindMenuElement(Element menuElem, String menuName)
   {
      if (menuElem.getName() == MENU_ELEMENT) {
         String name = menuElem.getNmtokenAttribute(NAME_ATTRIBUTE, null);

         if (name != null && name.equals(menuName))
            return menuElem;
      }

      Element subMenuElem;

      Node node = menuElem.getFirstChild();

      while (node != null) {
         if (node.getType() == Node.Type.ELEMENT) {
            subMenuElem = doFindMenuElement((Element)node, menuName);

            if (subMenuElem != null)
               return subMenuElem;
         }

         node = node.getNextSibling();
      }

      return null;
   }

   /**
    * Returns null in case of (non-fatal) error.
    **/
   public static CommandMenuSpec parseMenu(Element elem, LoadContext ctx,
      List<LoadError> errors)
   {
      // The label may be absent; a sub-menu without one is rejected by the caller's check below.
      String menuLabel = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);

      ArrayList<CommandItemSpec> itemList = new ArrayList<CommandItemSpec>();
      Name name;

      Node node = elem.getFirstChild();

      while (node != null) {
         if (node.getType() == Node.Type.ELEMENT) {
            // elem is reused as the loop variable; the label has already been read from the
            // original element.
            elem = (Element)node;

            name = elem.getName();

            // The first failing child returns null and drops every item built so far; the callee
            // has already logged the error.
            if (name == ITEM_ELEMENT) {
               CommandItemSpec item = parseMenuItem(elem, ctx, errors);
               if (item == null)
                  return null;

               itemList.add(item);
            } else if (name == SEPARATOR_ELEMENT) {
               // A separator is an item made with the no-argument constructor; saveMenu recognizes
               // it by its null label.
               itemList.add(new CommandItemSpec());
            } else if (name == MENU_ELEMENT) {
               CommandMenuSpec menu = parseMenu(elem, ctx, errors);
               if (menu == null)
                  return null;

               // A sub-menu must have a label, since it is shown as an entry of its parent.
               if (menu.label == null) {
                  LoadError.add(errors, elem, "invalidElement2", "menu",
                     "a label is required in sub-menu");
                  return null;
               }

               itemList.add(menu);
            } else {
               LoadError.add(errors, elem, "unknownElement", name.localPart);
               return null;
            }
         }

         node = node.getNextSibling();
      }

      int n = itemList.size();

      // A menu with no item, separator or sub-menu yields null without logging, and inside a
      // parent menu that silently aborts the parent too.
      if (n == 0)
         return null;

      CommandItemSpec[] items = new CommandItemSpec[n];
      itemList.toArray(items);

      return new CommandMenuSpec(menuLabel, items);
   }

   /**
    * Returns null in case of (non-fatal) error.
    **/
   private static CommandItemSpec parseMenuItem(Element elem,
      LoadContext ctx, List<LoadError> errors)
   {
      // A missing or empty label is one error, reported as missingOrInvalidAttribute.
      String itemLabel = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);

      if (itemLabel == null || itemLabel.length() == 0) {
         LoadError.add(errors, elem, "missingOrInvalidAttribute", "label");
         return null;
      }

      // icon

      BufferedImage icon = null;
      java.net.URL iconURL = null;

      String ref = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);

      // The icon is optional, but when given it must resolve against the element's base URL and
      // load as an image, or the whole item fails.
      if (ref != null && ref.length() > 0) {
         Location loc = null;

         try {
            loc = new Location(ref, elem.getBaseURL());
         } catch (java.net.MalformedURLException ignored) {
         }

         if (loc != null) {
            iconURL = loc.url;
            // A null image from ImageResource.get means loading failed, handled by the check
            // below.
            icon = ImageResource.get(iconURL);
         }

         if (icon == null) {
            LoadError.add(errors, elem, "invalidAttribute", "icon");
            return null;
         }
      }

      // //

      String commandName = getExpandedName(elem, COMMAND_ATTRIBUTE, ctx);

      // getExpandedName has already turned an empty command into null and replaced any $c.
      if (commandName == null) {
         LoadError.add(errors, elem, "missingOrInvalidAttribute", "command");
         return null;
      }

      // parameter

      String commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

      // //

      CommandItemSpec item = new CommandItemSpec(itemLabel, icon,
                                                 commandName, commandParameter);
      // The URL is kept so saveMenuItem can write the icon back.
      item.iconURL = iconURL;

      return item;
   }

   /**
    * Replaces each item and sub-menu label with the map entry keyed by its current label, so
    * "file" with {"file"="File"} becomes "File". Labels with no entry and separators keep their
    * value, and the label of the menu passed in is not translated.
    */
   public static void translate(CommandMenuSpec menu, Map<String, String> idToLabelMap)
   {
      for (CommandItemSpec item : menu.items) {
         if (item.label != null) {
            String label = idToLabelMap.get(item.label);

            if (label != null)
               item.label = label;
         }

         if (item instanceof CommandMenuSpec)
            translate((CommandMenuSpec)item, idToLabelMap);
      }
   }

   public static void saveMenu(CommandMenuSpec menu, Element root)
   {
      // Every menu is written as a menu element, including one parsed from a toolBar.
      Element menuElem = new Element(MENU_ELEMENT);
      root.appendChild(menuElem);

      if (menu.label != null)
         menuElem.putAttribute(LABEL_ATTRIBUTE, menu.label);

      Element itemElem;

      CommandItemSpec[] items = menu.items;

      for (int i = 0; i < items.length; ++i) {
         CommandItemSpec item = items[i];

         // The sub-menu test comes first, because a sub-menu is itself an item and would otherwise
         // be written as a plain item.
         if (item instanceof CommandMenuSpec) {
            saveMenu((CommandMenuSpec)item, menuElem);
         } else {
            // A null label marks a separator, the form parseMenu creates for separator elements.
            if (item.label == null) {
               itemElem = new Element(SEPARATOR_ELEMENT);
               menuElem.appendChild(itemElem);
            } else {
               saveMenuItem(item, menuElem);
            }
         }
      }
   }

   public static void saveMenuItem(CommandItemSpec item, Element menuElem)
   {
      Element itemElem = new Element(ITEM_ELEMENT);
      menuElem.appendChild(itemElem);

      // The label and command are always written; the command is already expanded, so a $c from
      // the source is not restored.
      itemElem.putAttribute(LABEL_ATTRIBUTE, item.label);

      // The icon is written as the absolute URL, not the reference as first written.
      if (item.iconURL != null)
         itemElem.putAttribute(ICON_ATTRIBUTE, item.iconURL.toExternalForm());

      itemElem.putAttribute(COMMAND_ATTRIBUTE, item.commandName);
      if (item.commandParameter != null)
         itemElem.putAttribute(PARAMETER_ATTRIBUTE, item.commandParameter);
   }

   // <command>

   public static final Name COMMAND_ELEMENT =
      Name.get(Namespace.CONFIGURATION, "command");

   /**
    * Writes a command element with the command name and, only when present, its parameter.
    */
   public static void saveCommand(String commandName, String commandParameter, Element elem)
   {
      Element commandElem = new Element(COMMAND_ELEMENT);
      elem.appendChild(commandElem);

      commandElem.putAttribute(NAME_ATTRIBUTE, commandName);

      if (commandParameter != null)
         commandElem.putAttribute(PARAMETER_ATTRIBUTE, commandParameter);
   }

   // //////////////////////////////////////////////////////////////////////

   private static final Name[] SOURCE_PROPERTIES = {
      com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
      com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY,
      com.obdelio.xml.doc.Constants.DECLARED_PREFIXES_PROPERTY
   };

   /**
    * Returns a deep copy of templ.
    *
    * Any source-related properties are discarded from the copy.
    **/
   public static Element copyTemplateElement(Element templ)
   {
      Element copy = (Element)templ.copy();
      // The removed properties are the source URL, line and column, and declared prefixes listed
      // in SOURCE_PROPERTIES.
      copy.removeProperties(SOURCE_PROPERTIES, true);

      return copy;
   }

   // //

   public static Name getNameAttribute(Element elem, Name attrName,
      PrefixToNamespace declaredPrefixes)
   {
      // A missing or blank attribute gives null; otherwise the trimmed text is parsed as a
      // qualified name using the given prefix mappings.
      Name name = null;

      String value = elem.getAttribute(attrName);

      if (value != null) {
         value = value.trim();

         if (value.length() > 0)
            name = Name.parse(value, true, declaredPrefixes);
      }

      return name;
   }
}
