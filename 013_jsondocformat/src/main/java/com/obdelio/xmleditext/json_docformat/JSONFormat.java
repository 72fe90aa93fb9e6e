/*
 * Converts JSON text to and from an XML document tree in one namespace. Each JSON value becomes an
 * object, array, string, number, boolean or null element, and object members carry their key in a
 * name attribute. Loading walks a JsonReader recursively through loadTree and doLoadTree, building
 * elements and attaching the single root value to a new Document. Saving walks the root element
 * through saveTree and doSaveTree, writing the recognized elements in document order to one
 * JsonAppendableWriter, and aborts with an unchecked SaveJSONException on malformed elements. The
 * optional Preferences decide whether .json names are claimed and how many spaces saving indents.
 */
package com.obdelio.xmleditext.json_docformat;

import com.grack.nanojson.JsonAppendableWriter;
import com.grack.nanojson.JsonParserException;
import com.grack.nanojson.JsonReader;
import com.grack.nanojson.JsonWriter;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xmleditapp.docformat.DocumentFormat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * This is the {@code com.obdelio.xmleditapp.docformat.DocumentFormat} plug-in
 * used to import/export JSON data ({@code application/json}) into an XML
 * document by using the JSONx format.
 */
public final class JSONFormat implements DocumentFormat
{
    /**
     * Set through setPreferences and may stay null; then supportsFormat accepts every .json name
     * and saving indents by 2.
     */
    private Preferences preferences;

    public JSONFormat()
    {}

    public void setPreferences(Preferences preferences)
    { 
        this.preferences = preferences;
    }

    public Preferences getPreferences()
    {
        return this.preferences;
    }

    public String getName()
    { 
        return "JSON";
    }
    
    public String getDescription()
    {
        return "Use ObdeLio XML Editor to edit a JSON file (having a \".json\" suffix; UTF-8 or UTF-16 encoded) as if it were an XML file.";
    }

    public boolean isTextFormat()
    {
        return true;
    }

    /**
     * Gets PreferencesSheet for the JSONFormat component (Edit as XML, 
     * Indentation, etc).
     *
     * @return the JSONFormatOptions
     */
    public PreferencesSheet getPreferencesSheet()
    {
        return new JSONFormatOptions();
    }

    public boolean supportsFormat(String inputName)
    {
        // The suffix test ignores case, so "DATA.JSON" matches as well.
        boolean supported = inputName.toLowerCase().endsWith(".json");

        if (supported) {
            // A matching name is claimed only while json.editAsXML is true (default true), so
            // turning the option off makes this return false even for .json names.
            supported = (preferences != null) ?
                    preferences.getBoolean("json.editAsXML", true) : true;
        }

        return supported;
    }

    public Document loadDocument(InputStream in, URL inputURL)
        throws Exception
    {
        Document doc = new Document();
            
	inputURL = DocumentFormat.inputURLDefaulted(in, inputURL);
	// The source URL and the prefix map are stored as document properties before parsing; the map
	// binds prefix json to the JSONx namespace and also makes it the default namespace.
	doc.putProperty(Constants.SOURCE_URL_PROPERTY, inputURL);

        PrefixPreferences prefs = new PrefixPreferences();
        prefs.add(JSONX_NS, "json");
        prefs.setDefaultNamespace(JSONX_NS);
	doc.putProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY, prefs);

        // loadTree dispatches on reader.current() without advancing first, so the reader must
        // already sit on the first value, which becomes the document's single root element.
        Element elem = JSONFormat.loadTree(JsonReader.from(in));
        doc.appendChild(elem);

