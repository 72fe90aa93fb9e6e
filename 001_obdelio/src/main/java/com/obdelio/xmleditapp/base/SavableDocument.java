/*
 * Supplies the document, configuration and command environment that SavedDocument reads when
 * choosing a content type, save options and reporting errors.
 */
package com.obdelio.xmleditapp.base;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmleditapp.config.Configuration;

public interface SavableDocument {
    Document getDocument();

    Configuration getConfiguration();

    CommandEnv getCommandEnv();
}
