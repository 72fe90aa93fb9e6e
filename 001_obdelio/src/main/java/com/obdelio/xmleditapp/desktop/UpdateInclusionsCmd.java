/*
 * Adapts the inclusion update command to the desktop application by consulting the documents the
 * App has open. prepare succeeds only when the base prepare does and the view belongs to an App,
 * which is kept until doExecute finishes. markInclusion checks whether an inclusion's open source
 * has unsaved changes, and getPreloadedDocuments offers other saved documents that share the
 * configuration.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xmledit.cmd.include.UpdateInclusions;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.config.Configuration;

import java.net.URL;

public class UpdateInclusionsCmd extends UpdateInclusions
{
    /**
     * Read by markInclusion and getPreloadedDocuments, so those need a prepare that returned true
     * before them.
     */
    private App app;

    public UpdateInclusionsCmd()
    {}

    public boolean prepare(DocumentView view, String data, int x, int y)
    {
        // The && short-circuits: the App is looked up only after the base prepare succeeds, and a
        // view with no App makes prepare fail.
        return super.prepare(view, data, x, y) &&
            (app = App.getApp(view)) != null;
    }

    public CommandResult doExecute(DocumentView view, String data,
        int x, int y)
    {
        CommandResult result =
            super.doExecute(view, data, x, y);
        app = null;
        return result;
    }

    protected boolean markInclusion(XInclusion inc, Node first, Node last)
    {
        if (!(inc instanceof SimpleInclusion))
            return true;

        SimpleInclusion simpleInc = (SimpleInclusion) inc;
        URL url = simpleInc.getSourceURL(first);

        if (url == null)
            return true;

        OpenedDocument opened = app.getOpenedDocument(url);
        if (opened == null)
            return true;

        // Answers false only for a simple inclusion whose source is open with pending edits or
        // still needs a save-as; non-simple inclusions and sources with no URL or not open answer
        // true.
        if (opened.isSaveNeeded() || opened.isSaveAsNeeded())
            return false;

        return true;
    }

    protected Document[] getPreloadedDocuments(Document doc)
    {
        int docCount = app.getOpenedDocumentCount();

        // With at most one open document there is nothing besides doc to offer.
        if (docCount <= 1)
            return null;

        OpenedDocument od = null;

        OpenedDocument[] ods = app.getOpenedDocuments();

        for (int i = 0; i < docCount; ++i) {
            if (ods[i].getDocument() == doc) {
                od = ods[i];
                break;
            }
        }

        if (od == null)
            return null;

        Configuration config = od.getConfiguration();

        // Sized for every open document except doc; skipped ones leave it partly filled, e.g. 4
        // open documents with one unsaved give length 3, n == 2 and a trim to 2.
        Document[] docs = new Document[docCount-1];
        int n = 0;

        for (int i = 0; i < docCount; ++i) {
            OpenedDocument od2 = ods[i];
            Document doc2;
            
            if ((doc2 = od2.getDocument()) == doc) 
                continue;

            if (od2.isSaveNeeded() || od2.isSaveAsNeeded())
                continue;

            Configuration config2 = od2.getConfiguration();
            // A document with no configuration is accepted; one with a different configuration
            // object, compared by identity, is skipped.
            if (config2 != null && config2 != config)
                continue;

            docs[n++] = doc2;
        }

        if (n == 0)
            return null;

        if (n != docs.length)
            docs = ArrayUtil.trimToSize(docs, n);

        return docs;
    }
}
