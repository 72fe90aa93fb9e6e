/*
 * Writes small DITA maps and topics to a temporary directory and creates the map's document set
 * with the DITA Map configuration's factory. It then attaches that set to topics as a document
 * property, so keys, keyref links and href choices are checked from inside a topic. Together, the
 * tests cover key precedence between a map and its submap, key scopes, key definitions without a
 * target, links parsed from keyrefs, the text the view shows for a keyref, and the IDs offered for
 * an href.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.domutil.ConsoleHelper;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.SingleNodeIterator;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.LinkTypeInfo;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Constants;
import com.obdelio.xmleditapp.linktype.LinkParser;
import com.obdelio.xmleditapp.linktype.RefList;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapSetTest
{
    /**
     * Each document gets a source URL in dir, against which its hrefs and those of the map
     * resolve.
     */
    private static Document write(Path dir, String name, String xml) throws Exception
    {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n" + xml);
        return new DocumentLoader().load(file);
    }

    @Test
    void keysOfTheMapAndItsSubmapsResolveFromATopic(@TempDir Path dir) throws Exception
    {
        Document map = write(dir, "m.ditamap",
            "<map><keydef keys='logo' href='img/logo.png'/>"
            + "<topicref keys='intro first' href='t1.dita#t1'/>"
            + "<mapref href='sub.ditamap'/>"
            + "<topicref href='lib.dita' keyscope='lib'><keydef keys='edition' href='ed.dita'/>"
            + "<keydef keys='logo' href='lib.png'/></topicref>"
            + "<keydef keys='ver'><topicmeta><keywords><keyword>1.0</keyword></keywords>"
            + "</topicmeta></keydef></map>");
        write(dir, "sub.ditamap",
              "<map><keydef keys='logo' href='other.png'/><topicref keys='sub' href='t2.dita'/></map>");
        Document topic = write(dir, "t1.dita", "<topic id='t1'><title>T</title></topic>");
        Document lib = write(dir, "lib.dita", "<topic id='lib'><title>L</title></topic>");

        Loader loader = new Loader();
        Configuration config =
            loader.loadTranslated(new File("src/dist/ditamap.xxe").toURI().toURL());
        DocumentSet set = ((DocumentSetFactoryInfo) config.get("documentSetFactory"))
            .getDocumentSetFactory().createDocumentSet(map, new ConsoleHelper(null));
        // The keys are resolved from elements of these topics, which reach the map's set through
        // this property.
        topic.putProperty(DocumentSet.DOCUMENT_SET_PROPERTY, set);
        lib.putProperty(DocumentSet.DOCUMENT_SET_PROPERTY, set);

        URL base = dir.toUri().toURL();
        Element context = topic.getRootElement();
        // The map's own definition wins over the submap's; keys of the submap are found too.
        assertEquals(new URL(base, "img/logo.png").toExternalForm(),
                     DITAHelp.resolveKey("logo", context));
        // A topicref defining two keys makes both resolve, and the fragment #t1 is kept in the
        // URL.
        assertEquals(new URL(base, "t1.dita#t1").toExternalForm(),
                     DITAHelp.resolveKey("first", context));
        // sub is defined only in sub.ditamap, reached through the mapref.
        assertEquals(new URL(base, "t2.dita").toExternalForm(), DITAHelp.resolveKey("sub", context));
        // ver has no href, only a keyword: its definition exists and its text is 1.0, yet
        // resolveKey returns null.
        assertEquals("1.0", DITAHelp.getKeyDefinitions(context).getKeyDefinition("ver", context)
                     .getText());
        assertNull(DITAHelp.resolveKey("ver", context));
        // Seven keys are seen from the root scope: logo, intro, first and ver of the map, sub of
        // the submap, and lib.edition and lib.logo of the scope; the submap's logo is not counted
        // again.
        assertEquals(7, DITAHelp.getKeyDefinitions(context).getKeyDefinitions(context).length);

        // A topic of a key scope sees its keys unqualified, and those of the root scope, which win;
        // outside, the scope's keys are qualified by its name.
        Element inScope = lib.getRootElement();
        // Inside scope lib, edition resolves without qualification.
        assertEquals(new URL(base, "ed.dita").toExternalForm(),
                     DITAHelp.resolveKey("edition", inScope));
        assertEquals(new URL(base, "img/logo.png").toExternalForm(),
                     DITAHelp.resolveKey("logo", inScope));
        // From the root scope, the unqualified edition is undefined.
        assertNull(DITAHelp.resolveKey("edition", context));
        assertEquals(new URL(base, "lib.png").toExternalForm(),
                     DITAHelp.resolveKey("lib.logo", context));
        // The members include the topic, the submap and the submap's topic; t1.dita is listed
        // without its fragment.
        assertTrue(set.getMemberURLSet().containsAll(Arrays.asList(
            new URL(base, "t1.dita"), new URL(base, "sub.ditamap"), new URL(base, "t2.dita"))));
    }

    @Test
    void keyrefsAreLinksToTheTargetsOfTheirKeys(@TempDir Path dir) throws Exception
    {
        // Key proc is defined inside scope ops, so the topic reaches it only as ops.proc.
        Document map = write(dir, "m.ditamap",
            "<map><topicref href='t1.dita'/><keydef keys='install' href='install.dita'/>"
            + "<topicgroup keyscope='ops'><keydef keys='proc' href='proc.dita#proc'/></topicgroup>"
            + "</map>");
        Document topic = write(dir, "t1.dita",
            "<topic id='t1'><title>T</title><body><p><xref keyref='install'/>"
            + "<xref keyref='ops.proc/s1'/><xref keyref='none' href='other.dita'/></p></body></topic>");

        Configuration config =
            new Loader().loadTranslated(new File("src/dist/ditamap.xxe").toURI().toURL());
        topic.putProperty(DocumentSet.DOCUMENT_SET_PROPERTY,
                          ((DocumentSetFactoryInfo) config.get("documentSetFactory"))
                          .getDocumentSetFactory().createDocumentSet(map, new ConsoleHelper(null)));
        // The parser fills a RefList with the target URL at index 0 and the element ID at index 1.
        LinkParser parser = ((LinkTypeInfo) config.get("linkType")).getLinkTypes()[0]
            .getLinkParser();

        // A key, a scoped key with an element id, and an unknown key that leaves the href.
        URL base = dir.toUri().toURL();
        // Index 1 of the topic is body, after title; its first child is the p holding the three
        // xrefs.
        Element p = (Element) ((Element) topic.getRootElement().getChild(1)).getChild(0);
        // Each entry is a file and an element ID separated by a space; proc/s1 joins the fragment
        // proc of the key's target with the /s1 after the key.
        String[] expected = { "install.dita null", "proc.dita proc/s1", "other.dita null" };
        for (int i = 0; i < expected.length; ++i) {
            RefList refs = new RefList();
            assertEquals(Constants.LINK, parser.parseLink(p.getChildElement(i), null, null,
                                                          refs, null, null));
            // A null ID prints as null, which is what the expected text holds.
            assertEquals(new URL(base, expected[i].split(" ")[0]) + " " + expected[i].split(" ")[1],
                         refs.list[0] + " " + refs.list[1]);
        }
        // The view shows a key's target relative to the topic.
        assertEquals("ops.proc/s1 proc.dita#proc/s1",
                     DITAHelp.formatKeyref(new SingleNodeIterator(p.getChildElement(1))));
    }

    @Test
    void hrefChoicesListTopicAndElementIds(@TempDir Path dir) throws Exception
    {
        // The class attribute marks the root as a topic; p2's href reaches p1 through '.', the
        // current topic.
        Document topic = write(dir, "t1.dita",
            "<topic id='t1' class='- topic/topic '><title>T</title>"
            + "<body><p id='p1'>P</p><p id='p2' href='#./p1'>Q</p></body></topic>");
        Configuration config =
            new Loader().loadTranslated(new File("src/dist/dita.xxe").toURI().toURL());
        // No map or document set is used here: only the link types of the DITA configuration are
        // attached to the topic.
        topic.putProperty(Constants.LINK_TYPES_PROPERTY,
                          ((LinkTypeInfo) config.get("linkType")).getLinkTypes());

        Element p2 = (Element) ((Element) topic.getRootElement().getChild(1)).getChild(1);
        AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
        // With an empty prefix, every choice is offered.
        new HrefChoicesFactory().createChoices(p2, Name.get("href"), false).getChoices("", list);

        // Each ID is offered twice, after '#.' and after the topic's ID t1, and the list is
        // sorted; #. and #t1 alone target the topic itself.
        assertEquals("[#., #./p1, #./p2, #t1, #t1/p1, #t1/p2]", Arrays.toString(
            Arrays.stream(list.list).map(item -> ((SetAttribute.ListItem) item).value).toArray()));
    }
}
