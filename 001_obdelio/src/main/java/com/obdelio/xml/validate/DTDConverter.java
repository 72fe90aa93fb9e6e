/*
 * Builds a small document whose DOCTYPE names the DTD, parses it with SAX to fill
 * insertion-ordered maps of element models, attribute declarations, notations and xmlns bindings,
 * then writes a W3C XML Schema from those maps. parse must run before toXSD, because toXSD only
 * reads what the Handler stored. Within toXSD, writeElement writes each target-namespace element
 * and calls writeAttributes and the recursive writeParticle parser, and writeRef records
 * referenced names so that undeclared ones become abstract. writeAttributes sets
 * refersToXMLAttributes while elements are written, and toXSD then inserts the xml.xsd import at
 * an offset it saved earlier.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.XMLText;
import com.obdelio.util.XMLUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Converts a DTD to the equivalent W3C XML Schema, so that DTD-based documents are validated
 * and edited with the W3C XML Schema model: element content models (sequence, choice,
 * repetition, mixed, EMPTY, ANY), attribute types and defaults, notations.
 * <p>The default namespace that the DTD declares (a fixed or default <code>xmlns</code>
 * attribute) becomes the target namespace. The elements of other namespaces, and the prefixed
 * attributes, are accepted by wildcards. An element that is referenced but not declared is
 * declared abstract, so that it is invalid wherever it is used.
 */
public final class DTDConverter
{
    /**
     * One attribute declaration as SAX reports it: mode is "#IMPLIED", "#REQUIRED", "#FIXED" or
     * null, and value is the default or fixed literal, null if there is none.
     */
    private static final class Attribute
    {
        final String name;
        final String type;
        final String mode;
        final String value;

        Attribute(String name, String type, String mode, String value)
        {
            this.name = name;
            this.type = type;
            this.mode = mode;
            this.value = value;
        }
    }

    /**
     * Element name as written in the DTD, prefix included, mapped to its content model string;
     * only the first declaration is kept, and insertion order fixes the output order.
     */
    private final LinkedHashMap<String, String> elements = new LinkedHashMap<String, String>();
    /**
     * Keyed by element name, then by attribute name; the first declaration of an attribute is
     * kept.
     */
    private final LinkedHashMap<String, LinkedHashMap<String, Attribute>> attributes =
        new LinkedHashMap<String, LinkedHashMap<String, Attribute>>();
    /**
     * Notation name to {publicId, systemId}; the put is unconditional, so a later declaration of a
     * name replaces an earlier one.
     */
    private final LinkedHashMap<String, String[]> notations = new LinkedHashMap<String, String[]>();
    /**
     * Prefix ("" for the default namespace) to URI, taken from xmlns attributes declared with a
     * value; the first binding of a prefix wins.
     */
    private final LinkedHashMap<String, String> prefixes = new LinkedHashMap<String, String>();

    private EntityResolver entityResolver;

    /**
     * The attributes of the XML namespace that xml.xsd declares.
     */
    private static final List<String> XML_ATTRIBUTES =
        Arrays.asList("lang", "space", "base", "id");
    /**
     * Set by writeAttributes while toXSD runs, and read once every element has been written.
     */
    private boolean refersToXMLAttributes;

    public DTDConverter()
    {
    }

    /**
     * The resolver of the DTD's external entities; may be null.
     */
    public void setEntityResolver(EntityResolver entityResolver)
    {
        this.entityResolver = entityResolver;
    }