        return doc;
    }

    private static Element loadTree(JsonReader reader)
        throws JsonParserException
    {
        Element elem = null;

        // Object and array tokens enter the container and let doLoadTree add the children, while
        // scalar tokens are consumed directly into one Text child; null gets no child.
        switch (reader.current()) {
        case OBJECT:
            elem = new Element(OBJECT_ELEM);
            reader.object();
            doLoadTree(reader, true, elem);
            break;
        case ARRAY:
            elem = new Element(ARRAY_ELEM);
            reader.array();
            doLoadTree(reader, false, elem);
            break;
        case STRING:
            elem = new Element(STRING_ELEM);
            elem.appendChild(new Text(reader.string()));
            break;
        case NUMBER:
            {
                elem = new Element(NUMBER_ELEM);

                // Numbers are read as double and written without a fraction when they equal their
                // int cast: 3.0 gives "3" and 3.5 gives "3.5"; 1e10 casts to 2147483647, the
                // comparison fails, and the text is "1.0E10".
                double d = reader.doubleVal();
                int i = (int) d;

                elem.appendChild(new Text(i == d ? Integer.toString(i) :
                                          Double.toString(d)));
            }
            break;
        case BOOLEAN:
            elem = new Element(BOOLEAN_ELEM);
            elem.appendChild(new Text(reader.bool() ? "true" : "false"));
            break;
        case NULL:
            elem = new Element(NULL_ELEM);
            reader.nul();
            break;
        }

        return elem;
    }

    private static void doLoadTree(JsonReader reader, boolean named,
                                   Element container)
        throws JsonParserException
    {
        // next() advances to the following member or item and returns false at the container's
        // end; for objects the key has to be read before loadTree consumes the value.
        while (reader.next()) {
            String name = null;

            if (named) {
                name = reader.key();
            }

            Element elem = loadTree(reader);

            if (name != null) {
                // Only object members get a name attribute; array items carry none, matching
                // saveTree, which requires the attribute only when named is true.
                elem.putAttribute(NAME_ATTR, name);
            }

            container.appendChild(elem);
        }
    }

    public void saveDocument(Document doc, OutputStream out)
        throws Exception
    {
        // Without preferences the indentation is 2; otherwise json.indentation is read within
        // 0..16, defaulting to 4.
        int indentation = (preferences != null) ?
            preferences.getInt("json.indentation", 0, 16, 4) : 2;

        saveDocument(doc, indentation, out);
    }

    private static final void saveDocument(Document doc,
                                           int indentation,
                                           OutputStream out)
        throws Exception
    {
        JsonAppendableWriter writer;

        // A positive count becomes that many spaces per level, so 3 gives "   "; 0 selects the
        // compact writer.
        if (indentation > 0) {
            StringBuilder buffer = new StringBuilder();

            while (indentation > 0) {
                buffer.append(' ');
                --indentation;
            }

            writer = JsonWriter.indent(buffer.toString()).on(out);
        } else {
            writer = JsonWriter.on(out);
        }

        Element root = doc.getRootElement();
        // The root is written unnamed, as a bare top-level value, and done() follows only once the
        // whole tree has been emitted.
        saveTree(root, false, writer);

        writer.done();
    }

    /**
     * Unchecked, so the value getters can abort a save from deep inside the recursion; its message
     * names the offending element or text.
     */
    private static final class SaveJSONException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public SaveJSONException(String message)
        {
            super(message);
        }
    }

    private static void saveTree(Element elem, boolean named,
                                 JsonAppendableWriter writer)
        throws Exception
    {
        Name name = elem.getName();
        String jsonName = null;

        // Inside an object every child element needs a name attribute because it becomes the
        // member key; its absence aborts the save.
        if (named) {
            jsonName = elem.getAttribute(NAME_ATTR);
            if (jsonName == null) {
                throw new SaveJSONException("missing 'name' attribute in 'json:"
                                            + name.localPart + "' element");
            }
        }

        // Names are compared by reference with the constants below; an element matching none of
        // the six writes nothing, and its subtree is skipped.
        if (name == OBJECT_ELEM) {
            if (jsonName == null) {
                writer.object();
            } else {
                writer.object(jsonName);
            }

            // Children of an object are written as named members and children of an array as
            // unnamed items; end() closes the container opened just above.
            doSaveTree(elem, true, writer);
            writer.end();
        } else if (name == ARRAY_ELEM) {
            if (jsonName == null) {
                writer.array();
            } else {
                writer.array(jsonName);
            }

            doSaveTree(elem, false, writer);
            writer.end();
        } else if (name == STRING_ELEM) {
            String value = getString(elem);

            if (jsonName == null) {
                writer.value(value);
            } else {
                writer.value(jsonName, value);
            }
        } else if (name == NUMBER_ELEM) {
            Number value = getNumber(elem);

            if (jsonName == null) {
                writer.value(value);
            } else {
                writer.value(jsonName, value);
            }
        } else if (name == BOOLEAN_ELEM) {
            boolean value = getBoolean(elem);

            if (jsonName == null) {
                writer.value(value);
            } else {
                writer.value(jsonName, value);
            }
        } else if (name == NULL_ELEM) {
            if (jsonName == null) {
                writer.nul();
            } else {
                writer.nul(jsonName);
            }
        }
    }

    private static Number getNumber(Element elem)
        throws SaveJSONException
    {
        String text = getString(elem).trim();

        Number value = null;

        try {
            // Integer is tried first, so "42" (or " 42 " after trimming) stays an Integer. "4.2"
            // or "1e3" fall through to Double, and text neither accepts, such as "abc", aborts the
            // save.
            value = Integer.valueOf(text);
        } catch (NumberFormatException ignored) {}

        if (value == null) {
            try {
                value = Double.valueOf(text);
            } catch (NumberFormatException ignored) {}
        }

        if (value == null) {
            throw new SaveJSONException("'" + text + "', not a number");
        }

        return value;
    }

    private static boolean getBoolean(Element elem)
        throws SaveJSONException
    {
        String text = getString(elem).trim();

        boolean value;

        // Only the exact lowercase words are accepted after trimming; "True" or "1" aborts the
        // save.
        if ("true".equals(text)) {
            value = true;
        } else if ("false".equals(text)) {
            value = false;
        } else {
            throw new SaveJSONException("'" + text + "', not a boolean");
        }

        return value;
    }

    private static String getString(Element elem)
        throws SaveJSONException
    {
        String text = elem.getText();

        // A null text is treated as the element holding child elements, which cannot map to a
        // scalar value.
        if (text == null) {
            throw new SaveJSONException("'json:" + elem.getName().localPart +
                                        "' element has child elements");
        }

        return text;
    }

    private static void doSaveTree(Element container, boolean named,
                                   JsonAppendableWriter writer)
        throws Exception
    {
        Node child = container.getFirstChild();            

        while (child != null) {
            // Any non-element child is skipped, so only element children reach saveTree.
            if (child.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) child;
                saveTree(elem, named, writer);
            }

            child = child.getNextSibling();
        }
    }

    //-----------------------------------------------------------------------

    private final static Namespace JSONX_NS = 
        Namespace.get("http://www.ibm.com/xmlns/prod/2009/jsonx");

    /**
     * Element names for the six JSON value kinds, all in the one namespace; saveTree compares
     * against these exact instances.
     */
    private final static Name OBJECT_ELEM	    = Name.get(JSONX_NS, "object");
    private final static Name ARRAY_ELEM	    = Name.get(JSONX_NS, "array");
    private final static Name STRING_ELEM	    = Name.get(JSONX_NS, "string");
    private final static Name NUMBER_ELEM	    = Name.get(JSONX_NS, "number");
    private final static Name BOOLEAN_ELEM		    = Name.get(JSONX_NS, "boolean");
    private final static Name NULL_ELEM		    = Name.get(JSONX_NS, "null");

    /**
     * The member key attribute has no namespace, so it appears as a plain name attribute.
     */
    private final static Name NAME_ATTR		    = Name.get(Namespace.NONE, "name");
}
