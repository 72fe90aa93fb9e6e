/*
 * Builds HTML documentation from the compact-syntax schema shared with RNGSchemaTest. The
 * generator is configured, given the loaded schema through initSubDocumentType, and then asked for
 * the index page and for individual element pages, whose HTML and titles are checked.
 */
package com.obdelio.xml.rng.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.util.FileUtil;
import com.obdelio.xml.validate.DocumentationGeneratorBase.PageInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentationGeneratorTest
{
    @TempDir
    File dir;

    @Test
    void eachElementHasAPageWithItsContentModel()
        throws Exception
    {
        File file = new File(dir, "book.rnc");
        Files.write(file.toPath(), RNGSchemaTest.RNC.getBytes("UTF-8"));
        RNGSchema schema = new RNGSchemaLoader().load(FileUtil.fileToURL(file), true, null);

        DocumentationGenerator generator = new DocumentationGenerator();
        generator.setAnnotated(true);
        generator.setNavigationBars(0);
        // Hands the generator the schema that the page calls below read their element types from.
        generator.initSubDocumentType(schema);

        PageInfo index = new PageInfo();
        generator.generateIndexPage(index);
        for (String page : new String[] {"book", "chapter", "pages", "title"}) {
            // The index links to one page per element, named after the element.
            assertTrue(index.html.contains("href=\"" + page + ".html\""), index.html);
        }

        PageInfo book = new PageInfo();
        // Element types are looked up by page file name; the content model is written in compact
        // syntax with quotes escaped for HTML.
        assertTrue(generator.generateElementPage(generator.getElementType("book.html"), book));
        assertTrue(book.html.contains("attribute id { ID }, attribute lang { &quot;en&quot;" +
                                      " | &quot;fr&quot; }?, title, chapter+"), book.html);
        assertTrue(book.html.contains("<p>Content: child elements only.</p>"), book.html);

        PageInfo chapter = new PageInfo();
        generator.generateElementPage(generator.getElementType("chapter.html"), chapter);
        assertEquals("chapter", chapter.title);
        assertTrue(chapter.html.contains("attribute see { IDREF }?, pages"), chapter.html);
        // The ## documentation comment before chapter in the schema appears on the page as a
        // paragraph.
        assertTrue(chapter.html.contains("<p>A chapter.</p>"), chapter.html);
    }
}