    /**
     * Reads the declarations of a DTD: its external subset (publicId and systemId, either may be
     * null) and its internal subset (may be null).
     */
    public void parse(String rootName, String publicId, String systemId, String internalSubset)
        throws IOException, SAXException
    {
        // E.g. rootName "doc", systemId "doc.dtd", internalSubset "<!ELEMENT doc EMPTY>" gives
        // <!DOCTYPE doc SYSTEM "doc.dtd" [<!ELEMENT doc EMPTY>]><doc/>; the empty root makes it a
        // complete document. A public ID without a system ID adds no external ID.
        StringBuilder doc = new StringBuilder("<!DOCTYPE ");
        doc.append(rootName);
        if (publicId != null && systemId != null) {
            doc.append(" PUBLIC ").append(quote(publicId)).append(' ').append(quote(systemId));
        } else if (systemId != null) {
            doc.append(" SYSTEM ").append(quote(systemId));
        }
        if (internalSubset != null) {
            doc.append(" [").append(internalSubset).append(']');
        }
        doc.append("><").append(rootName).append("/>");

        Handler handler = new Handler();
        XMLReader reader;
        try {
            reader = XMLUtil.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        // Only this property delivers elementDecl and attributeDecl; without it only notations
        // would be collected.
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", handler);
        reader.setDTDHandler(handler);
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        if (entityResolver != null) {
            reader.setEntityResolver(entityResolver);
        }
        try {
            // Keeps the system IDs given to notationDecl as written rather than made absolute;
            // parsers that do not support the feature throw, which is ignored.
            reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
        } catch (SAXException ignored) {
        }

        InputSource source = new InputSource(new StringReader(doc.toString()));
        // Relative DTD references resolve against the DTD's system ID; it stays null when none is
        // given.
        source.setSystemId(systemId);
        reader.parse(source);
    }

    private static String quote(String literal)
    {
        // A literal holding a double quote is wrapped in single quotes, e.g. a"b becomes 'a"b'.
        return (literal.indexOf('"') >= 0) ? ("'" + literal + "'") : ("\"" + literal + "\"");
    }

    private final class Handler extends DefaultHandler implements DeclHandler, DTDHandler
    {
        public void elementDecl(String name, String model)
        {
            if (!elements.containsKey(name)) {
                elements.put(name, model);
            }
        }

        public void attributeDecl(String eName, String aName, String type, String mode,
                                  String value)
        {
            LinkedHashMap<String, Attribute> list = attributes.get(eName);
            if (list == null) {
                list = new LinkedHashMap<String, Attribute>();
                attributes.put(eName, list);
            }
            // The first declaration of an attribute is binding.
            if (!list.containsKey(aName)) {
                list.put(aName, new Attribute(aName, type, mode, value));

                // A declared value such as xmlns:t="urn:x" binds prefix "t" (substring(6) drops
                // "xmlns:"), and a plain xmlns binds "".
                if (value != null && (aName.equals("xmlns") || aName.startsWith("xmlns:"))) {
                    String prefix = aName.equals("xmlns") ? "" : aName.substring(6);
                    if (!prefixes.containsKey(prefix)) {
                        prefixes.put(prefix, value);
                    }
                }
            }
        }

        /**
         * Entity declarations are not recorded.
         */
        public void internalEntityDecl(String name, String value)
        {
        }

        public void externalEntityDecl(String name, String publicId, String systemId)
        {
        }

        public void notationDecl(String name, String publicId, String systemId)
        {
            notations.put(name, new String[] { publicId, systemId });
        }
    }

    // -----------------------------------------------------------------------

    /**
     * The target namespace of the schema: the default namespace declared by the DTD, "" if none.
     */
    public String getTargetNamespace()
    {
        String uri = prefixes.get("");
        return (uri == null) ? "" : uri;
    }

    /**
     * Returns the namespace of a name of the DTD, null if its prefix is not declared.
     */
    private String namespaceOf(String qName, boolean attribute)
    {
        // An unprefixed attribute has no namespace, while an unprefixed element is in the target
        // namespace. The xml prefix is always bound; any other prefix gives its declared URI, or
        // null if it is undeclared.
        int colon = qName.indexOf(':');
        if (colon < 0) {
            return attribute ? "" : getTargetNamespace();
        }
        String prefix = qName.substring(0, colon);
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        return prefixes.get(prefix);
    }

    private static String localName(String qName)
    {
        // "t:para" gives "para"; "para" has indexOf -1, so the substring starts at 0 and the whole
        // name is returned.
        return qName.substring(qName.indexOf(':') + 1);
    }

    private boolean isTarget(String qName)
    {
        // A name with an undeclared prefix gets null from namespaceOf and is never in the target
        // namespace.
        return getTargetNamespace().equals(namespaceOf(qName, false));
    }

    /**
     * Returns the W3C XML Schema equivalent to the declarations read by parse.
     */
    public String toXSD()
    {
        String target = getTargetNamespace();
        StringBuilder out = new StringBuilder();
        out.append("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"");
        if (target.length() > 0) {
            out.append(" targetNamespace=").append(XMLText.quoteXML(target));
            // Binds the prefix t, which writeRef and the notation enumerations use to refer to
            // target-namespace names.
            out.append(" xmlns:t=").append(XMLText.quoteXML(target));
            out.append(" elementFormDefault=\"qualified\"");
        }
        out.append(">\n");
        // The position just after the start tag, kept so the import can be inserted before every
        // declaration once it is known to be needed.
        int importOffset = out.length();

        for (Map.Entry<String, String[]> e : notations.entrySet()) {
            String[] ids = e.getValue();
            out.append("  <xs:notation name=").append(XMLText.quoteXML(e.getKey()));
            // The public attribute falls back to the system ID, then to "".
            out.append(" public=").append(XMLText.quoteXML(ids[0] != null ? ids[0] :
                                                            (ids[1] != null ? ids[1] : "")));
            if (ids[1] != null) {
                out.append(" system=").append(XMLText.quoteXML(ids[1]));
            }
            out.append("/>\n");
        }

        // Target-namespace names used in content models, in order of first use, without
        // duplicates.
        LinkedHashSet<String> referenced = new LinkedHashSet<String>();
        for (Map.Entry<String, String> e : elements.entrySet()) {
            String name = e.getKey();
            // Elements of other namespaces get no declaration; writeRef matches them with
            // wildcards.
            if (isTarget(name)) {
                writeElement(name, e.getValue(), out, referenced);
            }
        }

        // A name that is referenced but not declared becomes an abstract element, so any use of it
        // fails validation.
        for (String name : referenced) {
            if (!elements.containsKey(name)) {
                out.append("  <xs:element name=").append(XMLText.quoteXML(localName(name)));
                out.append(" abstract=\"true\"/>\n");
            }
        }

        if (refersToXMLAttributes) {
            // xml.xsd is loaded as a resource next to this class.
            String location = DTDConverter.class.getResource("xml.xsd").toExternalForm();
            out.insert(importOffset,
                       "  <xs:import namespace=\"http://www.w3.org/XML/1998/namespace\"" +
                       " schemaLocation=" + XMLText.quoteXML(location) + "/>\n");
        }
        out.append("</xs:schema>\n");
        return out.toString();
    }

    private void writeElement(String name, String model, StringBuilder out,
                              LinkedHashSet<String> referenced)
    {
        out.append("  <xs:element name=").append(XMLText.quoteXML(localName(name)));
        out.append(">\n");

        // Attributes are written to their own buffer because they must follow the content model
        // inside xs:complexType.
        StringBuilder attrs = new StringBuilder();
        writeAttributes(attributes.get(name), attrs);

        // "( a , b )*" becomes "(a,b)*", so the parsers below can step through it one character at
        // a time.
        String m = model.replaceAll("\\s+", "");
        if (m.equals("EMPTY")) {
            out.append("    <xs:complexType>\n").append(attrs);
        } else if (m.equals("ANY")) {
            out.append("    <xs:complexType mixed=\"true\"><xs:sequence>");
            out.append("<xs:any minOccurs=\"0\" maxOccurs=\"unbounded\"");
            out.append(" processContents=\"strict\"/></xs:sequence>\n").append(attrs);
        } else if (m.startsWith("(#PCDATA")) {
            ArrayList<String> names = new ArrayList<String>();
            // "(#PCDATA|a|b)*" gives the tokens between the first character and the last ')':
            // #PCDATA, a, b. "(#PCDATA)" leaves no names and gives string simple content.
            int end = m.lastIndexOf(')');
            for (String token : m.substring(1, end).split("\\|")) {
                if (!token.equals("#PCDATA")) {
                    names.add(token);
                }
            }
            if (names.isEmpty()) {
                out.append("    <xs:complexType><xs:simpleContent>");
                out.append("<xs:extension base=\"xs:string\">\n").append(attrs);
                out.append("    </xs:extension></xs:simpleContent>\n");
            } else {
                out.append("    <xs:complexType mixed=\"true\">");
                out.append("<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\">");
                // Each foreign namespace gets only one xs:any in the mixed choice.
                LinkedHashSet<String> wildcards = new LinkedHashSet<String>();
                for (String n : names) {
                    writeRef(n, "", out, referenced, wildcards);
                }
                out.append("</xs:choice>\n").append(attrs);
            }
        } else {
            out.append("    <xs:complexType>");
            // A one-element array, so the recursive calls share and advance the same cursor.
            int[] pos = { 0 };
            writeParticle(m, pos, out, referenced);
            out.append('\n').append(attrs);
        }

        out.append("    </xs:complexType>\n");
        out.append("  </xs:element>\n");
    }

    /**
     * Writes the content particle cp ::= (Name | '(' cp (('|' | ',') cp)* ')') ('?' | '*' | '+')?
     * starting at pos[0].
     */
    private void writeParticle(String m, int[] pos, StringBuilder out,
                               LinkedHashSet<String> referenced)
    {
        if (m.charAt(pos[0]) == '(') {
            ++pos[0];
            ArrayList<StringBuilder> children = new ArrayList<StringBuilder>();
            // Defaults to ',' so that "(a)" becomes a sequence; otherwise the last separator read
            // decides between choice and sequence.
            char separator = ',';
            while (true) {
                StringBuilder child = new StringBuilder();
                writeParticle(m, pos, child, referenced);
                children.add(child);
                // Consumes the character after a child, which is either the closing ')' or a
                // separator.
                char c = m.charAt(pos[0]++);
                if (c == ')') {
                    break;
                }
                separator = c;
            }
            // An indicator after ')' applies to the group: "(a|b)+" gives <xs:choice
            // maxOccurs="unbounded"> holding two element refs.
            String occurs = occurs(m, pos);
            String group = (separator == '|') ? "xs:choice" : "xs:sequence";
            out.append('<').append(group).append(occurs).append('>');
            for (StringBuilder child : children) {
                out.append(child);
            }
            out.append("</").append(group).append('>');
        } else {
            int start = pos[0];
            // A name runs up to a separator, a closing parenthesis, an occurrence indicator or the
            // end of the string.
            while (pos[0] < m.length() && "|,)?*+".indexOf(m.charAt(pos[0])) < 0) {
                ++pos[0];
            }
            String name = m.substring(start, pos[0]);
            // occurs also moves the cursor past the indicator that follows the name.
            writeRef(name, occurs(m, pos), out, referenced, null);
        }
    }

    private static String occurs(String m, int[] pos)
    {
        // The cursor may already be at the end after the outermost ')'.
        if (pos[0] < m.length()) {
            switch (m.charAt(pos[0])) {
            case '?':
                ++pos[0];
                return " minOccurs=\"0\"";
            case '*':
                ++pos[0];
                return " minOccurs=\"0\" maxOccurs=\"unbounded\"";
            case '+':
                ++pos[0];
                return " maxOccurs=\"unbounded\"";
            }
        }
        return "";
    }

    /**
     * A reference to a declared element, or a wildcard for the elements of another namespace
     * (written once in a mixed content choice).
     */
    private void writeRef(String name, String occurs, StringBuilder out,
                          LinkedHashSet<String> referenced, LinkedHashSet<String> wildcards)
    {
        if (isTarget(name)) {
            referenced.add(name);
            // With a target namespace the ref takes the t: prefix; without one the plain name is
            // used.
            String ref = (getTargetNamespace().length() > 0) ?
                ("t:" + localName(name)) : name;
            out.append("<xs:element ref=").append(XMLText.quoteXML(ref));
            out.append(occurs).append("/>");
        } else {
            String ns = namespaceOf(name, false);
            // An undeclared prefix falls back to ##other.
            ns = (ns == null) ? "##other" : ns;
            // Outside mixed content wildcards is null, so each foreign name gets its own xs:any
            // with its own occurrence.
            if (wildcards == null || wildcards.add(ns)) {
                out.append("<xs:any namespace=").append(XMLText.quoteXML(ns));
                out.append(" processContents=\"lax\"").append(occurs).append("/>");
            }
        }
    }

    private void writeAttributes(LinkedHashMap<String, Attribute> list, StringBuilder out)
    {
        if (list == null) {
            return;
        }

        LinkedHashSet<String> foreign = new LinkedHashSet<String>();
        for (Attribute a : list.values()) {
            // xmlns declarations only supply namespace bindings and are not written as attributes.
            if (a.name.equals("xmlns") || a.name.startsWith("xmlns:")) {
                continue;
            }
            // The attributes of the XML namespace are referred to, so that their defaults hold.
            boolean ref = a.name.startsWith("xml:") && XML_ATTRIBUTES.contains(localName(a.name));
            // Other prefixed attributes become one namespace entry each in the xs:anyAttribute
            // written at the end.
            if (a.name.indexOf(':') >= 0 && !ref) {
                String ns = namespaceOf(a.name, true);
                foreign.add((ns == null) ? "##other" : ns);
                continue;
            }

            out.append(ref ? "      <xs:attribute ref=" : "      <xs:attribute name=");
            out.append(XMLText.quoteXML(a.name));
            // An ID-typed attribute's fixed or default value is not written into the schema.
            boolean isID = a.type.equals("ID");
            // #REQUIRED wins over any value, a null mode with a value is a plain default, and
            // #IMPLIED writes no constraint.
            if ("#REQUIRED".equals(a.mode)) {
                out.append(" use=\"required\"");
            } else if ("#FIXED".equals(a.mode) && a.value != null && !isID) {
                out.append(" fixed=").append(XMLText.quoteXML(a.value));
            } else if (a.mode == null && a.value != null && !isID) {
                out.append(" default=").append(XMLText.quoteXML(a.value));
            }

            String t = a.type;
            if (ref) {
                refersToXMLAttributes = true;
                out.append("/>\n");
            } else if (t.startsWith("NOTATION") || t.startsWith("(")) {
                boolean notation = t.startsWith("NOTATION");
                // "NOTATION (gif|png)" gives "gif|png"; each value is trimmed after the split.
                String values = t.substring(t.indexOf('(') + 1, t.lastIndexOf(')'));
                out.append("><xs:simpleType><xs:restriction base=");
                out.append(notation ? "\"xs:NOTATION\">" : "\"xs:NMTOKEN\">");
                for (String value : values.split("\\|")) {
                    value = value.trim();
                    // Notation values are qualified names, so with a target namespace they take
                    // the t: prefix.
                    if (notation && getTargetNamespace().length() > 0) {
                        value = "t:" + value;
                    }
                    out.append("<xs:enumeration value=").append(XMLText.quoteXML(value));
                    out.append("/>");
                }
                out.append("</xs:restriction></xs:simpleType></xs:attribute>\n");
            } else {
                // Other DTD types such as ID, IDREF, NMTOKENS or ENTITY keep their name as the xs:
                // type; CDATA becomes xs:string.
                String type = t.equals("CDATA") ? "string" : t;
                out.append(" type=\"xs:").append(type).append("\"/>\n");
            }
        }

        if (!foreign.isEmpty()) {
            out.append("      <xs:anyAttribute namespace=");
            // E.g. the set {urn:x, ##other} gives namespace="urn:x ##other".
            out.append(XMLText.quoteXML(String.join(" ", foreign)));
            out.append(" processContents=\"lax\"/>\n");
        }
    }
}
