/*
 * Checks that the ID link type takes its cue from the element types of a document validated by a
 * RELAX NG compact schema, which is found through the xml-model processing instruction. The xref
 * element is reported as a link and the sect element as an anchor, and the matching values are
 * recorded in the lists passed in.
 */
package com.obdelio.xmleditapp.linktype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static com.obdelio.xml.validate.ValidationHelper.write;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

import java.io.File;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IDLinkTypeTest {
    @TempDir
    File dir;

    /**
     * In a document validated by RELAX NG, as DocBook 5 is, xsd:IDREF attributes are links and
     * xsd:ID (xml:id) attributes their anchors.
     */
    @Test
    void linksAndAnchorsOfADocumentValidatedByRelaxNG() throws Exception {
        // The schema types linkend as xsd:IDREF and xml:id as xsd:ID, and the test expects these
        // datatypes to decide what is a link or an anchor.
        write(dir, "doc.rnc",
              "start = element doc { element sect { attribute xml:id { xsd:ID }, empty },\n" +
              "  element xref { attribute linkend { xsd:IDREF }, empty } }\n");
        File file = write(dir, "doc.xml", "<?xml-model href='doc.rnc'?>\n" +
                          "<doc><sect xml:id='s1'/><xref linkend='s1'/></doc>");
        Document doc = LoadDocument.load(FileUtil.fileToURL(file), 0, null,
                                         new ArrayList<LoadError>(), new ArrayList<LoadError>());

        RefList refs = new RefList();
        StringList ids = new StringList();
        // Child 1 is the xref element, so the LINK bit is expected and its referenced ID "s1" is
        // expected at index 1 of the reference list.
        assertEquals(Constants.LINK, parse(doc.getRootElement().getChildElement(1), refs, ids));
        assertEquals("s1", refs.list[1]);
        // Child 0 is the sect element; its xml:id value is expected as the first entry of the ID
        // list.
        assertEquals(Constants.ANCHOR, parse(doc.getRootElement().getChildElement(0), refs, ids));
        assertEquals("s1", ids.list[0]);
    }

    /**
     * The element type has to be looked up and its structure filled before parseLink is called,
     * because parseLink takes both; no error list is passed.
     */
    private static int parse(Element element, RefList refs, StringList ids) {
        ElementType type = DocumentTypeUtil.getElementType(element);
        Structure structure = new Structure();
        type.getStructure(element, false, structure);
        return IDLinkType.INSTANCE.parseLink(element, type, structure, refs, ids, null);
    }
}
