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
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentSetFactoryInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.LinkTypeInfo;
import com.obdelio.xmleditapp.docset.DocumentSet;
import com.obdelio.xmleditapp.linktype.Constants;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapSetTest
{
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
            + "<keydef keys='ver'><topicmeta><keywords><keyword>1.0</keyword></keywords>"
            + "</topicmeta></keydef></map>");
        write(dir, "sub.ditamap",
              "<map><keydef keys='logo' href='other.png'/><topicref keys='sub' href='t2.dita'/></map>");
        Document topic = write(dir, "t1.dita", "<topic id='t1'><title>T</title></topic>");

        Loader loader = new Loader();
        Configuration config =
            loader.loadTranslated(new File("src/dist/ditamap.xxe").toURI().toURL());
        DocumentSet set = ((DocumentSetFactoryInfo) config.get("documentSetFactory"))
            .getDocumentSetFactory().createDocumentSet(map, new ConsoleHelper(null));
        topic.putProperty(DocumentSet.DOCUMENT_SET_PROPERTY, set);

        URL base = dir.toUri().toURL();
        Element context = topic.getRootElement();
        // The map's own definition wins over the submap's; keys of the submap are found too.
        assertEquals(new URL(base, "img/logo.png").toExternalForm(),
                     DITAHelp.resolveKey("logo", context));
        assertEquals(new URL(base, "t1.dita#t1").toExternalForm(),
                     DITAHelp.resolveKey("first", context));
        assertEquals(new URL(base, "t2.dita").toExternalForm(), DITAHelp.resolveKey("sub", context));
        assertEquals("1.0", DITAHelp.getKeyDefinitions(context).getKeyDefinition("ver", context)
                     .getText());
        assertNull(DITAHelp.resolveKey("ver", context));
        assertEquals(5, DITAHelp.getKeyDefinitions(context).getKeyDefinitions(context).length);
        assertTrue(set.getMemberURLSet().containsAll(Arrays.asList(
            new URL(base, "t1.dita"), new URL(base, "sub.ditamap"), new URL(base, "t2.dita"))));
    }

    @Test
    void hrefChoicesListTopicAndElementIds(@TempDir Path dir) throws Exception
    {
        Document topic = write(dir, "t1.dita",
            "<topic id='t1' class='- topic/topic '><title>T</title>"
            + "<body><p id='p1'>P</p><p id='p2' href='#./p1'>Q</p></body></topic>");
        Configuration config =
            new Loader().loadTranslated(new File("src/dist/dita.xxe").toURI().toURL());
        topic.putProperty(Constants.LINK_TYPES_PROPERTY,
                          ((LinkTypeInfo) config.get("linkType")).getLinkTypes());

        Element p2 = (Element) ((Element) topic.getRootElement().getChild(1)).getChild(1);
        AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
        new HrefChoicesFactory().createChoices(p2, Name.get("href"), false).getChoices("", list);

        assertEquals("[#., #./p1, #./p2, #t1, #t1/p1, #t1/p2]", Arrays.toString(
            Arrays.stream(list.list).map(item -> ((SetAttribute.ListItem) item).value).toArray()));
    }
}
