/*
 * Tests WXSLoaderImpl and the WXSchema objects it builds. loadSubDocumentType compiles a schema
 * file written to the temporary directory; a null result means the errors are to be read from
 * getLoadErrors. The validate helper loads an instance with DocumentLoader, runs schema.validate,
 * and reduces each ValidationError to its element's line and its constraint name. These strings
 * are then compared in order against expected lists. The tests cover content models, facets,
 * attributes, identity constraints, schema errors, schema composition, all groups, recursion, and
 * the structure queries an editor makes.
 */
package com.obdelio.xml.wxs.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compiles schemas and validates documents as WXSLoaderImpl.main does.
 */
class WXSLoaderImplTest
{
    @TempDir
    Path dir;

    /**
     * Binds the xs prefix to the XML Schema namespace; it is spliced into the root tag of each
     * schema below.
     */
    private static final String XS = "xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    private static final String ORDER_XSD =
        "<xs:schema " + XS + ">\n" +
        "<xs:simpleType name='sku'><xs:restriction base='xs:string'>\n" +
        "  <xs:pattern value='[A-Z]{2}-[0-9]+'/><xs:maxLength value='8'/>\n" +
        "</xs:restriction></xs:simpleType>\n" +
        "<xs:element name='order'><xs:complexType><xs:sequence>\n" +
        "  <xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence>\n" +
        "    <xs:element name='sku' type='sku'/>\n" +
        "    <xs:choice><xs:element name='qty' type='xs:positiveInteger'/>\n" +
        "      <xs:element name='free' type='xs:boolean'/></xs:choice>\n" +
        "  </xs:sequence><xs:attribute name='id' type='xs:NCName' use='required'/>\n" +
        "  </xs:complexType></xs:element>\n" +
        "  <xs:element name='ref' minOccurs='0' maxOccurs='unbounded'><xs:complexType>\n" +
        "    <xs:attribute name='item' type='xs:NCName' use='required'/>\n" +
        "  </xs:complexType></xs:element>\n" +
        "</xs:sequence></xs:complexType>\n" +
        "<xs:key name='itemKey'><xs:selector xpath='item'/><xs:field xpath='@id'/></xs:key>\n" +
        "<xs:keyref name='itemRef' refer='itemKey'><xs:selector xpath='ref'/>" +
        "<xs:field xpath='@item'/></xs:keyref>\n" +
        "</xs:element></xs:schema>\n";

    private File write(String name, String content) throws Exception
    {
        Path path = dir.resolve(name);
        Files.writeString(path, content);
        return path.toFile();
    }

    private WXSchema load(WXSLoaderImpl loader, String name, String content) throws Exception
    {
        // A loader's getLoadErrors reports its latest load, which is why one test reuses a single
        // loader for two schemas.
        return loader.loadSubDocumentType(write(name, content));
    }

    /**
     * Returns "line:constraint" for each error, in order.
     */
    private List<String> validate(WXSchema schema, String doc) throws Exception
    {
        DocumentLoader docLoader = new DocumentLoader();
        docLoader.setOptions(2);
        // Each call overwrites doc.xml, so only one instance exists at a time.
        Document document = docLoader.load(write("doc.xml", doc));

        List<String> result = new ArrayList<String>();
        for (ValidationError error : schema.validate(document)) {
            // Each error is placed by the line and column recorded on its element; only the line
            // is kept.
            int[] lineColumn = (int[]) error.element.getProperty(
                com.obdelio.xml.doc.Constants.LINE_COLUMN_PROPERTY);
            result.add(lineColumn[0] + ":" + error.constraint);
        }
        return result;
    }

    @Test
    void validatesContentModelsFacetsAndAttributes() throws Exception
    {
        WXSchema schema = load(new WXSLoaderImpl(), "order.xsd", ORDER_XSD);
        assertNotNull(schema);

        // A valid order: ref b matches the id of the second item.
        assertEquals(List.of(), validate(schema,
            "<order>\n<item id='a'><sku>AB-12</sku><qty>3</qty></item>\n" +
            "<item id='b'><sku>CD-7</sku><free>true</free></item>\n<ref item='b'/>\n</order>"));

        assertEquals(List.of("2:cvc-type.3.1.3", "2:cvc-type.3.1.3",
                             "3:cvc-complex-type.4", "3:cvc-complex-type.2.4",
                             "4:cvc-complex-type.2.4"),
            validate(schema,
            "<order>\n<item id='a'><sku>ab-12</sku><qty>0</qty></item>\n" +
            "<item><sku>CD-7</sku><free>true</free><qty>1</qty></item>\n" +
            "<item id='c'><sku>CD-8</sku></item>\n</order>"));
    }

