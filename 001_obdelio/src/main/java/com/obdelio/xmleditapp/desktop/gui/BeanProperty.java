/*
 * Holds one typed name and value from a property element and applies it to an object as a setter
 * call. A parent loader pushes it onto the spec's loader stack; startElement reads and checks
 * name, type and value, and endElement pops it and passes it to the parent, which is then the
 * stack top, through BeanPropertyList. Later apply finds the setter by reflection, converts the
 * value text to the setter's parameter type, and adds any failure to spec.errorList instead of
 * throwing.
 */
package com.obdelio.xmleditapp.desktop.gui;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;

final class BeanProperty extends GUIItemSpec {
    public static enum Type {
	BOOLEAN, // "true", "false"
	BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE,
	STRING, COLOR, FONT, URL;

	/**
	 * Returns the spelling used in the type attribute, so list output matches the input.
	 */
	public String toString() {
	    switch (this) {
	    case BOOLEAN:   return "boolean";
	    case BYTE:      return "byte";
            case CHAR:	    return "char";
            case SHORT:	    return "short";
            case INT:	    return "int";
            case LONG:	    return "long";
            case FLOAT:	    return "float";
            case DOUBLE:    return "double";
	    case STRING:    return "String";
	    case COLOR:	    return "Color";
	    case FONT:	    return "Font";
	    case URL:	    return "URL";
	    }

	    return "???";
	}
    };

    public String name;
    public Type type;
    public String value;
 
    // ---

    public void startElement(String localName, Attributes atts, GUISpec spec) {
	if ("property".equals(localName)) {
	    if (systemId == null) {
		recordLocation(spec);

		name = getNMTOKEN(atts, "name", null);
		if (name == null)
		    missingOrInvalidAttribute("name", spec);

		value = atts.getValue("value");
		if (value == null)
		    missingOrInvalidAttribute("value", spec);

		// The type name must match exactly and is case-sensitive, so "String", "Color", "Font" and
		// "URL" are capitalized while the primitive types are not.
		String s = atts.getValue("type");
		if ("boolean".equals(s))
		    type = Type.BOOLEAN;
		else if ("byte".equals(s))
		    type = Type.BYTE;
		else if ("char".equals(s))
		    type = Type.CHAR;
		else if ("short".equals(s))
		    type = Type.SHORT;
		else if ("int".equals(s))
		    type = Type.INT;
		else if ("long".equals(s))
		    type = Type.LONG;
		else if ("float".equals(s))
		    type = Type.FLOAT;
		else if ("double".equals(s))
		    type = Type.DOUBLE;
		else if ("String".equals(s))
		    type = Type.STRING;
		else if ("Color".equals(s))
		    type = Type.COLOR;
		else if ("Font".equals(s))
		    type = Type.FONT;
		else if ("URL".equals(s)) {
		    type = Type.URL;

		    URL base = spec.getLocatorURL();

		    try {
			// The value is resolved through the XML catalogs against the document's URL; if it is
			// malformed, the raw text is kept.
			URL url = XMLCatalogs.resolveURI(value, base);
			value = url.toExternalForm();
		    } catch (MalformedURLException x) {
			// ignore
		    }
		} else {
		    // Clearing value keeps an element with a missing or unknown type from being added in
		    // endElement, so every added property has a type.
		    value = null;
		    missingOrInvalidAttribute("type", spec);
		}
	    } else {
		unknownChildElement(localName, spec);
	    }
	} else {
	    unknownChildElement(localName, spec);
	}
    }

    public void endElement(String localName, char[] cdata, int length, GUISpec spec)
    {
	// Popping first makes topLoader return the parent, which must implement BeanPropertyList.
	spec.popLoader();

	if (name != null && value != null)
	    ((BeanPropertyList) spec.topLoader()).addBeanProperty(this);
    }

    // ---

    public void list(PrintWriter out) {
	out.print("property");
	out.print(' ');
	out.print(name); 
	out.print(' ');
	out.print("type");
	out.print('=');
	out.print(type); 
	out.print(' ');
	out.print("value");
	out.print('=');
	out.println(value); 
    }

    // ---

    private static Class<?>[] paramTypes = new Class[1];
    private static Object[] args = new Object[1];

