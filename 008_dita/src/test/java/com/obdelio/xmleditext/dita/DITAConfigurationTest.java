/*
 * Loads the DITA configuration from its distribution file and checks that it loads without errors
 * and is named DITA. It also checks that its detection rule accepts the topic and task templates
 * and rejects the map template.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.LoadError;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DITAConfigurationTest
{
    /**
     * Paths are relative to the working directory, so the test must run from the module's root.
     */
    private static Element root(String path) throws Exception
    {
        return new DocumentLoader().load(new File(path)).getRootElement();
    }

    @Test
    void ditaConfigurationLoadsAndDetectsTopics() throws Exception
    {
        Loader loader = new Loader();
        Configuration config =
            loader.loadTranslated(new File("src/dist/dita.xxe").toURI().toURL());

        // Comparing the joined messages, not just a count, makes a failure show each load error
        // with its location.
        assertEquals("[]", Arrays.toString(Arrays.stream(loader.getErrors())
                                           .map(LoadError::getMessageWithLocation).toArray()));
        assertEquals("DITA", config.getName());

        DetectInfo detect = (DetectInfo) config.get("detect");
        assertTrue(detect.match(root("src/dist/template/topic.dita"), SchemaKind.NONE,
                                null, null, "dita", null));
        assertTrue(detect.match(root("src/dist/template/task.dita"), SchemaKind.NONE,
                                null, null, "dita", null));
        // The map template must not match here, leaving maps to another configuration.
        assertFalse(detect.match(root("src/dist/template/map.ditamap"), SchemaKind.NONE,
                                 null, null, "ditamap", null));
    }
}