    @Test
    void checksKeysAndKeyrefs() throws Exception
    {
        WXSchema schema = load(new WXSLoaderImpl(), "order.xsd", ORDER_XSD);

        assertEquals(List.of("3:cvc-identity-constraint.4.2.2",
                             "5:cvc-identity-constraint.4.3"),
            validate(schema,
            "<order>\n<item id='a'><sku>AB-1</sku><qty>3</qty></item>\n" +
            "<item id='a'><sku>AB-2</sku><qty>3</qty></item>\n" +
            "<ref item='a'/>\n<ref item='z'/>\n</order>"));
    }

    @Test
    void reportsSchemaErrorsWithTheirPlace() throws Exception
    {
        // One loader is shared so that getLoadErrors can be read after each of the two loads.
        WXSLoaderImpl loader = new WXSLoaderImpl();
        WXSchema schema = load(loader, "bad.xsd",
            "<xs:schema " + XS + ">\n" +
            "<xs:element name='a' type='nope'/>\n" +
            "<xs:complexType name='c1'><xs:complexContent><xs:extension base='c2'/>" +
            "</xs:complexContent></xs:complexType>\n" +
            "<xs:complexType name='c2'><xs:complexContent><xs:extension base='c1'/>" +
            "</xs:complexContent></xs:complexType>\n" +
            "<xs:element name='k'><xs:complexType/><xs:keyref name='r' refer='none'>" +
            "<xs:selector xpath='v'/><xs:field xpath='.'/></xs:keyref></xs:element>\n" +
            "</xs:schema>");
        // Any schema error makes the load return null, not a partial schema.
        assertNull(schema);

        SchemaError[] errors = loader.getLoadErrors();
        List<String> found = new ArrayList<String>();
        for (SchemaError error : errors)
            found.add(error.getLineNumber() + ":" + error.constraint);
        assertEquals(List.of("2:src-resolve", "3:src-resolve", "5:c-props-correct.2"), found);

        // Schema documents are first checked against the schema for schemas.
        assertNull(load(loader, "typo.xsd", "<xs:schema " + XS + ">\n" +
            "<xs:element name='a' minOcurs='0'/></xs:schema>"));
        assertEquals("cvc-complex-type.3.2.2", loader.getLoadErrors()[0].constraint);
        assertEquals(2, loader.getLoadErrors()[0].getLineNumber());
    }

    @Test
    void combinesIncludeImportRedefineSubstitutionAndWildcards() throws Exception
    {
        // other.xsd is imported under urn:o. chameleon.xsd has no target namespace, so including
        // it places tag and t in urn:m. base.xsd is redefined so that person gains email after
        // name.
        write("other.xsd", "<xs:schema " + XS + " targetNamespace='urn:o'>" +
              "<xs:element name='note' type='xs:string'/></xs:schema>");
        write("chameleon.xsd", "<xs:schema " + XS + "><xs:element name='tag' type='t'/>" +
              "<xs:simpleType name='t'><xs:restriction base='xs:NCName'/></xs:simpleType>" +
              "</xs:schema>");
        write("base.xsd", "<xs:schema " + XS + " targetNamespace='urn:m' xmlns='urn:m' " +
              "elementFormDefault='qualified'><xs:complexType name='person'><xs:sequence>" +
              "<xs:element name='name' type='xs:string'/></xs:sequence></xs:complexType>" +
              "</xs:schema>");
        WXSchema schema = load(new WXSLoaderImpl(), "main.xsd",
            "<xs:schema " + XS + " xmlns='urn:m' xmlns:o='urn:o' targetNamespace='urn:m'" +
            " elementFormDefault='qualified'>\n" +
            "<xs:import namespace='urn:o' schemaLocation='other.xsd'/>\n" +
            "<xs:include schemaLocation='chameleon.xsd'/>\n" +
            "<xs:redefine schemaLocation='base.xsd'><xs:complexType name='person'>" +
            "<xs:complexContent><xs:extension base='person'><xs:sequence>" +
            "<xs:element name='email' type='xs:string'/></xs:sequence></xs:extension>" +
            "</xs:complexContent></xs:complexType></xs:redefine>\n" +
            "<xs:element name='shape' abstract='true'/>\n" +
            "<xs:element name='circle' substitutionGroup='shape'/>\n" +
            "<xs:element name='doc'><xs:complexType><xs:sequence>\n" +
            "<xs:element ref='shape' maxOccurs='unbounded'/>\n" +
            "<xs:element name='who' type='person'/><xs:element ref='o:note'/>" +
            "<xs:element ref='tag'/>\n" +
            "<xs:any namespace='##other' processContents='skip' minOccurs='0'/>\n" +
            "</xs:sequence></xs:complexType></xs:element>\n</xs:schema>");
        assertNotNull(schema);

        // The circles stand in for the abstract shape, which may repeat. who carries the redefined
        // name and email. o:note comes from the import, and tag comes from the chameleon include.
        // x:any matches the ##other wildcard, and its child y is skipped unchecked.
        assertEquals(List.of(), validate(schema,
            "<doc xmlns='urn:m' xmlns:o='urn:o'>\n<circle/><circle/>\n" +
            "<who><name>A</name><email>e</email></who><o:note>n</o:note><tag>t</tag>\n" +
            "<x:any xmlns:x='urn:x'><y/></x:any>\n</doc>"));

        assertEquals(List.of("2:cvc-complex-type.2.4", "3:cvc-type.3.1.3"), validate(schema,
            "<doc xmlns='urn:m' xmlns:o='urn:o'>\n<shape/>\n" +
            "<who><name>A</name><email>e</email></who><o:note>n</o:note><tag>1</tag>\n" +
            "</doc>"));
    }