    public void apply(Object obj, GUISpec spec) {
	// For example, name "enabled" with type boolean looks up setEnabled(boolean).
	String s = "set" + StringUtil.capitalize(name);

	switch (type) {
	case BOOLEAN: 
	    paramTypes[0] = boolean.class;
	    break;
        case BYTE:
	    paramTypes[0] = byte.class;
	    break;
        case CHAR:
	    paramTypes[0] = char.class;
	    break;
        case SHORT:
	    paramTypes[0] = short.class;
	    break;
        case INT:
	    paramTypes[0] = int.class;
	    break;
        case LONG:
	    paramTypes[0] = long.class;
	    break;
        case FLOAT:
	    paramTypes[0] = float.class;
	    break;
        case DOUBLE:
	    paramTypes[0] = double.class;
	    break;
	case STRING: 
	    paramTypes[0] = String.class;
	    break;
	case COLOR:  
	    paramTypes[0] = Color.class;
	    break;
	case FONT:   
	    paramTypes[0] = Font.class;
	    break;
	case URL:    
	    paramTypes[0] = URL.class;
	    break;
	}

	Method m;

	try {
	    // getMethod finds only public methods, inherited ones included, and needs the exact
	    // parameter type; a mismatch is reported as not a bean property.
	    m = obj.getClass().getMethod(s, paramTypes);
	} catch (Exception x) {
	    spec.errorList.add(
		GUISpec.newError(this, 
		Msg.msg("notABeanProperty", name, obj.getClass().getName(), 
		ThrowableUtil.reason(x)))
	    );

	    return;
	}

	Object arg = null;

	// Trimming also changes the stored value.
	value = value.trim();

	// Parse failures such as NumberFormatException are caught and leave arg null. Boolean accepts
	// only exact "true" or "false", and char accepts only a single character.
	try {
	    switch (type) {
	    case BOOLEAN: 
		if ("true".equals(value)) {
		    arg = Boolean.TRUE;
		} else if ("false".equals(value)) {
		    arg = Boolean.FALSE;
		}
		break;
	    case BYTE:
		arg = Byte.valueOf(value);
		break;
	    case CHAR:
		if (value.length() == 1)
		    arg = Character.valueOf(value.charAt(0));
		break;
	    case SHORT:
		arg = Short.valueOf(value);
		break;
	    case INT:
		arg = Integer.valueOf(value);
		break;
	    case LONG:
		arg = Long.valueOf(value);
		break;
	    case FLOAT:
		arg = Float.valueOf(value);
		break;
	    case DOUBLE:
		arg = Double.valueOf(value);
		break;
	    case STRING: 
		arg = value;
		break;
	    case COLOR:  
		arg = StyleValue.parseColor(value);
		break;
	    case FONT:   
		arg = Font.decode(value);
		break;
	    case URL:    
		try {
		    arg = URLUtil.createURL(value);
		} catch (MalformedURLException x) {
		    // ignore
		}
		break;
	    }
	} catch (Exception x) {
	    // ignore
	}

	// An example is an int property whose value names a public static final int constant of obj's
	// class. The field type must equal the parameter type exactly, and f.get(null) boxes a
	// primitive value.
	if (arg == null) {
	    try {
		// Consider value as the name of a (public static final) 
		// field possibly defined in obj's class.

		Field f = obj.getClass().getField(value);
		int mods = f.getModifiers();
		if (Modifier.isStatic(mods) &&
		    Modifier.isFinal(mods) &&
		    f.getType() == paramTypes[0]) {
		    arg = f.get(null);
		}
	    } catch (Exception x) {
		// ignore
	    }
	}

	if (arg == null) {
	    spec.errorList.add(
		GUISpec.newError(this, 
		Msg.msg("invalidBeanValue", value, name, obj.getClass().getName()))
	    );

	    return;
	}
	
	args[0] = arg;

	try {
	    m.invoke(obj, args);
	} catch (Exception x) {
	    Throwable t = x;
	    // The exception is unwrapped so the error reports the setter's own exception, not the
	    // reflection wrapper.
	    if (x instanceof InvocationTargetException)
		t = ((InvocationTargetException) x).getCause();

	    spec.errorList.add(
		GUISpec.newError(this, 
		Msg.msg("cannotSetBeanProperty", 
		name, obj.getClass().getName(), value, ThrowableUtil.reason(t)))
	    );
	}
    }
}
