/*
 * Checks the translation of a DTD into a W3C XML Schema. convert hands DTDConverter.parse an
 * internal subset with doc as the root name, and toXSD returns the schema as text, which each test
 * searches for fragments. The tests cover content models, text-only and mixed content, referenced
 * but undeclared elements, attribute types and defaults, notations, the xml and xmlns attributes,
 * and repeated ATTLIST declarations.
 */
package com.obdelio.xml.validate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DTDConverterTest {
    private static String convert(String internalSubset) throws Exception {
        DTDConverter converter = new DTDConverter();
        converter.parse("doc", null, null, internalSubset);
        return converter.toXSD();
    }

    @Test
    void contentModelsBecomeParticles() throws Exception {
        String xsd = convert(
            "<!ELEMENT doc (title, (para | list)*, note?)>" +
            "<!ELEMENT title (#PCDATA)>" +
            "<!ELEMENT para (#PCDATA | em)*>" +
            "<!ELEMENT list (item+)>" +
            "<!ELEMENT note ANY>" +
            "<!ELEMENT em EMPTY>");

        // A comma list becomes a sequence and a | group a choice. * gives minOccurs 0 with
        // maxOccurs unbounded, and ? gives minOccurs 0 alone.
        assertTrue(xsd.contains("<xs:sequence><xs:element ref=\"title\"/>" +
            "<xs:choice minOccurs=\"0\" maxOccurs=\"unbounded\"><xs:element ref=\"para\"/>" +
            "<xs:element ref=\"list\"/></xs:choice><xs:element ref=\"note\" minOccurs=\"0\"/>" +
            "</xs:sequence>"), xsd);
        // Text-only content appears as an extension of xs:string.
        assertTrue(xsd.contains("<xs:extension base=\"xs:string\">"), xsd);
        // (#PCDATA | em)* becomes mixed content around an optional, unbounded choice.
        assertTrue(xsd.contains("<xs:complexType mixed=\"true\"><xs:choice minOccurs=\"0\" " +
            "maxOccurs=\"unbounded\"><xs:element ref=\"em\"/></xs:choice>"), xsd);
        // item+ keeps the default minOccurs of one and only sets maxOccurs unbounded.
        assertTrue(xsd.contains("<xs:element ref=\"item\" maxOccurs=\"unbounded\"/>"), xsd);
        // ANY, used for note, admits elements with strict processing.
        assertTrue(xsd.contains("processContents=\"strict\""), xsd);
        // Referenced but not declared: invalid wherever it is used.
        assertTrue(xsd.contains("<xs:element name=\"item\" abstract=\"true\"/>"), xsd);
    }

    @Test
    void attributeTypesAndDefaultsAreKept() throws Exception {
        // The fixed xmlns attribute supplies the target namespace, and the notation gif is
        // referenced by fmt.
        String xsd = convert(
            "<!NOTATION gif PUBLIC \"image/gif\">" +
            "<!ELEMENT doc EMPTY>" +
            "<!ATTLIST doc id ID #REQUIRED ref IDREFS #IMPLIED" +
            " version CDATA #FIXED \"1.0\" kind (a|b) \"a\" fmt NOTATION (gif) #IMPLIED" +
            " xml:lang CDATA #IMPLIED xml:space (preserve) #FIXED \"preserve\"" +
            " xmlns CDATA #FIXED \"urn:x\">");

        assertTrue(xsd.contains("targetNamespace=\"urn:x\""), xsd);
        // #REQUIRED becomes use required, while #IMPLIED leaves use out, as ref shows.
        assertTrue(xsd.contains("name=\"id\" use=\"required\" type=\"xs:ID\""), xsd);
        assertTrue(xsd.contains("name=\"ref\" type=\"xs:IDREFS\""), xsd);
        // #FIXED becomes fixed, and CDATA becomes xs:string.
        assertTrue(xsd.contains("name=\"version\" fixed=\"1.0\" type=\"xs:string\""), xsd);
        // An enumerated type becomes an xs:NMTOKEN restriction listing each value, with the
        // default kept on the attribute.
        assertTrue(xsd.contains("name=\"kind\" default=\"a\"><xs:simpleType><xs:restriction " +
            "base=\"xs:NMTOKEN\"><xs:enumeration value=\"a\"/><xs:enumeration value=\"b\"/>"),
            xsd);
        // Notation values are written with the prefix t. Each NOTATION declaration becomes
        // xs:notation carrying its public ID.
        assertTrue(xsd.contains("base=\"xs:NOTATION\"><xs:enumeration value=\"t:gif\"/>"), xsd);
        assertTrue(xsd.contains("<xs:notation name=\"gif\" public=\"image/gif\"/>"), xsd);
        // The attributes of the XML namespace refer to xml.xsd, so that their defaults hold.
        assertTrue(xsd.contains("<xs:import namespace=" +
            "\"http://www.w3.org/XML/1998/namespace\" schemaLocation="), xsd);
        assertTrue(xsd.contains("<xs:attribute ref=\"xml:lang\"/>"), xsd);
        assertTrue(xsd.contains("<xs:attribute ref=\"xml:space\" fixed=\"preserve\"/>"), xsd);
        // xmlns supplies the namespace but is not declared as an attribute.
        assertFalse(xsd.contains("name=\"xmlns\""), xsd);
    }

    @Test
    void firstAttributeDeclarationIsBinding() throws Exception {
        // a is declared twice with different defaults, and b appears only in the second list.
        String xsd = convert("<!ELEMENT doc EMPTY>" +
            "<!ATTLIST doc a CDATA \"1\"><!ATTLIST doc a CDATA \"2\" b NMTOKEN #IMPLIED>");

        // The first default for a wins, yet the second list still adds the new attribute b.
        assertTrue(xsd.contains("name=\"a\" default=\"1\""), xsd);
        assertFalse(xsd.contains("default=\"2\""), xsd);
        assertTrue(xsd.contains("name=\"b\" type=\"xs:NMTOKEN\""), xsd);
    }
}