    @Test
    void matchesAllGroupsRepeatedOptionalParticlesAndRecursion() throws Exception
    {
        // p holds an all group: a is required, b is optional, and they may come in any order. The
        // optional x inside a sequence repeated exactly twice allows zero to two x. z may contain
        // z, to any depth.
        WXSchema schema = load(new WXSLoaderImpl(), "all.xsd",
            "<xs:schema " + XS + ">\n" +
            "<xs:element name='r'><xs:complexType><xs:sequence>\n" +
            "<xs:element name='p'><xs:complexType><xs:all><xs:element name='a'/>" +
            "<xs:element name='b' minOccurs='0'/></xs:all></xs:complexType></xs:element>\n" +
            "<xs:sequence minOccurs='2' maxOccurs='2'><xs:element name='x' minOccurs='0'/>" +
            "</xs:sequence><xs:element ref='z'/>\n" +
            "</xs:sequence></xs:complexType></xs:element>\n" +
            "<xs:element name='z'><xs:complexType><xs:sequence>" +
            "<xs:element ref='z' minOccurs='0'/></xs:sequence></xs:complexType></xs:element>" +
            "</xs:schema>");

        // b may precede a in an all group, one x is within the two allowed, and z nests once.
        assertEquals(List.of(), validate(schema, "<r>\n<p><b/><a/></p><x/><z><z/></z>\n</r>"));
        assertEquals(List.of(), validate(schema, "<r>\n<p><a/></p><z/>\n</r>"));
        // The content of r is checked before that of its children.
        assertEquals(List.of("3:cvc-complex-type.2.4", "2:cvc-complex-type.2.4"),
            validate(schema, "<r>\n<p><a/><a/></p>\n<x/><x/><x/><z/>\n</r>"));
    }

    @Test
    void emptySequenceInAChoiceLeavesItsOtherMembersToMatch() throws Exception
    {
        // The choice is between an empty sequence and a.
        WXSchema schema = load(new WXSLoaderImpl(), "choice.xsd",
            "<xs:schema " + XS + "><xs:element name='r'><xs:complexType><xs:choice>" +
            "<xs:sequence/><xs:element name='a'/></xs:choice></xs:complexType></xs:element>" +
            "</xs:schema>");

        // Although the empty sequence could match no children, a must still be matched by the
        // choice's other member.
        assertEquals(List.of(), validate(schema, "<r><a/></r>"));
    }

    @Test
    void givesTheEditorTheStructureOfAnElement() throws Exception
    {
        WXSchema schema = load(new WXSLoaderImpl(), "order.xsd", ORDER_XSD);
        DocumentLoader docLoader = new DocumentLoader();
        Element order = docLoader.load(write("doc.xml",
            "<order><item id='a'><sku>AB-1</sku><qty>1</qty></item></order>"))
            .getRootElement();
        Element item = order.getChildElements()[0];

        // The element type of item is looked up through its parent, order.
        ElementType type = schema.getElementType(item, order);
        Structure structure = new Structure();
        // The structure of item counts its two child elements, sku and qty. Its first attribute
        // field, id, is required.
        assertTrue(type.getStructure(item, true, structure));
        assertEquals(2, structure.childNodeItemCount);
        assertTrue(type.isRequiredAttribute(structure.attributeFields[0]));

        // Removing qty leaves the choice unmatched, so the structure query is expected to return
        // false. The remaining sku can still be given a type.
        item.removeChild(item.getChildElements()[1]);
        assertFalse(type.getElementStructure(item, true, structure));
        assertNotNull(type.getChildElementType(null, item.getChildElements()[0]));
    }
}
